/*
 * Float and int helpers for min, max, abs and square root, plus trig that works in turns, where
 * 1.0 is a full circle.
 */
package zallavel.render;

public final class MathUtil {

    /**
     * This is 2π rounded to five decimals; it converts turns to radians.
     */
    private static float TWO_PI = 6.28319F;

    public static float abs(float a) {
        return a < 0.0F ? -a : a;
    }

    public static float angleFraction(float dy, float dx) {
        // Dividing atan2 by 2π gives turns between -0.5 and 0.5.
        return (float) (Math.atan2(dy, dx) / TWO_PI);
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static float cosFraction(float frac) {
        int fracI;

        // A negative input adds 1 plus its integer part: -0.25 becomes 0.75, while -1.25 stays
        // -1.25, which cos still handles through its period.
        if (frac < 0.0F) {
            fracI = (int) frac;
            frac += 1.0F + (float) fracI;
        }

        // An input of 1 or more drops its integer part, so 1.25 becomes 0.25.
        return (float) Math.cos(TWO_PI * (frac < 1.0F ? frac : frac - (int) frac));
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static float sinFraction(float frac) {
        int fracI;

        // Uses the same wrapping as cosFraction.
        if (frac < 0.0F) {
            fracI = (int) frac;
            frac += 1.0F + (float) fracI;
        }

        return (float) Math.sin(TWO_PI * (frac < 1.0F ? frac : frac - (int) frac));
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float sqrt(float a) {
        return (float) Math.sqrt((double) a);
    }

}
