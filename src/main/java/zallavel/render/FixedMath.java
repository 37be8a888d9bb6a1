/*
 * Integer helpers for 16.16 fixed point: multiply, divide and vector length, each done in long so
 * large products fit.
 */
package zallavel.render;

public final class FixedMath {

    /**
     * Multiplies two 16.16 values; the product is taken in long and truncated back to int.
     */
    public static int fixedMul(int a, int b) {
        return (int) ((((long) a) * ((long) b)) >> 16);
    }

    /**
     * Divides two 16.16 values. A zero divisor gives Integer.MAX_VALUE.
     */
    public static int fixedDiv(int a, int b) {
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        // The dividend is shifted up 16 bits first, so the quotient stays in 16.16.
        return (int) ((((long) a) << 16) / ((long) b));
    }

    /**
     * Length of the vector (x, y) in 16.16, with the square root taken one decimal digit pair at
     * a time; the result steps in units of 1/256.
     */
    public static int fixedHypot(int x, int y) {
        // Squaring a 16.16 value and shifting right by 16 keeps x² + y² in 16.16; its integer
        // square root is the length in 8.8.
        long sum = ((((long) y) * ((long) y)) >> 16) + ((((long) x) * ((long) x)) >> 16);
        long place = 0;
        long scale = 1;
        long rest = sum;
        // Finds the largest power of 100 not above sum, so the root is built one decimal digit per
        // pair. A sum of 0 skips both loops and returns 0.
        while (rest > 0) {
            long nextScale = scale * 100;
            rest = sum / nextScale;
            place = scale;
            scale = nextScale;
        }
        long root = 0;
        while (place > 0) {
            long part = sum / place;
            long base = root * 10;
            // The next root is ten times the previous one plus a digit 0..9. Example: (3, 4) gives
            // sum 1638400 and roots 1, 12, 128 and 1280, and 1280 << 8 is 5 in 16.16.
            for (long digit = base; digit < base + 10 && digit * digit <= part; digit++) {
                root = digit;
            }
            place /= 100;
        }
        return (int) (root << 8);
    }

}
