package xlarge.dk.progressivemedia.entity;

/**
 * Two timeline animations drawn at world positions; which one is drawn depends
 * on whether the given type is {@link LevelLoader#startIndex}.
 */
public final class Effects {
    /** The two timelines, created from {@link #ids}. */
    private static xlarge.dk.progressivemedia.game.timeline.Timeline[] slots;
    /** Timeline ids of the two animations. */
    private static short[] ids = {-24548, 16371};

    /** Creates both timelines from their ids and fires each one backward. */
    public static void init() {
        slots = new xlarge.dk.progressivemedia.game.timeline.Timeline[ids.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = xlarge.dk.progressivemedia.game.timeline.Timeline.parse(ids[i]);
            // Each timeline is fired backward once here, and release() fires it forward, so the
            // two calls pair up.
            slots[i].fireBackward();
        }
    }

    /** Advances both timelines by {@code value}, truncated to an int. */
    public static void setLevel(float value) {
        for (int i = 0; i < slots.length; i++) {
            // The cast drops the fraction: 0.9 advances by 0, 2.7 by 2.
            slots[i].advance((int) value);
        }
    }

    /**
     * Draws the second timeline at the screen position of world point (x, y)
     * if {@code type} equals {@link LevelLoader#startIndex}, the first one
     * otherwise.
     */
    public static void draw(int type, int x, int y) {
        float sx = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf(x, y);
        float sy = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf(x, y);
        int i = 0;
        // Only the start type gets timeline 1; every other type, including unknown ones, gets
        // timeline 0.
        if (LevelLoader.startIndex == type) {
            i = 1;
        }
        slots[i].drawScaled(sx, sy, xlarge.dk.progressivemedia.effects.motion.Camera.getRotation(), 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
    }

    /** Fires both timelines forward and drops the references; does nothing if not initialised. */
    public static void release() {
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                // Fired forward before the reference is dropped, matching the backward fire in
                // init().
                slots[i].fireForward();
                slots[i] = null;
            }
            slots = null;
        }
    }

    /** Seeks both timelines to position 0. */
    public static void refresh() {
        // Requires init() after any release(), since release() sets slots to null.
        for (int i = 0; i < slots.length; i++) {
            slots[i].seek(0);
        }
    }
}
