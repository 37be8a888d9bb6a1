/*
 * One shared, public int array slot that this class never fills.
 */
package large.dk.progressivemedia.effects;

public final class FrameIndexes {
	public static int[] indices;
}
