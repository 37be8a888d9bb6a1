/*
 * Fills three 30-entry arrays, one entry per star. Positions are scaled from LcgRandom.nextShort
 * divided by 65535 into a 480 by 320 area, and each star also gets a phase. release sets all three
 * arrays to null.
 */
package normal.dk.progressivemedia.effects;

import normal.dk.progressivemedia.rflib.util.LcgRandom;

public final class StarField
{
    private static float[] xs;
    private static float[] ys;
    private static float[] phases;

    public static void init()
    {
        xs = new float[30];
        ys = new float[30];
        phases = new float[30];

        for (int i = 0; i < xs.length; ++i)
        {
            xs[i] = LcgRandom.nextShort() / 65535.0F * 480.0F;
            ys[i] = LcgRandom.nextShort() / 65535.0F * 320.0F;
            phases[i] = LcgRandom.nextShort() / 65535.0F;
        }
    }

    public static void release()
    {
        xs = null;
        ys = null;
        phases = null;
    }
}
