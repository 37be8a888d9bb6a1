/*
 * Plain data for one sprite: its texture, size, atlas position, source offset and texture
 * coordinates.
 */
package zallavel.dk.progressivemedia.rflib.texture;

/**
 * One record of the sprite table. u0 stays -1 until the texture coordinates are first worked out.
 */
public final class SpriteEntry {
	public short textureIndex, width, height, flags, atlasX, atlasY, sourceX, sourceY;
	public int u0 = -1, v0, u1, v1;
}
