package large.dk.progressivemedia.timeline;

import large.engine.MathUtil;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

/**
 * Holds one layer's drawable state. Timeline commands change it through setAttribute.
 */
public final class Sprite
{

    /**
     * Converts stored offset units to draw units.
     */
    public static float unitScale = 0.023437498F;
    private short imageId;
    private short offsetX;
    private short offsetY;
    private int defaultScale;
    private int scaleX;
    private int scaleY;
    private float rotation;
    private boolean flipX;
    private boolean visible;
    private short alpha;

    public Sprite()
    {
        reset();
    }

    public final void draw(float f, float f1, boolean flip, float f2, float f3, float f4, float f5)
    {
        if (this.visible)
        {
            // Flipping mirrors the x offset and turns rotation r into 1 - r.
            float f6 = (!flip ? (int) offsetX : (int) (-offsetX)) * f4 * unitScale;
            float f7 = unitScale * (offsetY * f5);
            float f8 = !flip ? rotation : 1.0F - rotation;

            // A nonzero parent rotation f2 also rotates the offset around the anchor (f, f1).
            if (f2 != 0.0F)
            {
                float f9 = MathUtil.sin(f2);
                float f10 = MathUtil.cos(f2);
                f8 += f2;
                f1 = f6 * f9 + f1 + f7 * f10;
                f = f6 * f10 + f - f7 * f9;
            } else
            {
                f1 += f7;
                f += f6;
            }
            // Alpha 0..255 is scaled by f3. Scale is fixed point with 4096 = 1.0, so 8192 draws at
            // double size.
            large.engine.Sprite.draw(imageId, f, f1, flip ? !flipX : flipX, f8, ((alpha / 255F) * f3),
                (scaleX * f4) / 4096F, (scaleY * f5) / 4096F);
        }
    }

    /**
     * Attribute 7, draw order, is handled by Timeline and ignored here.
     */
    public final void setAttribute(int i, short color)
    {
        switch (i)
        {
            case 1: // '\001'
                offsetX = color;
                break;

            case 2: // '\002'
                offsetY = color;
                break;

            case 3: // '\003'
                // Setting the uniform scale overwrites both per-axis scales.
                defaultScale = color & 0xffff;
                scaleX = defaultScale;
                scaleY = defaultScale;
                break;

            case 9: // '\t'
                scaleX = color & 0xffff;
                break;

            case 10: // '\n'
                scaleY = color & 0xffff;
                break;

            case 4: // '\004'
                // Example: 3600 / 14400 = 0.25.
                rotation = color / 14400F;
                break;

            case 5: // '\005'
                flipX = color == 1 ? true : false;
                break;

            case 0: // '\0'
                imageId = color;
                break;

            case 6: // '\006'
                visible = color == 1 ? true : false;
                break;

            case 7: // '\007'
            default:
                break;

            case 8: // '\b'
                alpha = color;
                break;
        }
    }

    public final int[] getBounds()
    {
        int i = Label.fixedMultiply((int) offsetX, 65536) >> 15;
        int j = Label.fixedMultiply((int) offsetY, 65536) >> 15;
        int k = SpriteSheet.getPivotX(imageId);
        int l = SpriteSheet.getPivotY(imageId);
        return (new int[]
                    {
                        i - k, j - l, SpriteSheet.getWidth(imageId), SpriteSheet.getHeight(imageId)
                    });
    }

    /**
     * Defaults are visible, full alpha, and scale 4096 (1.0).
     */
    public final void reset()
    {
        imageId = 0;
        offsetX = 0;
        offsetY = 0;
        defaultScale = 4096;
        scaleX = defaultScale;
        scaleY = defaultScale;
        rotation = 0.0F;
        flipX = false;
        visible = true;
        alpha = 255;
    }
}
