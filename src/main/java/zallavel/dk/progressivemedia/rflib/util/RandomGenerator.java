/*
 * Steps a 48-bit linear congruential generator with java.util.Random's multiplier and addend.
 * nextBits24 returns the top 8 bits (0–255), and nextBits16 returns the top 16 bits (0–65535).
 */
package zallavel.dk.progressivemedia.rflib.util;

public final class RandomGenerator {
    public static long seed;

    public static final int nextBits24() {
        seed = (seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(seed >>> 40);
    }

    public static final int nextBits16() {
        seed = (seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(seed >>> 32);
    }
}
