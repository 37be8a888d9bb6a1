package qhd.dk.progressivemedia.rflib.engine;

/**
 * The ElapsedClock class implements a real-time clock. In contrast
 * to {@link System#currentTimeMillis()} this class calculates the clock time
 * from a starting point relative to program start instead of the standardized
 * start date and time of Jan 1, 1970.
 * 
 */
public final class ElapsedClock {

    /**
     * The number of milliseconds slapsed since the standardized start time of
     * January 1, 1970, 00:00:00 GMT prior to class initialziation.
     */
    private static long startTime = 0;

    static {
        // The start is the first use of this class. Because System.currentTimeMillis follows the
        // wall clock, changing the device time shifts this value and can make it go backwards.
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns the number of ellapsed milliseconds since the class was
     * initialized.
     * 
     * @return the number of milliseconds elapsed since class initialization
     */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
