/*
 * 48-bit linear congruential generator with shared public state x; nextByte returns the top 8 bits
 * (0 to 255) and nextShort the top 16.
 */
package large.dk.progressivemedia.rflib.tables;

public final class LcgRandom {

    public static long x;

    public static final int nextByte() {
        x = (x * 25214903917L + 11L) & 0x0000FFFFFFFFFFFFL;
        return (int) (x >>> 40);
    }

    public static final int nextShort() {
        x = (x * 25214903917L + 11L) & 0x0000FFFFFFFFFFFFL;
        return (int) (x >>> 32);
    }
}
