/*
 * Holds eight shared static arrays. Nothing here allocates or fills them, so other code must
 * assign them before use.
 */
package xlarge.dk.progressivemedia.entity;

public final class ResourceTables {

    public static short[] shortTable;
    public static byte[] byteTableB;
    public static byte[] byteTableC;
    public static byte[] byteTableD;
    public static int[] intTableE;
    public static int[] intTableF;
    public static int[] intTableG;
    public static byte[] byteTableH;
}
