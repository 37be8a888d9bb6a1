/*
 * Gives the current frame length in ms as a float.
 */
package zallavel.render;

import zallavel.dk.progressivemedia.rflib.core.FrameTimer;

public final class FrameSpeed {

    /**
     * The frame length in ms: the 16.16 estimate as a float, capped at 50.
     */
    public static float get() {
        // Example: 20 << 16 gives 20, and 80 << 16 is held at 50.
        return MathUtil.min(FrameTimer.getEstimate() / 65536.0F, 50.0F);
    }

}
