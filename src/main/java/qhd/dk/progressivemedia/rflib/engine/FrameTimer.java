package qhd.dk.progressivemedia.rflib.engine;

import qhd.dk.progressivemedia.rflib.util.FixedMath;

/**
 * The FrameTimer class provides a smoothed real-time source given individual
 * frame times. Each new sample is averaged with the current average, the
 * first preceding value and the second preceding value.
 */
public final class FrameTimer {

    /**
     * The nominal frame time of 16 milliseconds in 16.16 fixed point.
     */
    private static int  timeUnit        = Math.max(1, 16) << 16;

    /**
     * Time between pause() and the next sample() or resume() is added to pausedTotal and excluded
     * from active time.
     */
    private static boolean paused = false;

    private static long pauseStart = 0;

    private static long lastTime = 0;

    private static long pausedTotal = 0;
    
    /**
     * Prior sample, used internally.
     */
    private static int  prevSample      = timeUnit;

    /**
     * Prior sample, used internally.
     */
    private static int  lastSample      = timeUnit;

    /**
     * Smoothed average.
     */
    private static int  averageTime     = timeUnit;

    /**
     * Returns the filtered time value.
     * 
     * @return the filtered time value
     */
    public static int getAverageTime() {
        return averageTime;
    }

    /**
     * Returns the time of the last sample, excluding paused time.
     */
    public static long getActiveTime() {
        return lastTime - pausedTotal;
    }

    /**
     * Samples and filters the current frame time.
     */
    public static void sample() {
        // The first sample after a pause only resumes. This keeps the pause gap from being
        // filtered in as a frame time.
        if (paused) {
        	resume();
        	return;
        }
            
        long thisTime = ElapsedClock.elapsedMillis ();

        if (!paused) {
            long thisTick = lastTime - pausedTotal;
            // Since thisTick is lastTime minus pausedTotal, this is thisTime minus lastTime in
            // 16.16. For example, 20 ms becomes 20 << 16 = 1310720.
            int frameTime = (int) (thisTime - pausedTotal - thisTick) << 16;
            if (frameTime < 0)
                frameTime = timeUnit;
            // 96 << 10 is 1.5 in 16.16, so a frame counts as at most 1.5 times the average, and
            // the cap is never below 16 ms.
            int max = FixedMath.multiply(averageTime, 96 << 10);
            if (max < timeUnit)
                max = timeUnit;
            if (frameTime > max)
                frameTime = max;

            // 1 << 18 is 4.0 in 16.16, so this averages the four values.
            int newTime = FixedMath.divide(frameTime + averageTime + lastSample + prevSample, 1 << 18);

            prevSample = lastSample;
            lastSample = averageTime;
            averageTime = newTime;

            // The average never exceeds eight nominal frames, which is 128 ms.
            if (averageTime > (timeUnit << 3))
                averageTime = (timeUnit << 3);
        }

        lastTime = thisTime;        
    }

    public static void pause() {
        pauseStart = ElapsedClock.elapsedMillis ();
        paused = true;
    }

    public static void resume() {
	    lastTime = ElapsedClock.elapsedMillis ();
	    pausedTotal = pausedTotal + (lastTime - pauseStart);
	    paused = false;
    }
    
    public static long now() {
        return ElapsedClock.elapsedMillis ();
    }

}
