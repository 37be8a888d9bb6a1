/*
 * Resets the shared particle emitter clock to zero when a level starts.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.dk.progressivemedia.ai.steering.Emitter;

/**
 * Level-start reset of the level's particle emitters.
 */
public final class ParticleSystem {

    /**
     * Restarts the emitters' clock, so each emitter's delay counts from the start of the level
     * rather than from the first level played.
     */
    public static void resetClock() {
        Emitter.clock = 0.0f;
    }
}
