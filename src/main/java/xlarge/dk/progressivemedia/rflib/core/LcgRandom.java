/*
 * A 48-bit linear congruential generator over the shared public seed; nextByte returns its top 8
 * bits (0–255) and nextShort its top 16 (0–65535).
 */
package xlarge.dk.progressivemedia.rflib.core;

public final class LcgRandom
{
    public static long seed = 0;

    private static final long MASK48 = 281474976710655L;
    public static final int nextByte()
    {
        seed = (seed * 25214903917L + 11L) & MASK48;
        return (int)(seed >>> 40);
    }

    public static final int nextShort()
    {
        seed = (seed * 25214903917L + 11L) & MASK48;
        return (int)(seed >>> 32);
    }
}
