package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;

/** Per-level value table loaded from a resource. Entry 0 holds a count; after it every
    level has a block of 9 entries.
    Combined index = {@code level*10 + tierFlag}.
*/
public final class UnitStats {

    /** The loaded table. */
    private static int[] table = null;
    /** Resource id of the table. */
    private static short[] keys = {-5286};

    /** Returns {@code table[0] / 10}, rounded up. */
    public static int getLevel() {
        // This rounds up because table[0] is an int: 21 gives 2.1 + 0.99 = 3.09, so 3; 20 gives
        // 2.99, so 2.
        return (int) (table[0] / 10f + 0.99f);
    }

    public static int levelOf(int tier) {
        return tier / 10;
    }

    public static int combine(int level, int tierFlag) {
        return level * 10 + tierFlag;
    }

    private static int lookup(int category, int level) {
        // The +1 skips the count entry: category 3 of level 2 is table[3 + 1 + 18] = table[22].
        return table[category + 1 + level * 9];
    }

    public static String getLabel(int categoryIndex) {
        return StringTable.getString(categoryIndex + 0);
    }

    /** One-time load. */
    public static void load() {
        // Must run before any getter, since table is null until then.
        table = BfcFile.readIntArray(keys[0]);
    }

    public static int getCount() { return table[0]; }

    /**
     * The stat getters keep only the low 16 bits of the entry.
     */
    public static short getAttackStat(int level)  { return (short) lookup(1, level); }

    public static short getDefenseStat(int level) { return (short) lookup(2, level); }

    public static short getSpeedStat(int level)  { return (short) lookup(3, level); }

    public static short getRangeStat(int level)   { return (short) lookup(4, level); }

    public static boolean isSpecial(int level)     { return level == 59; }

    public static int getCost(int level)   { return lookup(8, level); }
}
