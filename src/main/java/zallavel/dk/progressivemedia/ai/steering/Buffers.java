/*
 * Static arrays shared by other code: keys, tile, flag and index bytes, sizes, offsets and a
 * palette.
 */
package zallavel.dk.progressivemedia.ai.steering;

public final class Buffers { public static short[] keys; public static byte[] tileBytes; public static byte[] flagBytes;
  public static byte[] indexBytes; public static int[] widths; public static int[] heights; public static int[] offsets; public static byte[] palette; }
