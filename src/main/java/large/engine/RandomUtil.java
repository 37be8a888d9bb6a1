/*
 * Builds larger random ints from LcgRandom's short values, and reduces them to a range with a
 * remainder.
 */
package large.engine;

import large.dk.progressivemedia.rflib.tables.LcgRandom;

public final class RandomUtil {

    private static int nextRaw() {
        // The first draw is shifted into the upper 16 bits and the second draw is added.
        return (LcgRandom.nextShort() << 16) + LcgRandom.nextShort();
    }

    public static int nextInt(int max) {
        // The result is the remainder of the absolute value by max, so nextInt(6) gives a value
        // below 6.
        return MathUtil.abs(nextRaw()) % max;
    }

    public static int nextInt(int min, int max) {
        // nextInt(3, 7) adds 3 to a remainder by 4; max is exclusive.
        return MathUtil.abs(nextRaw()) % (max - min) + min;
    }
}
