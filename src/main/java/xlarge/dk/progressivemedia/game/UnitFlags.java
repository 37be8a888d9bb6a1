/*
 * Keeps per-unit progress as bit flags, one byte in unitFlags for each of 200 units: 1 active, 2
 * selectable, 4 hidden, 8 locked, 16 done. Bits are only ever set. They clear only when reset
 * allocates fresh arrays, and reset must run before any flag call because the arrays start null.
 * selectedUnit overrides the locale index reported by getSelected.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.rflib.core.LocaleSelector;

public final class UnitFlags
{
    public static byte[] slotFlags;
    public static byte[] unitFlags;
    public static int cursor = 0;
    public static int lastIndex = 0;
    public static int total = 0;
    public static boolean changed;
    public static int turnCount;
    public static boolean ready = false;
    public static boolean locked = false;
    public static int selectedUnit = -1;
    
    public static void reset() {
        UnitFlags.slotFlags = new byte[40];
        UnitFlags.unitFlags = new byte[200];
        UnitFlags.cursor = 0;
        UnitFlags.total = 0;
        // After reset, unit 0 already has bit 8 set, and ready is true.
        setFlag(0, 8);
        UnitFlags.changed = false;
        UnitFlags.locked = false;
        UnitFlags.turnCount = 0;
        UnitFlags.ready = true;
        UnitFlags.selectedUnit = -1;
    }
    
    public static void select(final int selectedUnit) {
        UnitFlags.selectedUnit = selectedUnit;
        LocaleSelector.setLocale(selectedUnit);
    }
    
    private static boolean hasFlag(final int n, final int n2) {
        // A negative index reads as no flag, and setFlag ignores it. An index of 200 or more
        // throws ArrayIndexOutOfBoundsException.
        return n >= 0 && (UnitFlags.unitFlags[n] & n2) != 0x0;
    }
    
    public static int getSelected() {
        // A negative selectedUnit, as after reset, falls back to LocaleSelector's current index.
        return (UnitFlags.selectedUnit < 0) ? LocaleSelector.getLocaleIndex() : UnitFlags.selectedUnit;
    }
    
    private static void setFlag(final int n, final int n2) {
        if (n >= 0) {
            final byte[] unitFlags = UnitFlags.unitFlags;
            final int n3 = n;
            // The OR keeps the unit's existing bits, so flags only accumulate.
            unitFlags[n3] |= (byte)n2;
        }
    }
    
    public static boolean isActive(final int n) {
        return hasFlag(n, 1);
    }
    
    public static void lockAll() {
        for (int i = 0; i < 200; ++i) {
            setFlag(i, 8);
        }
    }
    
    public static void activate(final int n) {
        setFlag(n, 1);
    }
    
    public static int countActive() {
        int n = 0;
        // countActive scans all 200 units on every call.
        for (int i = 0; i < 200; ++i) {
            if (hasFlag(i, 1)) {
                ++n;
            }
        }
        return n;
    }
    
    public static boolean isSelectable(final int n) {
        return hasFlag(n, 2);
    }
    
    public static void markSelectable(final int n) {
        setFlag(n, 2);
    }
    
    public static boolean isHidden(final int n) {
        return hasFlag(n, 4);
    }
    
    public static void markHidden(final int n) {
        setFlag(n, 4);
    }
    
    public static boolean isLocked(final int n) {
        return hasFlag(n, 8);
    }
    
    public static void lock(final int n) {
        setFlag(n, 8);
    }
    
    public static boolean isDone(final int n) {
        return hasFlag(n, 16);
    }
    
    public static void markDone(final int n) {
        setFlag(n, 16);
    }
}
