/*
 * Turns the engine's frame delta into milliseconds, capped at 50.
 */
package large.engine;

import large.dk.progressivemedia.rflib.engine.TimeKeeper;

public final class FrameTimer {

    /**
     * The averaged frame time in milliseconds, capped at 50.
     */
    public static float tick() {
        // Dividing by 65536 reads the delta as 16.16 fixed point, so 1966080 gives 30, and an 80
        // ms delta comes out as 50.
        return MathUtil.min(TimeKeeper.getCurrentDelta() / 65536.0F, 50.0F);
    }
}
