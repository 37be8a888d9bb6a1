/*
 * Public static arrays with no initializers, so each stays null until some caller assigns it.
 */
package qhd.dk.progressivemedia.game2;

public final class LevelTables
{
   public static short[] obstacle;
   public static byte[] pressScript;
   public static byte[] releaseScript;
   public static byte[] state;
   public static int[] extension;
   public static int[] baseCenter;
   public static int[] baseHalfSize;
   public static byte[] direction;
}
