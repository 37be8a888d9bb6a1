/*
 * Holds one static array of StoreEntry values; resetTimelines clears it, and getTimelines returns
 * null whatever the array holds.
 */
package qhd.dk.progressivemedia.store;

public final class TimelineStore {

	private static StoreEntry[] timelines;

	public static void resetTimelines(String groupName) {
		timelines = null;
	}

	public static StoreEntry[] getTimelines() {
		return null;
	}
}
