/*
 * Only holds a public static int array; nothing here allocates or fills it.
 */
package qhd.dk.progressivemedia.effect;

public final class IndexBuffer {
   public static int[] values;
}
