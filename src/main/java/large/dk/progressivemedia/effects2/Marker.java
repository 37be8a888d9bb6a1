package large.dk.progressivemedia.effects2;

import large.engine.Sprite;

/**
 * Marker — draws sprite 31 at the positions of a list of sprites.
 */
public final class Marker
{
    private static int[] ids;

    /**
     * Draw all marker children.
     */
    public static void draw()
    {
        // init must run first.
        for (int i = 0; i < ids.length; i++)
        {
            int idx = ids[i];
            // Skip the end sprite of link 28 and sprites without flags
            if (idx != Tether.endIndex[28] && EntityState.flags[idx] != 0)
            {
                Sprite.draw(31,
                    large.dk.progressivemedia.scene.Camera.worldToScreenXExact(EntityState.posX[idx], EntityState.posY[idx]),
                    large.dk.progressivemedia.scene.Camera.worldToScreenYExact(EntityState.posX[idx], EntityState.posY[idx]));
            }
        }
    }

    /**
     * Init marker arrays.
     */
    public static void init(int count)
    {
        ids = new int[count];
    }

    /**
     * Set marker data.
     */
    public static void set(int index, int id)
    {
        ids[index] = id;
    }
}
