/*
 * Declares public static short, byte and int tables with no code of its own.
 */
package large.dk.progressivemedia.effects2;

public final class ByteTables {
   public static short[] shortTable;
   public static byte[] byteTableA;
   public static byte[] byteTableB;
   public static byte[] byteTableC;
   public static int[] intTableA;
   public static int[] intTableB;
   public static int[] intTableC;
   public static byte[] byteTableD;
}
