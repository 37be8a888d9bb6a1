/*
 * Small float and int helpers that take angles in whole turns, so 0.25 is a quarter circle, and
 * wrap the input before calling Math.
 */
package large.engine;

/**
 * Math helpers; sin and cos take turns (fractions of a full circle) rather than radians.
 */
public final class MathUtil {

    // a rounded 2π
    private static float TWO_PI = 6.28319F;

    public static float abs(float a) {
        return a < 0 ? -a : a;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float sin(float t) {
        // -0.25 becomes 0.75, and whole turns are dropped
        if (t < 0) {
            t = (int) t + 1.0F + t;
        }
        // Whole turns above 1 are dropped, so 1.25 becomes 0.25, and values from 0 up to 1 pass
        // unchanged.
        if (t >= 1) {
            t -= (int) t;
        }
        // After wrapping, sin(0.25) is Math.sin of about pi / 2, so close to 1.
        return (float) Math.sin(t * TWO_PI);
    }

    public static float cos(float t) {
        if (t < 0) {
            t = (int) t + 1.0F + t;
        }
        if (t >= 1) {
            t -= (int) t;
        }
        return (float) Math.cos(t * TWO_PI);
    }

    public static float sqrt(float a) {
        return (float) Math.sqrt(a);
    }

    /**
     * The result is in turns, -0.5..0.5.
     */
    public static float atan2Turns(float dy, float dx) {
        // atan2Turns(1, 0) gives 0.25, and atan2Turns(0, -1) gives 0.5.
        return (float) (Math.atan2(dy, dx) / TWO_PI);
    }
}
