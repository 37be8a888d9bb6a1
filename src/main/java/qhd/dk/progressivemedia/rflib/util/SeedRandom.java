/*
 * 48-bit linear congruential generator with multiplier 0x5DEECE66D and increment 11, state in the
 * public seed. nextByte returns the top 8 state bits (0–255), nextShort the top 16 (0–65535).
 */
package qhd.dk.progressivemedia.rflib.util;

public final class SeedRandom
{
    public static long seed;

    public static final int nextByte()
    {
            seed = (seed * 0x5DEECE66DL + 11L) & 0xFFFFFFFFFFFFL;
            return ((int) (seed >>> 40));
    }
    public static final int nextShort()
    {
            seed = (seed * 0x5DEECE66DL + 11L) & 0xFFFFFFFFFFFFL;
            return ((int) (seed >>> 32));
    }
}
