package qhd.dk.progressivemedia.camera;

/**
 * Used to manipulate a group of sprites.
 *
 */
public final class SpriteHandle
{
    /** Sprite group used. */
    private SpriteGroup group;

    /**
     * Instantiates a new sprite instance.
     */
    public SpriteHandle() {

    }

    /**
     * Instantiates a new sprite instance.
     *
     * @param   spriteGroup
     *              Sprite group instance.
     */
    public SpriteHandle(final SpriteGroup spriteGroup) {
        // The group is shared, not copied. With the no-argument constructor it stays null, and
        // every method throws NullPointerException.
        this.group = spriteGroup;
    }

    /**
     * Gets animation parts requested by name from animation group.
     *
     * @param   name
     *              Animation name.
     * @return  Animation index.
     */
    public final int findSprite(final int name) {
        // Returns the frame index in the high 16 bits and the record offset in the low 16 bits, or
        // -1. Pass it unchanged to setOffset.
        return this.group.findSpriteById(name);
    }

    public final void show() {
        this.group.show();
    }

    public final void update(float dt) {
        group.update(dt);
    }

    /**
     * Draws sprite group around the screen center.
     *
     * @param   frame
     *              Frame to draw.
     * @param   cx
     *              X offset subtracted from sprite positions.
     * @param   cy
     *              Y offset subtracted from sprite positions.
     * @param   angle
     *              Sprite rotation angle in radians.
     * @param   scaleFactor
     *              Sprite coordinates scaling factor.
     * @param   _clippingVolume
     *              Optional clipping bounds, or null.
     */
    public final int drawAt(int frame, float cx, float cy, float angle, float scaleFactor, Bounds _clippingVolume) {
        // cx and cy become draw's _offsetX and _offsetY, so they are subtracted from sprite
        // positions before scaling by scaleFactor * SpriteGroup.scale.
        return this.group.draw(frame, 480.0f, 270.0f, cx, cy, angle, scaleFactor, _clippingVolume);
    }

    /**
     * Sets the offset.
     *
     * @param   work
     *              Frame.
     * @param   dx
     *              Delta x.
     * @param   dy
     *              Delta y.
     */
    public final void setOffset(final int work, final int dx, final int dy) {
        this.group.setOffset(work, dx, dy);
    }
}
