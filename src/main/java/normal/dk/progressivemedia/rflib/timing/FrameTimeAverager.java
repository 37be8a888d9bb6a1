/*
 * Keeps a smoothed per-frame duration for the game loop with paused time excluded. update is
 * called once per frame. pause and resume add to a running pausedTotal, so getElapsed reports
 * active time only, and the first update after a pause just resumes without producing an estimate.
 * Every estimate uses one 16.16 fixed-point scale, in which unit is 16 ms.
 */
package normal.dk.progressivemedia.rflib.timing;

import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class FrameTimeAverager {
    private static long pausedTotal;
    private static long lastTime;
    private static int previousEstimate;
    private static int olderEstimate;
    private static int latestEstimate;
    private static int unit;
    private static long pauseStart;
    private static boolean paused;

    static {
        pausedTotal = 0x0;
        lastTime = 0x0;
        // 16 << 16 is 16 ms in 16.16 form; all three estimates start there so the first averages
        // are not pulled toward zero.
        FrameTimeAverager.unit = Math.max(1, 16) << 16;
        FrameTimeAverager.previousEstimate = FrameTimeAverager.unit;
        FrameTimeAverager.olderEstimate = FrameTimeAverager.unit;
        FrameTimeAverager.latestEstimate = FrameTimeAverager.unit;
        FrameTimeAverager.pauseStart = 0L;
        FrameTimeAverager.paused = false;
    }
    public static int getLatestEstimate() {
        return FrameTimeAverager.latestEstimate;
    }
    public static long getElapsed() {
        return (FrameTimeAverager.lastTime - FrameTimeAverager.pausedTotal);
    }
    // Frame time in 16.16 fixed point, averaged over the last four samples and capped at 1.5x the latest estimate
    public static void update() {
        if (FrameTimeAverager.paused) {
            FrameTimeAverager.resume();
        } else {
            long now = Clock.elapsedMillis();
            if (!FrameTimeAverager.paused) {
                long elapsed = FrameTimeAverager.lastTime - FrameTimeAverager.pausedTotal;
                // This reduces to now - lastTime, shifted into 16.16. A gap too large for the int
                // cast can come out negative, and the check below replaces it with unit.
                int delta = (int) (now - FrameTimeAverager.pausedTotal - elapsed) << 16;
                if (delta < 0) {
                    delta = FrameTimeAverager.unit;
                }
                // Example: with latestEstimate at 16 ms and a 40 ms frame, the cap is 24 ms, so
                // the sum is 16+16+16+24 = 72 ms and the new estimate is 18 ms.
                int overAvg = FixedMath.multiply(FrameTimeAverager.latestEstimate, 0x18000);
                if (overAvg < FrameTimeAverager.unit) {
                    overAvg = FrameTimeAverager.unit;
                }
                if (delta > overAvg) {
                    delta = overAvg;
                }
                int timeSum = (FrameTimeAverager.latestEstimate + FrameTimeAverager.previousEstimate + FrameTimeAverager.olderEstimate + delta);
                int offset = 0x40000;
                int estimate = FixedMath.divide(timeSum, offset);
                FrameTimeAverager.olderEstimate = FrameTimeAverager.previousEstimate;
                FrameTimeAverager.previousEstimate = FrameTimeAverager.latestEstimate;
                FrameTimeAverager.latestEstimate = estimate;
                // Estimates above 8 units (128 ms) are clamped.
                if (estimate > FrameTimeAverager.unit << 3) {
                    FrameTimeAverager.latestEstimate = FrameTimeAverager.unit << 3;
                }
            }

            FrameTimeAverager.lastTime = now;
        }
    }
    public static void pause() {
        FrameTimeAverager.pauseStart = Clock.elapsedMillis();
        FrameTimeAverager.paused = true;
    }
    public static void resume() {
        long now = Clock.elapsedMillis();
        FrameTimeAverager.lastTime = now;
        // Adds the length of this pause; lastTime moves to now so the next update measures from
        // the resume.
        FrameTimeAverager.pausedTotal += FrameTimeAverager.lastTime - FrameTimeAverager.pauseStart;
        FrameTimeAverager.paused = false;
    }
    public static long now() {
        return Clock.elapsedMillis();
    }

}
