/*
 * Measures uptime with paused spans left out and keeps a smoothed frame-time estimate, stored as
 * milliseconds shifted left 16 bits and starting at 16 ms. sample runs once per frame: it clamps
 * the gap since the previous sample and blends it with the last three estimates. resume, or the
 * next sample when resume was skipped, adds the paused span to pausedTotal, so getElapsed leaves
 * it out.
 */
package zallavel.dk.progressivemedia.rflib.core;

import zallavel.render.FixedMath;

public final class FrameTimer {
    private static boolean paused = false;
    private static long pauseStart = 0;
    private static long lastSample = 0;
    private static long pausedTotal = 0;
    private static int unit  = Math.max(1, 16) << 16;
    private static int prevEstimate  = unit;
    private static int olderEstimate  = unit;
    private static int estimate  = unit;

    public static int getEstimate() {
        return estimate;
    }

    public static long getElapsed() {
        return lastSample - pausedTotal;
    }

    public static void sample() {
        if (paused) {
            paused = false;
            lastSample = UptimeClock.elapsedMillis();
            pausedTotal += lastSample - pauseStart;
        } else {
            long now = UptimeClock.elapsedMillis();
            if (!paused) {
                long elapsed = lastSample - pausedTotal;
                // This reduces to now minus lastSample; a 20 ms gap gives dt = 20 << 16 = 1310720.
                long systemDelta = (now - pausedTotal) - elapsed;
                int dt = ((int)systemDelta << 16);
                if (dt < 0) {
                    dt = unit;
                }
                // 98304 is 1.5 × 65536, and the ceiling never drops below unit.
                int maxDt = FixedMath.fixedMul(estimate, 98304);
                if (maxDt < unit) {
                    maxDt = unit;
                }
                if (dt > maxDt) {
                    dt = maxDt;
                }
                // The clamped sample and the three latest estimates are divided by 262144, which
                // is 4 × 65536; the history shifts before the new value is stored.
                int smoothed = dt + estimate + prevEstimate + olderEstimate;
                olderEstimate = prevEstimate;
                prevEstimate = estimate;
                estimate = FixedMath.fixedDiv(smoothed, 262144);
                // unit << 3 caps the estimate at 128 ms.
                if (estimate > (unit << 3)) {
                    estimate = unit << 3;
                }
            }
            lastSample = now;
        }
    }

    public static void pause() {
        pauseStart = UptimeClock.elapsedMillis();
        paused = true;
    }

    public static void resume() {
        lastSample = UptimeClock.elapsedMillis();
        pausedTotal += lastSample - pauseStart;
        paused = false;
    }

    public static long now() {
        return UptimeClock.elapsedMillis();
    }
}
