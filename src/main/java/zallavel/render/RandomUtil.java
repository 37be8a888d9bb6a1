/*
 * Integer and float random helpers, built on RandomGenerator's 16-bit draws.
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;

public final class RandomUtil {

    /**
     * Returns 0..max-1.
     */
    public static int randomInt(int max) {
        // The absolute value comes before the modulus so that, in general, the result is not
        // negative.
        return MathUtil.abs(nextRandomInt()) % max;
    }

    /**
     * Returns min..max-1; the upper bound is exclusive.
     */
    public static int randomRange(int min, int max) {
        return MathUtil.abs(nextRandomInt()) % (max - min) + min;
    }

    public static float randomFloat() {
        // Divides one 16-bit draw by 65535.
        return RandomGenerator.nextBits16() / 65535.0F;
    }

    /**
     * Builds 32 bits from two 16-bit draws.
     */
    private static int nextRandomInt() {
        // The first draw fills the high 16 bits and the second is added into the low ones.
        return (RandomGenerator.nextBits16() << 16) + RandomGenerator.nextBits16();
    }

}
