package xlarge.dk.progressivemedia.effects.particles;

/**
 * Shared integer table, assigned outside this class.
 */
public final class IntTable {

    /**
     * Public and mutable; null until other code assigns it.
     */
    public static int[] table;
}
