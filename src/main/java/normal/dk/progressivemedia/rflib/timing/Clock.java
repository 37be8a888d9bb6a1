/*
 * Millisecond timer measured from when this class is first initialized; FrameTimeAverager and
 * FrameUpdater read time through it.
 */
package normal.dk.progressivemedia.rflib.timing;

public final class Clock {
    private static long startTime;

    static {
        startTime = System.currentTimeMillis();
    }
    public static long elapsedMillis() {
        return System.currentTimeMillis() - Clock.startTime;
    }

}
