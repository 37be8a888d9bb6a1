/*
 * Keeps a pause-aware elapsed time and a smoothed frame delta in 16.16 fixed point. update() is
 * meant to run once per frame, as FrameLimiter does. pause() records when the pause began, and the
 * next update() calls resume(), which adds the paused span to offset so getElapsed() skips it.
 * now() reads the raw clock with no pause adjustment.
 */
package large.dk.progressivemedia.rflib.engine;

import large.dk.progressivemedia.gameui.Label;

public final class TimeKeeper {
    private static long lastTick = 0;
    private static boolean paused = false;
    private static long pauseStart = 0;
    private static long offset = 0;
    // one 16 ms frame in 16.16 fixed point
    private static int unit = Math.max( 1, 16 ) << 16;
    private static int prevDelta = unit;
    private static int currentDelta = unit;
    private static int olderDelta = unit;

    public static int getCurrentDelta() {
        return currentDelta;
    }

    public static long getElapsed() { return lastTick - offset; }

    public static void update() {
        if ( paused ) {
            resume();
        }
        else {
            final long newTick = MillisClock.elapsedMillis();

            if ( ! paused ) {
                long last = lastTick - offset;
                // The offset cancels out, so this is the raw number of milliseconds since the
                // previous tick. The shift below turns it into 16.16.
                int delta = (int)( newTick - offset - last );
                delta = delta << 16;

                if ( delta < 0 ) delta = unit;

                int max = currentDelta;
                // The factor (1<<16)/2 + (1<<16) = 98304 is 1.5 in 16.16, so a new delta is capped
                // at 1.5 times the current one but never below one 16 ms unit. Example: with all
                // three history values at 16 ms, a 40 ms frame clamps to 24 ms; the sum is 72 ms
                // and the average 18 ms.
                max = Label.fixedMultiply( max, (((1 << 16)/2)+ (1 << 16)) );

                if ( max < unit ) max = unit;

                if ( delta > max )
                    delta = max;

                // average of the new delta and the three previous ones
                delta = delta + currentDelta;
                delta = delta + prevDelta;
                delta = delta + olderDelta;
                int average = Label.fixedDivide( delta, (1 << 16) * 4 );

                olderDelta = prevDelta;
                prevDelta = currentDelta;
                currentDelta = average;

                // Caps the stored delta at eight units, which is 128 ms.
                if ( average > ( unit << 3 ) )
                    currentDelta = unit << 3;
            }

            lastTick = newTick;
        }

    }

    public static void pause() {
        pauseStart = MillisClock.elapsedMillis();
        paused = true;
    }

    public static void resume() {
        lastTick = MillisClock.elapsedMillis();
        long newOffset = lastTick - pauseStart;
        offset = offset + newOffset;
        paused = false;
    }

    public static long now() {
        return MillisClock.elapsedMillis();
    }
}
