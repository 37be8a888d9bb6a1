/*
 * Declares eight public static lookup arrays of short, byte and int elements; the class has no
 * methods.
 */
package normal.dk.progressivemedia.effects2;

public final class SpriteTables {

    // Shared lookup tables, filled elsewhere.

    public static short[]  shortTable;
    public static byte[]   byteTableB;
    public static byte[]   byteTableC;
    public static byte[]   byteTableD;
    public static int[]    intTableE;
    public static int[]    intTableF;
    public static int[]    intTableG;
    public static byte[]   byteTableH;
}
