package zallavel.dk.progressivemedia.rflib.core;

/**
 * <p>Keeps track of the time elapsed since the class was loaded.</p>
 */
public final class UptimeClock {
	
	private static long startTime = 0;

    /** @return milliseconds elapsed since the class was loaded */
    public static long elapsedMillis() {
        // Based on the wall clock, so a change to the system clock moves this value, possibly
        // backwards.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * <p>Sets start time of Uptime clock to the current time</p>
     */
	static {
		startTime = System.currentTimeMillis();
	}

}
