/*
 * Reads a table of level data from the asset archive and answers lookups on it; load must run
 * before any getter. Element 0 is the level count, and the nine ints for level i start at index 1
 * + i * 9.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.StringTable;

public final class Stats {
	private static int[] statTable;
	private static short[] tableIds = { -5286 };
	
	public static int getWorldCount() {
        // Rounds up for non-negative counts: 25 levels give 3.49, so 3 worlds, and 30 levels give
        // 3.99, still 3.
        float value = statTable[0] / 10f + 0.99f;
		return (int)value;
	}

    public static int toTens(int value) {
		return value / 10;
	}

    /**
     * Example: compose(2, 3) is 23, and toTens(23) gives back 2 for levels 0 to 9.
     */
    public static int compose(int world, int level) {
		return world * 10 + level;
	}
	
    /**
     * Example: lookup(1, 2) reads statTable[1 + 1 + 18], which is index 20.
     */
    private static int lookup(int column, int i) { return statTable[column + 1 + i * 9]; }
	public static String getText(int i) { return StringTable.getString(0 + i); }

	public static void load() { statTable = AssetArchive.readIntArray(tableIds[0]); }

	public static int getLevelCount() { return statTable[0]; }
	public static short getLevelFileId(int i) { return (short) lookup(1, i); }
	public static short getScriptId(int i) { return (short) lookup(2, i); }
	public static short getMapId(int i) { return (short) lookup(3, i); }
	public static short getOverlayId(int i) { return (short) lookup(4, i); }
	public static boolean isSpecial(int i) { return i == 0x3B; }
    public static int getTextGroup(int i) { return lookup(8, i); }
}
