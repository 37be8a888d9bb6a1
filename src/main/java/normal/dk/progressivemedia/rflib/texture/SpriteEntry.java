/*
 * Plain record with public fields and no behaviour: whoever loads the sprite table writes the
 * short fields, and the four int fields are a cache that is filled later.
 */
package normal.dk.progressivemedia.rflib.texture;

/**
 * One row of the sprite table: its texture, size, transform, source rectangle in the texture and
 * pivot. The 16.16 texture coordinates are computed on first draw; -1 means not yet.
 */
public final class SpriteEntry
{
    public short textureIndex;
    public short width;
    public short height;
    public short transform;
    public short srcX;
    public short srcY;
    public short pivotX;
    public short pivotY;

    public int u0 = -1;
    public int v0 = -1;
    public int u1 = -1;
    public int v1 = -1;
}
