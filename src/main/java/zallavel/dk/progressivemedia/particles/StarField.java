/*
 * Holds 30 stars whose positions are random values scaled by 854 and 480, each with a random
 * depth. initStars allocates and fills the arrays, and after clearStars drops them, initStars must
 * run again before the stars are used.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.render.RandomUtil;

public final class StarField {
    private static float[] xs;
    private static float[] ys;
    private static float[] depths;

    public static void initStars() {
        xs = new float[30];
        ys = new float[30];
        depths = new float[30];

        for (int i = 0; i < xs.length; i++) {
            xs[i] = RandomUtil.randomFloat() * 854.0f;
            ys[i] = RandomUtil.randomFloat() * 480.0f;
            depths[i] = RandomUtil.randomFloat();
        }
    }

    public static void clearStars() {
        xs = null;
        ys = null;
        depths = null;
    }
}
