/*
 * Holds four float edges that SpriteGroup.draw compares against sprite records to clip them.
 */
package qhd.dk.progressivemedia.camera;

public final class Bounds {

	public float left;
    public float right;
    public float top;
    public float bottom;
}
