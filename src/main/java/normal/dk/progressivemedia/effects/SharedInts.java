/*
 * Holds one public static int array, which this class never allocates itself.
 */
package normal.dk.progressivemedia.effects;

public final class SharedInts {
    public static int[] values;
}
