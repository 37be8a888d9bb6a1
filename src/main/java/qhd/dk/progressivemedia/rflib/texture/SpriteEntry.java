/*
 * Plain record of public fields with no behaviour; the shorts describe the sprite and its place in
 * the texture, and the four ints cache its texture coordinates once computed.
 */
package qhd.dk.progressivemedia.rflib.texture;

/**
 * One row of the sprite table: its texture, size, flags, source rectangle in the texture and
 * origin. The 16.16 UVs are computed on first draw; -1 means not yet.
 */
public final class SpriteEntry
{
	public short texture;
	public short width;
	public short height;
	public short flags;
	public short srcX;
	public short srcY;
	public short u;
	public short v;

	public int uvLeft = -1;
	public int uvTop = -1;
	public int uvRight = -1;
	public int uvBottom = -1;
}
