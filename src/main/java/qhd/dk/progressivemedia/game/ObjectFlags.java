/*
 * Keeps one byte of bit flags for each of 200 entries, with a test method and a set method for
 * each bit, beside shared session fields. reset must run before any flag call, because it
 * allocates both arrays. reset also sets bit 8 on entry 0 and restores the session fields, but it
 * leaves slotIndex unchanged.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.util.Language;

// Bit flags for 200 objects held in `flags` (bits 1, 2, 4, 8 and 16),
// plus a 40-byte state buffer.
public final class ObjectFlags {

	public static byte []stateBuffer, flags;

	public static int count = 0, slotIndex = 0, cursor = 0;
	public static boolean dirty, ready, paused;
	public static int selected = -1;
	public static int phase;

	/**
	 * A negative index reads as false and setFlagBits ignores it, while an index of 200 or more
	 * throws. None of these methods clears a bit, so flags only accumulate until reset.
	 */
	private static boolean testFlag(int index, int mask) { return index < 0 ? false : (flags[index] & mask) != 0; }

	private static void setFlagBits(int index, int mask) { if(index < 0) return; flags[index] |= mask; }

	public static void reset() {
		stateBuffer = new byte [40];
		flags = new byte [200];
		count = 0;
		cursor = 0;
		setFlagBits(0, 8);

		dirty = false;
		paused = false;
		phase = 0;
		ready = true;
		selected = -1;
	}

	public static boolean isActive(int index) { return testFlag(index, 1); }
	// sets bit 8 on all 200 entries
	public static void markAll() {
		for (int index = 0; index < 200; index++)
			setFlagBits(index, 8);
	}

	public static void activate(int index) { setFlagBits(index, 1); }

	public static boolean isLocked(int index) { return testFlag(index, 2); }
	public static void lock(int index) { setFlagBits(index, 2); }

	public static boolean isHidden(int index) { return testFlag(index, 4); }
	public static void hide(int index) { setFlagBits(index, 4); }

	/**
	 * While selected is negative, as it is after reset, the detected language is returned instead.
	 */
	public static int getSelected() { return selected < 0? Language.detectLanguage() : selected; }

	public static boolean isMarked(int index) { return testFlag(index, 8); }

	public static boolean isFrozen(int index) { return testFlag(index, 16); }

	public static void setSelected(int value) {
		selected = value;
		Language.setLanguage(value);
	}

	/**
	 * Counts the entries among all 200 that have bit 1 set.
	 */
	public static int countActive() {
		int total = 0;
		for (int index = 0; index < 200; index++)
			if ((testFlag(index, 1))) total++;
		return total;
	}

	public static void mark(int index) { setFlagBits(index, 8); }

	public static void freeze(int index) { setFlagBits(index, 16); }
}
