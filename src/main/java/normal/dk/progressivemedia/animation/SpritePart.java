/*
 * Holds one sprite layer's state: sprite id, offset, scale, rotation, flip, visibility and alpha.
 * setParam sets it by type code, and draw renders it relative to a caller-given anchor. Scales are
 * fixed point with 4096 as 1.0, offsets are multiplied by UNIT_SCALE, and alpha runs 0 to 255.
 */
package normal.dk.progressivemedia.animation;

import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class SpritePart
{
    /**
     * One sixty-fourth, so posX 640 places the part 10 units from the anchor.
     */
    public static float UNIT_SCALE = 0.015625F;
    private short spriteId;
    private short posX;
    private short posY;
    private int baseScale;
    private int scaleX;
    private int scaleY;
    private float rotation;
    private boolean flipped;
    private boolean visible;
    private short alpha;
    
    public SpritePart()
    {
        reset();
    }
    
    public final void draw(float drawX, float drawY, boolean flipHorizontal, float rotationOffset, float opacity, float scaleFactorX, float scaleFactorY)
    {
        if (visible)
        {
            // Flipping mirrors the offset and the rotation (1 - rotation) and toggles the part's
            // own flip.
            float sx = (float) (flipHorizontal ? -posX : (int) posX) * scaleFactorX * UNIT_SCALE;
            float sy = (float) posY * scaleFactorY * UNIT_SCALE;
            float finalRotation = flipHorizontal ? (1.0F - rotation) : rotation;
            float finalX;
            float finalY;
            
            // A nonzero rotationOffset rotates the offset vector around the anchor and adds to the
            // part's own rotation.
            if (rotationOffset != 0.0F)
            {
                float sinRot = MathUtil.sin(rotationOffset);
                float cosRot = MathUtil.cos(rotationOffset);
                finalRotation += rotationOffset;
                finalY = drawY + (sx * sinRot) + (sy * cosRot);
                finalX = drawX + (sx * cosRot) - (sy * sinRot);
            }
            else
            {
                finalY = drawY + sy;
                finalX = drawX + sx;
            }
            
            // Alpha 255 with opacity 1 gives 1.0, and scale 4096 with factor 1 gives 1.0.
            Sprite.drawSpriteFull(spriteId, finalX, finalY, flipHorizontal ? !flipped : flipped, finalRotation, ((float) alpha / 255.0F) * opacity, ((float) scaleX * scaleFactorX) / 4096.0F, ((float) scaleY * scaleFactorY) / 4096.0F);
        }
    }
    
    /**
     * Type 3 sets the base scale and resets both axes to it, while 9 and 10 change one axis. Type
     * 7 and unknown codes are ignored. For 5 and 6 only the value 1 counts as true.
     */
    public final void setParam(int type, short value)
    {
        switch (type)
        {
            case 0:
                spriteId = value;
                break;
            case 1:
                posX = value;
                break;
            case 2:
                posY = value;
                break;
            case 3:
                baseScale = value & 0xFFFF;
                scaleX = baseScale;
                scaleY = baseScale;
                break;
            case 4:
                // A value of 14400 gives rotation 1.0.
                rotation = (float) value / 14400.0F;
                break;
            case 5:
                flipped = value == 1;
                break;
            case 6:
                visible = value == 1;
                break;
            case 8:
                alpha = value;
                break;
            case 9:
                scaleX = value & 0xFFFF;
                break;
            case 10:
                scaleY = value & 0xFFFF;
                break;
        }
    }
    
    public final int[] getBounds()
    {
        // The box is the converted offset minus the sprite's pivot, with the sprite's width and
        // height from SpriteStore.
        int x = FixedMath.multiply((int) posX, 65536) >> 15;
        int y = FixedMath.multiply((int) posY, 65536) >> 15;
        return new int[] {x - SpriteStore.getPivotX(spriteId), y - SpriteStore.getPivotY(spriteId), SpriteStore.getWidth(spriteId), SpriteStore.getHeight(spriteId)};
    }
    
    public final void reset()
    {
        spriteId = 0;
        posX = 0;
        posY = 0;
        baseScale = 4096;
        scaleX = baseScale;
        scaleY = baseScale;
        rotation = 0.0F;
        flipped = false;
        visible = true;
        alpha = 255;
    }
}
