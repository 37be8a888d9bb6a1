package xlarge.dk.progressivemedia.game.store;

/**
 * TimelineStore — static holder for timeline entries.
 *
 * In this build setSource only clears the stored array and getTimelines
 * always returns null.
 */
public final class TimelineStore {

    /**
     * Clears the stored entries; the source is not read.
     *
     * @param source ignored
     */
    public static void setSource(String source) {
        // Any source string, null included, leaves the store empty.
        timelines = null;
    }

    private static TimelineEntry[] timelines;

    /**
     * Returns the shared entry array; always null in this build.
     */
    public static TimelineEntry[] getTimelines() {
        // Returns null even after setSource, so callers must handle a null array.
        return null;
    }
}
