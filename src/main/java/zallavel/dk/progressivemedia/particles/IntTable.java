package zallavel.dk.progressivemedia.particles;

/**
 * Nothing in this class allocates values, so it stays null until assigned.
 */
public final class IntTable {
    /** Integer values array. */
    public static int[] values;
}
