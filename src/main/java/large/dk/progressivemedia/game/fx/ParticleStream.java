/*
 * Gives level setup one call that zeroes the static elapsed time Spawner keeps, which otherwise
 * carries over between levels.
 */
package large.dk.progressivemedia.game.fx;

import large.dk.progressivemedia.effects2.Spawner;

/**
 * Level-start reset of the spawners' particle stream.
 */
public final class ParticleStream {

    /**
     * Restarts the spawners' clock, so each spawner's delay counts from the start of the level
     * rather than from the first level played.
     */
    public static void init() {
        Spawner.elapsed = 0.0F;
    }
}
