/*
 * Combines two 16-bit outputs into one int and reduces it with a modulus.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.util.SeedRandom;

/**
 * Random integer helpers built on two 16-bit generator outputs.
 */
public final class RandomUtil {

    private static int nextRaw() {
        return (SeedRandom.nextShort() << 16) + SeedRandom.nextShort();
    }

    public static int nextInt(int max) {
        // Returns 0 to max-1; a max of 0 throws ArithmeticException.
        return MathUtil.abs(nextRaw()) % max;
    }

    public static int nextInt(int min, int max) {
        // Returns min to max-1.
        return MathUtil.abs(nextRaw()) % (max - min) + min;
    }
}
