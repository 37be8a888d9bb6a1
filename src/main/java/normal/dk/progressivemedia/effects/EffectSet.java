/*
 * Gives level setup one call that zeroes the static clock DebrisSpawner keeps, which otherwise
 * carries over between levels.
 */
package normal.dk.progressivemedia.effects;

import normal.dk.progressivemedia.effects2.DebrisSpawner;

/**
 * Level-start reset of the debris spawners.
 */
public final class EffectSet
{
    /**
     * Restarts the spawners' clock, so each spawner's start time counts from the start of the
     * level rather than from the first level played.
     */
    public static void init()
    {
        DebrisSpawner.clock = 0.0F;
    }
}
