/*
 * Keeps a 200-slot table of bit flags (marked 1, locked 2, hidden 4, visited 8, done 16), plus
 * shared counters and a current language index. reset() must run first because it allocates the
 * arrays, and it leaves slot 0 visited. Negative slots are ignored when reading or setting bits,
 * and slots must be below 200.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.rflib.tables.LanguageSelector;

public final class UnitFlags {

	public static byte[] cellData;
	public static byte[] flags;
	public static boolean skipRender;
	public static int counter;

	public static int selectedIndex = 0;
	public static int cursor = 0;
	public static int pendingCount = 0;
	public static boolean ready = false;
	public static boolean dirty = false;
	public static int currentIndex = -1;

	public static void reset() {
		cellData = new byte[40];
		flags = new byte[200];
		selectedIndex = 0;
		pendingCount = 0;
		// Slot 0 starts out visited after every reset.
		setBit(0, 8);
		skipRender = false;
		dirty = false;
		counter = 0;
		ready = true;
		currentIndex = -1;
	}

	// Per-slot bit flags; negative slots never have a bit set
	private static boolean hasBit(int slot, int bit) {
		return slot < 0 ? false
				: (flags[slot] & bit) != 0;
	}

	public static boolean isMarked(int slot) {
		return hasBit(slot, 1);
	}

	public static boolean isLocked(int slot) {
		return hasBit(slot, 2);
	}

	public static boolean isHidden(int slot) {
		return hasBit(slot, 4);
	}

	public static boolean isVisited(int slot) {
		return hasBit(slot, 8);
	}

	public static boolean isDone(int slot) {
		return hasBit(slot, 16);
	}

	private static void setBit(int slot, int bit) {
		if (slot >= 0) {
			flags[slot] |= bit;
		}
	}

	public static void markAll() {
		for (int i = 0; i < 200; i++) {
			setBit(i, 8);
		}
	}

	public static void mark(int slot) {
		setBit(slot, 1);
	}

	public static int countMarked() {
		int count = 0;
		for (int i = 0; i < 200; i++) {
			// Counts only bit 1; the other bits on a slot do not affect the count.
			if (hasBit(i, 1))
				count++;
		}
		return count;
	}

	public static void lock(int slot) {
		setBit(slot, 2);
	}

	public static void visit(int slot) {
		setBit(slot, 8);
	}

	public static void finish(int slot) {
		setBit(slot, 16);
	}

	public static void hide(int slot) {
		setBit(slot, 4);
	}

	/**
	 * A negative currentIndex, such as the value after reset, falls back to
	 * LanguageSelector.detectLanguage() without storing the result.
	 */
	public static int getCurrent() {
		return currentIndex < 0
				? LanguageSelector.detectLanguage()
				: currentIndex;
	}

	public static void setCurrent(int index) {
		// The index is stored first and then applied, so getCurrent returns it from then on.
		currentIndex = index;
		LanguageSelector.applyLanguage(index);
	}
}
