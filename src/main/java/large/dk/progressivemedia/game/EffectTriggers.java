/*
 * Plays sound effects through AudioManager. triggerAll loads sound ids 0 to 18 in advance, and
 * each other method plays one fixed id. The fixed-volume triggers use maxIntensity. triggerLeft,
 * triggerRight and triggerUp scale the volume by distance from the camera through
 * computeIntensity, and they stay silent when the result is not positive.
 */
package large.dk.progressivemedia.game;

import large.engine.MathUtil;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.scene.Camera;

public final class EffectTriggers {
    private static int maxIntensity = 256;

    /**
     * Measures the distance from the camera to the world point and divides it by 65536. It passes
     * that distance less 100, with a span of 500, to easeInterpolate, using baseVolume and 0 as
     * the ends. The result is capped at maxIntensity, so it never exceeds 256.
     */
    private static int computeIntensity(int baseVolume, int worldX, int worldY) {
        float fLength = Label.fixedLength(worldX - Camera.getFixedX(), worldY - Camera.getFixedY()) / 65536.0f;
        return MathUtil.min(maxIntensity, (int) large.dk.progressivemedia.gameui.ScriptRunner.easeInterpolate(1, baseVolume, 0.0f, fLength - 100.0f, 500.0f));
    }

    public static void triggerAll() {
        // Loads every id from 0 to 18, which covers each id played by the methods below.
        for (int i = 0; i < 19; i++) {
            AudioManager.load(i);
        }
    }

    public static void triggerByIndex(int index) {
        // Only indexes 2 to 7 map to a sound; any other index plays nothing.
        switch (index) {
            case 2:
                AudioManager.play(11, maxIntensity);
                break;
            case 3:
                AudioManager.play(16, maxIntensity);
                break;
            case 4:
                AudioManager.play(12, maxIntensity);
                break;
            case 5:
                AudioManager.play(10, maxIntensity);
                break;
            case 6:
                AudioManager.play(9, maxIntensity);
                break;
            case 7:
                AudioManager.play(13, maxIntensity);
                break;
        }
    }

    public static void triggerLeft(int fixedX, int fixedY) {
        // Uses a base of 120 instead of maxIntensity, so this sound starts from a lower volume
        // than the other positional triggers.
        int iComputeIntensity = computeIntensity(120, fixedX, fixedY);
        if (iComputeIntensity > 0) {
            AudioManager.play(5, iComputeIntensity);
        }
    }

    public static void triggerBurst15() {
        AudioManager.playSound(15);
    }

    public static void triggerRight(int fixedX, int fixedY) {
        int iComputeIntensity = computeIntensity(maxIntensity, fixedX, fixedY);
        if (iComputeIntensity > 0) {
            AudioManager.play(6, iComputeIntensity);
        }
    }

    public static void triggerBurst17() {
        AudioManager.playSound(17);
    }

    public static void triggerUp(int fixedX, int fixedY) {
        int iComputeIntensity = computeIntensity(maxIntensity, fixedX, fixedY);
        if (iComputeIntensity > 0) {
            AudioManager.play(2, iComputeIntensity);
        }
    }

    public static void triggerBurst4() {
        AudioManager.playSound(4);
    }

    public static void triggerBurst7() {
        AudioManager.playSound(7);
    }

    public static void triggerBurst8() {
        AudioManager.playSound(8);
    }

    public static void triggerBurst14() {
        AudioManager.playSound(14);
    }

    public static void triggerBurst3() {
        AudioManager.playSound(3);
    }

    public static void triggerBurst0() {
        AudioManager.play(0, maxIntensity);
    }

    public static void triggerBurst1() {
        AudioManager.play(1, maxIntensity);
    }

    public static void triggerBurst18() {
        AudioManager.play(18, maxIntensity);
    }
}
