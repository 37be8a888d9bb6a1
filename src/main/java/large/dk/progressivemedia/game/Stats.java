/*
 * Reads a level table as one int array from BfcFile and exposes its fields by offset. load() must
 * run before any getter. The per-level ids are narrowed to short.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.tables.StringTable;

public final class Stats {

	private static int[] values;
	private static short[] keys = { -5286 };

	// Table layout: values[0] is the level count, then 9 ints per level
	private static int getStat(int extraOffset, int levelId) {
		// For example, getTextGroup(2) reads values[8 + 1 + 18], which is values[27].
		int offset = extraOffset + 1
				+ levelId * 9;
		// getLevelFileId(0) reads values[2], and getLevelFileId(1) reads values[11].
		return values[offset];
	}

	public static int getRaw() {
		return values[0];
	}

	public static int getChapterCount() {
		// Rounds the count up to whole tens: 20 gives 2.99 and so 2, 21 gives 3.09 and so 3, and
		// 25 gives 3.49 and so 3.
		return (int) (values[0] / 10.0F
				+ 0.99F);
	}

	public static short getLevelFileId(int levelId) {
		return (short) getStat(1, levelId);
	}

	public static short getScriptFileId(int levelId) {
		return (short) getStat(2, levelId);
	}

	public static short getLevelModelId(int levelId) {
		return (short) getStat(3, levelId);
	}

	public static short getBackdropModelId(int levelId) {
		return (short) getStat(4, levelId);
	}

	public static int getTextGroup(int levelId) {
		return getStat(8, levelId);
	}

	public static String getLabel(int index) {
		return StringTable.getString(index + 0);
	}

	public static int toTens(int value) {
		return value / 10;
	}

	public static boolean isSpecial(int index) {
		return index == 59;
	}

	public static void load() {
		values = BfcFile.readIntArray(keys[0]);
	}

	/**
	 * compose(3, 4) gives 34, and toTens(34) gives back 3.
	 */
	public static int compose(int hi, int lo) {
		return hi * 10 + lo;
	}
}
