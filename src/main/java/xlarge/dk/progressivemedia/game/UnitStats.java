/*
 * Reads per-unit stats from an int array loaded from the asset archive: stats[0] is a count, and
 * nine values per unit follow it. loadStats must run before any getter. It also packs a chapter
 * and level into one number and splits it again.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;

public final class UnitStats
{
    private static int[] stats;
    private static short[] key;
    
    public static int getCount() {
        // Rounds count / 10 up for most counts: 25 gives 2.5 + 0.99 = 3.49, so 3. 20 gives 2.99,
        // so 2.
        return (int)(UnitStats.stats[0] / 10.0f + 0.99f);
    }
    
    public static int getTens(final int level) {
        return level / 10;
    }
    
    /**
     * combine(2, 3) gives 23, and getTens(23) gives back 2.
     */
    public static int combine(final int chapter, final int level) {
        return chapter * 10 + level;
    }
    
    // Stats are stored after a count header, nine values per unit.
    private static int getStat(final int n, final int n2) {
        // getPower(2) reads stats[1 + 1 + 2 * 9] = stats[20].
        return UnitStats.stats[1 + n + n2 * 9];
    }
    
    public static String getName(final int n) {
        return StringTable.getString(n + 0);
    }
    
    public static void loadStats() {
        UnitStats.stats = AssetArchive.readIntArray(UnitStats.key[0]);
    }
    
    public static int getTotal() {
        return UnitStats.stats[0];
    }
    
    public static short getPower(final int n) {
        return (short)getStat(1, n);
    }
    
    public static short getDefense(final int n) {
        return (short)getStat(2, n);
    }
    
    public static short getSpeed(final int n) {
        return (short)getStat(3, n);
    }
    
    public static short getRange(final int n) {
        return (short)getStat(4, n);
    }
    
    public static boolean isSpecial(final int n) {
        return n == 59;
    }
    
    public static int getHealth(final int n) {
        return getStat(8, n);
    }
    
    static {
        UnitStats.key = new short[] { -5286 };
    }
}
