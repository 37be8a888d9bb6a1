/*
 * Measures wall-clock milliseconds since this class was first initialized; TimeKeeper and
 * FrameLimiter use it as their clock.
 */
package large.dk.progressivemedia.rflib.engine;

public final class MillisClock {
    private static long startTime;

    static {
        startTime = System.currentTimeMillis();
    }

    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
