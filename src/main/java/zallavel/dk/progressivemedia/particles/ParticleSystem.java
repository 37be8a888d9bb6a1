package zallavel.dk.progressivemedia.particles;

/**
 * The particle system's level-start reset.
 */
public final class ParticleSystem {

    /**
     * Drops every live particle of the pool, so none carries over into the level being entered.
     */
    public static void update() {
        ParticlePool.init();
    }
}
