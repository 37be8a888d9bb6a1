package xlarge.dk.progressivemedia.game.timeline;

import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;

/**
 * One layer of a timeline.
 *
 * Each layer carries an image id, translation offsets, rotation, scale,
 * flip, visibility and alpha. Offsets are scaled by UNIT_SCALE when drawn,
 * relative to the base position passed to draw().
 */
public final class Layer {
    /** Scale applied to the stored position offsets when drawing (1/32). */
    public static float UNIT_SCALE = 0.03125f;

    // --- core layer properties ---------------------------------------
    private short imageId;     // index into the sprite table
    private short offsetX;     // horizontal translation (scaled by UNIT_SCALE)
    private short offsetY;     // vertical   translation (scaled by UNIT_SCALE)
    private int   baseScale;   // uniform compound scale in 4096ths
    private int   scaleX;      // horizontal scale in 4096ths
    private int   scaleY;      // vertical   scale in 4096ths
    private float   rotation;  // rotation in turns (value / 14400)
    private boolean flipped;   // horizontal flip flag
    private boolean visible;   // draw this layer? (property 6)
    private short   alpha;     // layer alpha 0..255

    public Layer() {
        reset();
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Draw the layer sprite at its offset relative to (x, y). When mirrored,
     * the horizontal offset, flip and rotation are inverted. A non-zero angle
     * rotates the offset around (x, y) and adds to the layer's rotation.
     */
    public final void draw(float x, float y, boolean mirrored, float angle, float alphaScale, float widthScale, float heightScale) {
        if (!visible) return;

        // Mirroring negates only the horizontal offset; the vertical offset is kept as is.
        float centerX = mirrored ? -offsetX : offsetX;
        centerX = centerX * widthScale * UNIT_SCALE;
        float centerY = offsetY * heightScale * UNIT_SCALE;
        // Rotation is in turns, so mirroring maps r to 1 - r; for example 0.25 becomes 0.75.
        float baseRot = !mirrored ? this.rotation : 1.0f - this.rotation;

        float totalRot;
        float finalX, finalY;
        if (angle != 0.0f) {
            totalRot = baseRot + angle;
            // Standard 2D rotation of the offset by angle turns around (x, y); the sprite's own
            // rotation gets the same angle added.
            float sinR = MathUtil.sinTurns(angle);
            float cosR = MathUtil.cosTurns(angle);
            finalX = centerX * cosR + x - centerY * sinR;
            finalY = centerX * sinR + y + centerY * cosR;
        } else {
            totalRot = baseRot;
            finalX = centerX + x;
            finalY = centerY + y;
        }

        // Alpha 255 with alphaScale 1 gives full opacity; scale 4096 with a scale factor of 1
        // draws at 1.0.
        SpriteRenderer.drawSpriteFull(imageId,
                finalX,
                finalY,
                mirrored ? !flipped : flipped,
                totalRot,
                alpha / 255.0f * alphaScale,
                this.scaleX * widthScale / 4096.0f,
                scaleY      * heightScale / 4096.0f);
    }

    // -----------------------------------------------------------------------
    // Property setters
    // -----------------------------------------------------------------------

    /**
     * Apply an instantaneous property value to this layer.
     *
     * @param property  property index: 0=imageId 1=xOff 2=yOff 3=scale
     *                  4=rotation 5=flipH 6=visible 8=alpha 9=scaleX 10=scaleY
     * @param value     new value (cast to appropriate type by case)
     */
    public final void setProperty(int property, short value) {
        boolean flag;

        switch (property) {
            case 0:  this.imageId  = value;
                     break;
            case 1:  this.offsetX  = value;
                     break;
            case 2:  this.offsetY  = value;
                     break;
            case 3:  // uniform scale (in 4096ths)
            	// Masking reads the short as unsigned, so scales up to 65535 (about 16x) are
            	// possible; -1 becomes 65535.
            	this.baseScale = value & 0xffff;
            	// A uniform scale overwrites both axis scales; a later property 9 or 10 then
            	// changes one axis only.
            	this.scaleX = baseScale;
            	this.scaleY = baseScale;
            	break;
            // 14400 units per turn; Timeline passes command values times 40, so 90 becomes 3600, a
            // quarter turn.
            case 4:  this.rotation = (float)value / 14400.0f;
                     break;
            // Any value other than 1 clears the flag.
            case 5:  flag = (value == 1);
                     this.flipped = flag;
                     break;
            case 6:  flag = (value == 1);
                     this.visible = flag;
                     break;
            case 8:  this.alpha = value;
                     break;
            case 9:  this.scaleX = value & 0xffff;
                     break;
            case 10: this.scaleY = value & 0xffff;
                     break;
            // Index 7 never arrives here because Timeline handles it as a depth move; unknown
            // indices are ignored.
            default: break;
        }
    }

    /**
     * Returns the layer's pixel bounding box as {x, y, width, height}.
     */
    public final int[] getBounds() {
        int x = FixedMath.multiply(this.offsetX,65536) >> 15;
        int y = FixedMath.multiply(this.offsetY,65536) >> 15;
        short img = this.imageId;
        return new int[]{x - TextureManager.getSourceX(img), y - TextureManager.getSourceY(img),
                TextureManager.getWidth(img), TextureManager.getHeight(img)};
    }
    /** Reset to defaults: neutral geometry, alpha 255, visible, no flip. */
    public final void reset() {
        this.imageId  = 0;
        this.offsetX  = 0;
        this.offsetY  = 0;
        // 4096 means a scale of 1.0.
        this.baseScale = 4096;
        this.scaleX = baseScale;
        this.scaleY = baseScale;
        this.rotation = 0.0f;
        this.flipped = false;
        this.visible = true;
        this.alpha = 255;
    }
}
