/*
 * Plain mutable rectangle whose four edges Sprite.draw compares against each frame entry's stored
 * bounds.
 */
package xlarge.dk.progressivemedia.effects.motion;

public final class Bounds
{
	public float left;
	public float right;
	public float top;
	public float bottom;
}
