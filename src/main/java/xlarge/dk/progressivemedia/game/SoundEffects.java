/*
 * Wraps SoundManager with fixed sound ids 0 to 18, all of which preloadAll loads. Some methods
 * play an id at the class volume of 256. Positional methods first compute a volume from the
 * distance to the camera origin and skip playback when it is not positive. Several methods pass a
 * single id to SoundManager.playSoundFull.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.MathUtil;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;

public final class SoundEffects {
    private static int volume = 256;

    // Fades the volume with the distance from the camera origin.
    private static int computeVolume(int cue, int x, int y) {
        // The hypot of the offset is divided by 65536 to give whole units.
        float distance = FixedMath.hypot(x - Camera.getOriginX(), y - Camera.getOriginY()) / 65536.0F;
        // cue is passed as the easing start value and 0 as the end, with distance minus 100 as
        // progress over 500. minInt then caps the result at volume (256).
        return MathUtil.minInt(volume, (int)Easing.ease(1, cue, 0.0F, distance - 100.0F, 500.0F));
    }

    public static void preloadAll() {
        // These 19 ids cover every id this class plays or passes to playSoundFull.
        for (int i = 0; i < 19; i++) {
            SoundManager.loadSound(i);
        }
    }

    public static void playCue(int cue) {
        // Cues outside 2 to 7 play nothing.
        switch (cue) {
            case 2: SoundManager.playSound(11, volume); break;
            case 3: SoundManager.playSound(16, volume); break;
            case 4: SoundManager.playSound(12, volume); break;
            case 5: SoundManager.playSound(10, volume); break;
            case 6: SoundManager.playSound(9, volume); break;
            case 7: SoundManager.playSound(13, volume); break;
        }
    }

    public static void playSoundAt(int x, int y) {
        // 120 rather than volume is used as the easing start here, so this sound is capped lower
        // than shots and blasts.
        int v = computeVolume(120, x, y);
        // A volume of zero or less means the sound is out of range and is not played.
        if (v > 0) {
            SoundManager.playSound(5, v);
        }
    }

    public static void stopMusic() {
        SoundManager.playSoundFull(15);
    }

    public static void playShotAt(int x, int y) {
        int v = computeVolume(volume, x, y);
        if (v > 0) {
            SoundManager.playSound(6, v);
        }
    }

    public static void stopAmbient() {
        SoundManager.playSoundFull(17);
    }

    public static void playBlastAt(int x, int y) {
        int v = computeVolume(volume, x, y);
        if (v > 0) {
            SoundManager.playSound(2, v);
        }
    }

    public static void stopEngine() {
        SoundManager.playSoundFull(4);
    }

    public static void stopBoost() {
        SoundManager.playSoundFull(7);
    }

    public static void stopAlarm() {
        SoundManager.playSoundFull(8);
    }

    public static void stopVoice() {
        SoundManager.playSoundFull(14);
    }

    public static void stopSfx() {
        SoundManager.playSoundFull(3);
    }

    public static void playStart() {
        SoundManager.playSound(0, volume);
    }

    public static void playConfirm() {
        SoundManager.playSound(1, volume);
    }

    public static void playBonus() {
        SoundManager.playSound(18, volume);
    }
}
