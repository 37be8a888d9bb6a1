package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.util.LanguageDetector;

/** Per-entity bit-flag store for 200 entities, one byte of flag bits each. */
public final class EntityFlags {

    public static boolean initialized = false;
    public static byte[]  flags;
    public static byte[]  slotFlags;
    public static int count = 0;
    public static int  selected = 0;
    public static boolean ready = false;
    public static int  reserved = 0;
    public static int  lastIndex = 0;
    public static boolean locked = false;
    /** Index passed to {@link #setCurrent}, or -1 when none was set. */
    public static int  current = -1;

    public static void reset() {
        // 200 flag bytes and 40 slot bytes, all zero; every accessor needs reset to have run
        // first.
        flags = new byte[200];
        slotFlags = new byte[40];
        count = 0;
        selected = 0;
        lastIndex = 0;
        // Must come after the allocation above, since setBit writes into flags.
        setDone(0);    // entity 0 is always done.
        ready     = false;
        locked    = false;
        initialized = true;
        current  = -1;
    }

    private static void setBit(int idx, int mask) {
        // Negative indices are ignored; an index of 200 or above throws.
        if (idx < 0) return;
        flags[idx] |= mask;
    }

    private static boolean hasBit(int idx, int mask) {
        // Negative indices read as not set.
        return idx >= 0 && (flags[idx] & mask) != 0;
    }



    /**
     * Bits: 1 visible, 2 enabled, 4 solid, 8 done, 16 locked.
     */
    public static boolean isVisible(int i)   { return hasBit(i, 1); }
    public static void    setVisible(int i)  { setBit(i, 1); }

    public static boolean isEnabled(int i)   { return hasBit(i, 2); }
    public static void    setEnabled(int i)  { setBit(i, 2); }

    public static boolean isSolid(int i)     { return hasBit(i, 4); }
    public static void    setSolid(int i)    { setBit(i, 4); }

    public static boolean isDone(int i)      { return hasBit(i, 8); }
    public static void    setDone(int i)     { setBit(i, 8); }

    public static boolean isLocked(int i)    { return hasBit(i, 16); }
    public static void    setLocked(int i)   { setBit(i, 16); }

    /** Store the index and pass it on to {@link LanguageDetector}. */
    public static void setCurrent(int entityId)
    {
        current = entityId;
        LanguageDetector.setLanguage(entityId);
    }

    /** The stored index, or the one {@link LanguageDetector} reports when none is stored. */
    public static int getCurrent()
    {
        int id = current;
        // Any negative stored value, not only -1, falls back to LanguageDetector.
        return id < 0 ? LanguageDetector.detect() : id;
    }

    /** Number of entities currently flagged as visible. */
    public static int countVisible() {
        int visible = 0;
        for (int i = 0; i < 200; i++) if ((flags[i] & 1) != 0) visible++;
        return visible;
    }

    /** Mark every entity as done (used after the unlock purchase). */
    public static void markAllDone() {
        for (int i = 0; i < 200; i++) setBit(i, 8);
    }
}
