/*
 * Mutable float rectangle that SpriteModel.render uses to skip pieces lying outside it.
 */
package large.dk.progressivemedia.scene;

public final class Bounds {
	public float left;
	public float right;
	public float top;
	public float bottom;
}
