package qhd.dk.progressivemedia.camera;

import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.tween.Timeline;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.MathUtil;
import qhd.game.Renderer;

/**
 * Group of sprites with several frames.
 */
public final class SpriteGroup
{
    /** Sprite records of every frame, 13 values per sprite. */
    private int[][] frames;

    /** Array of animations. */
    private Timeline[] sprites;

    /** Scaling applied to x,y coordinates. */
    public static float scale = 0.023437498f;

    public static float lineHeight = 640.0f / 15.0f;

    /** Current time of animation. */
    private float time;

    private int baseX;

    private int baseY;

    private int layer;

    private int flags;

    /** Fixed-to-float conversion */
    private static float unitSize = 4096.0f;

    /**
     * Loads sprite group from packed data.
     *
     * @param   data
     *              Packed sprite group data.
     * @return  Loaded sprite group, or null if the id doesn't match.
     */
    public static SpriteGroup load(int[] data) {
        // Data layout: magic 18023, then the version. Versions above 1 add baseX, baseY, layer and
        // flags. Then come a timeline count with its ids, a frame count, and for each frame a
        // sprite count followed by its records.
        int index = 0;
        SpriteGroup group = null;

        // Check id (magick number).
        if (data[index++] == 18023) {
            group = new SpriteGroup();
            final int version = data[index++];

            // Version?
            if (version > 1) {
                group.baseX = data[index++];
                group.baseY = data[index++];
                group.layer = data[index++];
                group.flags = data[index++];
            }

            group.sprites = new Timeline[data[index++]];

            for (int i = 0; i < group.sprites.length; i++) {
                // Timeline ids are narrowed to short, so only the low 16 bits of each entry are
                // used.
                group.sprites[i] = Timeline.load((short)data[index++]);
            }

            group.frames = new int[data[index++]][];

            for (int i = 0; i < group.frames.length; i++) {
                final int count = data[index++];

                group.frames[i] = new int[count * 13];

                // Version 2 stores 11 values per sprite and skips the first two. The four clipping
                // slots are filled from the group header instead.
                if (version == 2) {
                    for (int j = 0; j < group.frames[i].length; j += 13) {
                        // Sprite id.
                        group.frames[i][j + 4] = data[index + 2];
                        // Position X.
                        group.frames[i][j + 5] = data[index + 3];
                        // Position Y.
                        group.frames[i][j + 6] = data[index + 4];
                        // Rotation.
                        group.frames[i][j + 7] = data[index + 5];
                        // Scale X.
                        group.frames[i][j + 8] = data[index + 6];
                        // Scale Y.
                        group.frames[i][j + 9] = data[index + 7];
                        // Flags
                        group.frames[i][j + 10] = data[index + 8];
                        group.frames[i][j + 11] =  data[index + 9];
                        group.frames[i][j + 12] =  data[index + 10];

                        // Bounds used for clipping, taken from the group.
                        group.frames[i][j + 0] = group.baseX;
                        group.frames[i][j + 1] = group.baseY;
                        group.frames[i][j + 2] = group.layer;
                        group.frames[i][j + 3] = group.flags;

                        index += 11;
                    }
                }
                else if (version == 3) {
                    // Version 3 copies all 13 values per sprite. For any other version, frames
                    // keep their size but stay zero-filled.
                    for (int j = 0; j < group.frames[i].length; j += 1) {
                        group.frames[i][j] = data[index++];
                    }
                }
            }
        }

        // The result is null only when the magic number differs; truncated data throws
        // ArrayIndexOutOfBoundsException.
        return group;
    }

    /**
     * Loads or unloads the textures of sprites not controlled by a timeline.
     */
    private void setSpriteVisibility(final boolean visible) {
        for (int i = 0; i < this.frames.length; i++) {
            final int[] frame = frames[i];
            for (int j = 0; j < frame.length; j += 13) {
                // Skip sprites controlled by timeline.
                if ((frame[j + 10] & (1<<9)) != 0) {
                    continue;
                }

                if (visible) {
                    TextureManager.ensureLoaded(frame[j + 4]);    // Load texture.
                } else {
                    TextureManager.unload(frame[j + 4]);    // Unload texture.
                }
            }
        }
    }

    /**
     * Returns frame count.
     *
     * @return
     *          Frame count.
     */
    public final int getFrameCount() {
        return frames.length;
    }

    /**
     * Find sprite in requested group with supplied name.
     *
     * @param   id
     *              Sprite id to find.
     * @return
     *              Returns sprite index, or -1 if not found.
     */
    public final int findSpriteById(int id) {
        // The packed result keeps the record offset in 16 bits, so offsets within a frame must
        // stay below 65536.
        for (int i = 0; i < frames.length; i++) {
            final int[] frame = frames[i];

            for (int j = 0; j < frame.length; j += 13) {
                // Only records whose slot 11 equals 1 are searchable, and they match on the low 16
                // bits of slot 12.
                if (frame[j + 11] != 1) {
                    continue;
                }

                if ((0x0000FFFF & frame[j + 12]) == id) {
                    // Frame index in the high half, record offset in the low half.
                    return i << 16 | j;
                }
            }
        }

        return -1;
    }

    /**
     * Render current frame of sprite group.
     * @param   _frame
     *              Frame index to render.
     * @param   _offsetX
     *              X offset subtracted from sprite positions.
     * @param   _offsetY
     *              Y offset subtracted from sprite positions.
     * @param   _angle
     *              Rotation angle.
     * @param   _scale
     *              Scaling applied.
     * @param   _clippingVolume
     *              optional clipping info
     * @return  Number of sprites drawn.
     */
    public final int draw(int _frame, float _mFactor, float _rFactor, float _offsetX, float _offsetY, float _angle, float _scale, Bounds _clippingVolume) {
        int result = 0;
        // An out-of-range frame index draws nothing and returns 0.
        if(_frame < 0 || _frame >= frames.length)
        {
            return result;
        }
        final int[] frame = frames[_frame];

        // Apply scaling.
        final float scaled = _scale * scale;
        // Angles within 0.0001 of zero skip rotating the position, but each sprite's own rotation
        // still adds _angle.
        boolean useRotation = (_angle >= -0.0001f && _angle <= 0.0001f) == false;
        float cos = MathUtil.cosTurns(_angle);
        float sin = MathUtil.sinTurns(_angle);

        for (int j = 0; j < frame.length; j += 13) {
            // Skip sprites outside the clipping volume.
            if (_clippingVolume != null && (frame[j + 0] > _clippingVolume.right ||
                    frame[j + 1] < _clippingVolume.left ||
                    frame[j + 3] < _clippingVolume.top ||
                    frame[j + 2] > _clippingVolume.bottom)) {
                continue;
            }

            // Calculate position.
            float x = (frame[j + 5] - _offsetX ) * scaled;
            float y = (frame[j + 6] - _offsetY ) * scaled;

            if (useRotation)
            {
                float rotX = x;
                float rotY = y;
                x = cos * rotX - sin * rotY;
                y = sin * rotX + cos * rotY;
            }

            // Get texture id.
            final int id = frame[j + 4];

            // Calculate position.
            float posX = x + 480.0f;
            float posY = y + 270.0f;

            // Flipping?
            final boolean hflip = (frame[j + 10] & 256) > 0;

            // Rotation.
            float rotation = (float)frame[j + 7] / unitSize + _angle;

            // Alpha.
            float alpha = (frame[j + 10] & 255) / 255.0f;

            // Scaling.
            float scaleX = ((float)frame[j + 8] / unitSize) * _scale;
            float scaleY = ((float)frame[j + 9] / unitSize) * _scale;

            // Keyframed sprite?
            if ((frame[j + 10] & (1<<9)) != 0) {
                // For keyframed sprites, id must be below the timeline count.
                sprites[id].drawWith(posX, posY, hflip, rotation, alpha, scaleX, scaleY);
            }
            else
            if(id == 105)
            {
                // Ids 105, 104 and 106 draw particle presets 0, 1 and 13 at the group's
                // accumulated time. These ignore alpha, flip and per-sprite scale.
                ParticleSystem.drawPreset(0, time, posX, posY, rotation, _scale, _scale);
            }
            else
            if(id == 104)
            {
                ParticleSystem.drawPreset(1, time, posX, posY, rotation, _scale, _scale);
            }
            else
            if(id == 106)
            {
                ParticleSystem.drawPreset(13, time, posX, posY, rotation, _scale, _scale);
            }
            else {
                Renderer.drawSprite(id, posX, posY, hflip, rotation, alpha, scaleX, scaleY);
            }

            // Every record that passes clipping is counted, including particles and timelines.
            result++;
        }

        return result;
    }

    /**
     * Advances animation time.
     */
    public final void update(final float dt) {
        time += dt;

        for (int i = 0; i < this.sprites.length; i++) {
            // Timelines receive dt truncated to an int, while time keeps the fraction.
            this.sprites[i].update((int)dt);
        }
    }

    /**
     * Sets new offset for the frame.
     *
     * @param   work
     *              Frame offset (id from findSprite).
     * @param   dx
     *              Delta x.
     * @param   dy
     *              Delta y.
     */
    public final void setOffset(int work, int dx, int dy) {
        if (work >= 0) {
            // This unpacks a value from findSpriteById; a failed lookup's -1 is ignored.
            final int j = work & 65535;
            final int[] frame = frames[work >> 16];
            // The stored record is overwritten in place, so every later draw of that frame uses
            // the new position.
            frame[j + 5] = dx;
            frame[j + 6] = dy;
        }
    }

    /**
     * Show sprite group.
     */
    public final void show() {
        setSpriteVisibility(true);

        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].applyBackward();
        }
    }

    /**
     * Hide sprite group.
     */
    public final void hide() {
        setSpriteVisibility(false);

        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].applyForward();
        }
    }

    /**
     * Returns the sprite id of the first record of the first frame.
     */
    public final int getFirstId() {
        // Throws if there are no frames or the first frame has no sprites.
        return frames[0][4];
    }
}
