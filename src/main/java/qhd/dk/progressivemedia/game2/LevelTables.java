package qhd.dk.progressivemedia.game2;

/**
 * This class holds no logic; each table is null until assigned.
 */
public final class LevelTables
{
   public static short[] shortTable;
   public static byte[] byteTableB;
   public static byte[] byteTableC;
   public static byte[] byteTableD;
   public static int[] intTableE;
   public static int[] intTableF;
   public static int[] intTableG;
   public static byte[] byteTableH;
}
