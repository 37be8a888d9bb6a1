/*
 * Plain mutable record for one sprite: its texture, rectangle, flags and pivot, plus four texture
 * coordinates computed once and kept.
 */
package large.dk.progressivemedia.rflib.texture;

/**
 * One record of the sprite table. The cached texture coordinates are -1 until the first draw.
 */
public final class SpriteData {
    public short textureIndex;
    public short width;
    public short height;
    public short flags;
    public short x;
    public short y;
    public short pivotX;
    public short pivotY;
    /**
     * -1 marks that the cache has not been filled yet.
     */
    public int cacheLeft = -1;
    public int cacheTop = -1;
    public int cacheRight = -1;
    public int cacheBottom = -1;
}
