package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.util.StringTable;

// Read-only lookup table loaded as one int array with the key in tableKey[0].
// values[0] holds a total; after it come 9 ints per slot, read by column.
public final class StatTable {

	private static int[] values;
	private static short[] tableKey = { -5286 };

	public static  int getTotal() { return values[0]; }

	public static short getLevelFile(int index) { return (short) getValue(1, index); }

	public static short getScriptFile(int index) { return (short) getValue(2, index); }

	public static short getSceneFile(int index) { return (short) getValue(3, index); }

	public static short getOverlayFile(int index) { return (short) getValue(4, index); }

	public static boolean isSpecial(int index) { return index == 59; }

	public static int getTextGroup(int slot) { return getValue(8, slot); }

	/**
	 * Column c of slot s sits at 1 + c + 9*s. For example, slot 2's level file (column 1) is
	 * values[20].
	 */
	private static int getValue(int columnBase, int slot) { return values[1 + columnBase + slot * 9]; }

	/**
	 * Rounds total/10 up: 41 gives 5, while 40 gives 4.99, which truncates to 4.
	 */
	public static int getCount() { return (int)((float)(getTotal() / 10.0F) + 0.99f); }

	public static int getTens(int slot) { return slot / 10; }

	public static int combine(int tens, int digit) { return tens * 10 + digit; }

	public static String getName(int slot) { return StringTable.getString(0 + slot); }

	public static void load() { values = BundleFile.loadIntArray(tableKey[0]); }
}
