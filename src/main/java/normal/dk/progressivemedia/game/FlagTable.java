/*
 * Keeps per-index bit flags for 200 entries in unitFlags, along with a selected language index and
 * a few shared counters. reset must run before any flag call, because it allocates the arrays.
 * Each accessor pair then reads or ORs in one bit: 1 marked, 2 locked, 4 hidden, 8 done and 16
 * visited. No method here clears a bit, so flags only go away on the next reset.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.rflib.util.LanguageSelector;

public final class FlagTable {
    public static byte[] slotFlags;
    public static byte[] unitFlags;
    public static boolean ready;
    public static int turnCount;

    public static int index = 0;
    public static int offset = 0;
    public static int lastIndex = 0;
    public static boolean hasLoaded = false;
    public static boolean locked = false;
    public static int selected = -1;

    /**
     * The fresh arrays drop every earlier flag. Bit 8 is then set on index 0, so isDone(0) is true
     * right after reset.
     */
    public static void reset() {
        slotFlags = new byte[40];
        unitFlags = new byte[200];
        index = 0;
        lastIndex = 0;
        setFlag(0, 8);
        ready = false;
        locked = false;
        turnCount = 0;
        hasLoaded = true;
        selected = -1;
    }

    public static void select(int id) {
        selected = id;
        LanguageSelector.setLanguage(id);
    }

	/**
	 * A negative index reads as unset. A valid index runs from 0 to 199, the length reset gives
	 * unitFlags.
	 */
	private static boolean hasFlag(int index, int flag) {
        return index < 0 ? false : (FlagTable.unitFlags[index] & flag) != 0;
    }

    public static int getSelected() {
        // The -1 left by reset means nothing was chosen, so LanguageSelector's current index is
        // returned instead.
        return selected < 0 ? LanguageSelector.getLanguageIndex() : selected;
	}

    private static void setFlag(int index, int flag) {
        if (index >= 0) {
            FlagTable.unitFlags[index] |= flag;
        }
    }

	public static boolean isMarked(int index) { return hasFlag(index, 1); }
    /**
     * Only bit 8 is ORed in, so the other bits of each entry keep their values.
     */
    public static void markAll() {
        for (int j = 0; j < 200; j++) {
            setFlag(j, 8);
        }
    }

	public static void mark(int index) { setFlag(index, 1); }
    public static int countMarked() {
        int count = 0;
        for (int i = 0; i < 200; i++) {
            if (hasFlag(i, 1)) {
				count++;
            }
        }

        return count;
    }

    public static boolean isLocked(int index) { return hasFlag(index, 2); }
	public static void lock(int index) { setFlag(index, 2); }

    public static boolean isHidden(int index) { return hasFlag(index, 4); }
	public static void hide(int index) { setFlag(index, 4); }

    public static boolean isDone(int index) { return hasFlag(index, 8); }
	public static void setDone(int index) { setFlag(index, 8); }

    public static boolean isVisited(int index) { return hasFlag(index, 16); }
    public static void visit(int index) { setFlag(index, 16); }
}
