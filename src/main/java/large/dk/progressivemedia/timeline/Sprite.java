/*
 * One animated layer of a timeline. setAttribute stores values by numeric attribute code. draw
 * places the image relative to the caller's anchor, combining the caller's flip, rotation, alpha
 * and scale with its own. getBounds reports the layer's box from its offset and the image's pivot
 * and size. reset restores the defaults: image 0, no offset, scale 4096 (1.0), no rotation,
 * visible, alpha 255.
 */
package large.dk.progressivemedia.timeline;

import large.engine.MathUtil;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;

public final class Sprite
{

    /**
     * Converts stored offsets to drawing units in draw; an offset of 128 moves the image about 3
     * units.
     */
    public static float unitScale = 0.023437498F;
    private short imageId;
    private short offsetX;
    private short offsetY;
    private int defaultScale;
    private int scaleX;
    private int scaleY;
    /**
     * In turns; setAttribute divides the raw value by 14400.
     */
    private float rotation;
    private boolean flipX;
    private boolean visible;
    private short alpha;

    public Sprite()
    {
        reset();
    }

    public final void draw(float x, float y, boolean flip, float parentTurns, float alphaFactor, float factorX, float factorY)
    {
        if (this.visible)
        {
            // Flipping mirrors the x offset and the rotation, so 0.25 turns draws as 0.75.
            float dx = (!flip ? (int) offsetX : (int) (-offsetX)) * factorX * unitScale;
            float dy = unitScale * (offsetY * factorY);
            float turns = !flip ? rotation : 1.0F - rotation;

            // A nonzero parent rotation also rotates the offset around the anchor (x, y).
            if (parentTurns != 0.0F)
            {
                float sin = MathUtil.sin(parentTurns);
                float cos = MathUtil.cos(parentTurns);
                turns += parentTurns;
                // Standard 2D rotation of (dx, dy) by parentTurns, added to the anchor.
                y = dx * sin + y + dy * cos;
                x = dx * cos + x - dy * sin;
            } else
            {
                y += dy;
                x += dx;
            }
            // Alpha 0..255 is scaled by alphaFactor. Scale is fixed point with 4096 = 1.0, so 8192
            // draws at double size.
            large.engine.Sprite.draw(imageId, x, y, flip ? !flipX : flipX, turns, ((alpha / 255F) * alphaFactor),
                (scaleX * factorX) / 4096F, (scaleY * factorY) / 4096F);
        }
    }

    public final void setAttribute(int attribute, short value)
    {
        switch (attribute)
        {
            case 1:
                offsetX = value;
                break;

            case 2:
                offsetY = value;
                break;

            case 3:
                // The mask reads the short as unsigned, so a stored -32768 becomes 32768, eight
                // times full size.
                defaultScale = value & 0xffff;
                scaleX = defaultScale;
                scaleY = defaultScale;
                break;

            case 9:
                scaleX = value & 0xffff;
                break;

            case 10:
                scaleY = value & 0xffff;
                break;

            case 4:
                // Timeline passes raw values times 40, so a raw 90 becomes 3600 / 14400 = 0.25
                // turns.
                rotation = value / 14400F;
                break;

            case 5:
                flipX = value == 1;
                break;

            case 0:
                imageId = value;
                break;

            case 6:
                visible = value == 1;
                break;

            // Code 7 and unknown codes change nothing here; Timeline handles instant code 7 as a
            // draw-order move.
            case 7:
            default:
                break;

            case 8:
                alpha = value;
                break;
        }
    }

    public final int[] getBounds()
    {
        int x = Label.fixedMultiply((int) offsetX, 65536) >> 15;
        int y = Label.fixedMultiply((int) offsetY, 65536) >> 15;
        int pivotX = SpriteSheet.getPivotX(imageId);
        int pivotY = SpriteSheet.getPivotY(imageId);
        // Returns {left, top, width, height}: the converted offset less the image pivot gives the
        // top-left corner.
        return (new int[]
                    {
                        x - pivotX, y - pivotY, SpriteSheet.getWidth(imageId), SpriteSheet.getHeight(imageId)
                    });
    }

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
