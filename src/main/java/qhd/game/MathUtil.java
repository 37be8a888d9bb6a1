/*
 * Float and int abs, min and max helpers, plus turn-based trigonometry that wraps the input into
 * the range 0 to 1 before calling Math.
 */
package qhd.game;

/**
 * Math helpers; the trigonometric ones take and return angles in turns (fractions of a full circle).
 */
public final class MathUtil {

    /**
     * 2π rounded to five decimal places.
     */
    private static float TWO_PI = 6.28319f;

    public static float abs(float value) {
        return value < 0.0f ? -value : value;
    }

    public static float atan2Turns(float y, float x) {
        // Math.atan2 returns -π..π, so the result lies between -0.5 and 0.5 turns.
        return (float) (Math.atan2(y, x) / TWO_PI);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static float cosTurns(float value) {
        if (value < 0.0f) {
            // A negative fraction is moved up by one turn: -0.25 becomes 0 + 1 - 0.25 = 0.75.
            value = (int) value + 1.0f + value;
        }
        if (value >= 1.0f) {
            // Drops whole turns: 2.3 becomes 0.3.
            value -= (int) value;
        }
        return (float) Math.cos(value * TWO_PI);
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static float sinTurns(float value) {
        if (value < 0.0f) {
            value = (int) value + 1.0f + value;
        }
        if (value >= 1.0f) {
            value -= (int) value;
        }
        return (float) Math.sin(value * TWO_PI);
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
