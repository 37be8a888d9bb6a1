/*
 * Mutable record for one sprite: the texture it uses, its size, its atlas and source positions,
 * and its UV bounds, which are filled in lazily.
 */
package xlarge.dk.progressivemedia.rflib.texture;

/**
 * One sprite of the sprite table. The UVs are 16.16 texture coordinates, computed on the first
 * draw; minU is -1 until then.
 */
public final class SpriteEntry {

	public short textureIndex;
	public short width;
	public short height;
	public short attributes;
	public short atlasX;
	public short atlasY;
	public short sourceX;
	public short sourceY;
	public int minU = -1;
	public int minV;
	public int maxU;
	public int maxV;
	
}
