/*
 * Mutable rectangle that TileMap.render uses to cull tiles by their stored extents.
 */
package zallavel.dk.progressivemedia.scene;

public final class Bounds {
	public float left;
	public float right;
	public float top;
	public float bottom;
}
