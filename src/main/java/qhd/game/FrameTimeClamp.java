/*
 * Divides the averaged frame time by 65536 and caps the result at 50.
 */
package qhd.game;

import qhd.dk.progressivemedia.rflib.engine.FrameTimer;

public final class FrameTimeClamp {

    public static float get() {
        return MathUtil.min(FrameTimer.getAverageTime() / 65536.0F, 50.0F);
    }
}
