package large.dk.progressivemedia.game;

import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.tables.StringTable;

public final class Stats {

	private static int[] values;
	private static short[] keys = { -5286 };

	// Table layout: values[0] is a header, then 9 ints per column
	private static int getStat(int extraOffset, int column) {
		// For example, getCost(2) reads values[8 + 1 + 18], which is values[27].
		int offset = extraOffset + 1
				+ column * 9;
		return values[offset];
	}

	public static int getRaw() {
		return values[0];
	}

	public static int getTotal() {
		// Rounds up to whole tens: 41 gives 5.09, which truncates to 5, and 40 gives 4.99, which
		// truncates to 4.
		return (int) (values[0] / 10.0F
				+ 0.99F);
	}

	public static short getAttack(int column) {
		return (short) getStat(1, column);
	}

	public static short getDefense(int column) {
		return (short) getStat(2, column);
	}

	public static short getSpeed(int column) {
		return (short) getStat(3, column);
	}

	public static short getRange(int column) {
		return (short) getStat(4, column);
	}

	public static int getCost(int column) {
		return getStat(8, column);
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

	/**
	 * Must run before any getter, or values is still null.
	 */
	public static void load() {
		values = BfcFile.readIntArray(keys[0]);
	}

	public static int compose(int hi, int lo) {
		return hi * 10 + lo;
	}
}
