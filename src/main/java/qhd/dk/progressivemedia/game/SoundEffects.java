/*
 * Plays sound slots through AudioManager at full level, at the fixed volume 256, or at a volume
 * that falls with distance from the camera. loadAll must run first so slots 0 to 18 are loaded.
 * The three positional methods skip playback when the computed volume is not positive.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.game.MathUtil;

public final class SoundEffects {

    private static int maxVolume = 256;

    /**
     * The distance is converted from fixed point to whole units. Easing starts 100 units out over
     * a span of 500 and runs from maxVol to 0, and the result is capped at 256. Example: at 350
     * units the time argument is 250 of 500, halfway along.
     */
    private static int volumeFromDistance(int maxVol, int x, int y) {
        float requestedDistance = FixedMath.hypot(
            x - Camera.getCameraX(),
            y - Camera.getCameraY()
        ) / 65536.0f;
        int volume = (int) Easing.interpolate(1, maxVol, 0.0f, requestedDistance - 100.0f, 500.0f);
        return MathUtil.min(maxVolume, volume);
    }

    public static void loadAll() {
        // This loads slots 0 to 18, so every slot number played below must stay in that
        // range.
        for (int i = 0; i < 19; i++) {
            AudioManager.load(i);
        }
    }

    public static void playById(int id) {
        // Only ids 2 to 7 map to sounds; any other id plays nothing.
        switch (id) {
            case 2:  AudioManager.play(11, maxVolume);        break;
            case 3:  AudioManager.play(16, maxVolume);        break;
            case 4:  AudioManager.play(12, maxVolume);        break;
            case 5:  AudioManager.play(10, maxVolume);        break;
            case 6:  AudioManager.play(9, maxVolume);         break;
            case 7:  AudioManager.play(13, maxVolume);        break;
        }
    }

    public static void playNear(int x, int y) {
        // Passed as the starting volume, so near sounds peak at 120 instead of 256.
        final int maxDistanceNear = 120;
        int volume = volumeFromDistance(maxDistanceNear, x, y);
        if (volume > 0) {
            AudioManager.play(5, volume);
        }
    }

    public static void playSlotFifteen() {
        AudioManager.playFull(15);
    }

    public static void playFar(int x, int y) {
        int volume = volumeFromDistance(maxVolume, x, y);
        if (volume > 0) {
            AudioManager.play(6, volume);
        }
    }

    public static void playSlotSeventeen() {
        AudioManager.playFull(17);
    }

    public static void playMid(int x, int y) {
        int volume = volumeFromDistance(maxVolume, x, y);
        if (volume > 0) {
            AudioManager.play(2, volume);
        }
    }

    public static void playSlotFour() {
        AudioManager.playFull(4);
    }

    public static void playSlotSeven() {
        AudioManager.playFull(7);
    }

    public static void playSlotEight() {
        AudioManager.playFull(8);
    }

    public static void playSlotFourteen() {
        AudioManager.playFull(14);
    }

    public static void playSlotThree() {
        AudioManager.playFull(3);
    }

    public static void playSlotZero() {
        AudioManager.play(0, maxVolume);
    }

    public static void playSlotOne() {
        AudioManager.play(1, maxVolume);
    }

    public static void playSlotEighteen() {
        AudioManager.play(18, maxVolume);
    }
}
