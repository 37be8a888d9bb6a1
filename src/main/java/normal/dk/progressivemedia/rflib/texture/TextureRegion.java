/*
 * Describes one GL texture for 16.16 drawing: the constructor stores the GL id, pads both sizes
 * with nextPowerOfTwo and derives uScale and vScale from the padded sizes through FixedMath.
 */
package normal.dk.progressivemedia.rflib.texture;

import normal.dk.progressivemedia.rflib.util.FixedMath;

/**
 * One GL texture. The padded sizes are the stored sizes rounded up to powers of two, and
 * uScale/vScale turn 16.16 pixel positions into 16.16 texture coordinates. format is the blend
 * mode: 0 opaque, 1 premultiplied alpha, 2 straight alpha.
 */
public final class TextureRegion
{
    public int textureId;
    public int format;
    public short paddedWidth;
    public short paddedHeight;
    public int uScale;
    public int vScale;
    public boolean mipmapped;

    public TextureRegion(int glId, short width, short height)
    {
        textureId = glId;
        paddedWidth = nextPowerOfTwo(width);
        paddedHeight = nextPowerOfTwo(height);
        uScale = FixedMath.divide(65536, paddedWidth << 16);
        vScale = FixedMath.divide(65536, paddedHeight << 16);
    }

    // Rounds up to a power of two: 5 gives 8, while 8 and 1 stay as they are.
    private static short nextPowerOfTwo(short value)
    {
        // Decrementing first keeps exact powers of two unchanged; the shifts copy the top set bit
        // into every lower bit, so the increment lands on the next power. This holds for 1 to
        // 16384, and 0 returns 0.
        --value;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        return ++value;
    }
}
