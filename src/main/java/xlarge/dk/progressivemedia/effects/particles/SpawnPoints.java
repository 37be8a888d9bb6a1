package xlarge.dk.progressivemedia.effects.particles;

import xlarge.dk.progressivemedia.rflib.core.LcgRandom;

/**
 * Thirty random points spread over a 1280x752 area, each with a random
 * phase in [0, 1].
 */
public final class SpawnPoints {

    /** X position per point. */
    private static float[] xs;
    /** Y position per point. */
    private static float[] ys;
    /** Phase per point. */
    private static float[] phases;

    public static void init() {
        xs = new float[30];
        ys = new float[30];
        phases = new float[30];
        for (int i = 0; i < xs.length; i++) {
            // Each point makes three nextShort calls in x, y, phase order, so changing that order
            // changes every point.
            xs[i] = (LcgRandom.nextShort() / 65535.0f) * 1280.0f;
            ys[i] = (LcgRandom.nextShort() / 65535.0f) * 752.0f;
            phases[i] = LcgRandom.nextShort() / 65535.0f;
        }
    }

    /**
     * The arrays stay null until init runs again.
     */
    public static void clear() {
        xs = null;
        ys = null;
        phases = null;
    }
}
