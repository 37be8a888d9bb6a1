package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.scene.Camera;

/**
 * Flash — sprites whose radius pulses up on contact or on a timer and
 * then shrinks back to its original value.
 */
public final class Flash
{
    private static int[] objectIds;    // sprite index
    private static boolean[] active;  // whether contact can trigger a pulse
    private static boolean[] triggered;// pending trigger from contact
    private static int[] duration;    // pulse interval; the timer runs only when > 0
    private static int[] offset     ; // radius added on a pulse
    private static int[] savedValue;  // radius[] original value
    private static float[] timers;  // countdown to the next timed pulse

    /**
     * Draw all Flash objects; the halo is drawn for sprites with flag bit 4.
     */
    public static void draw()
    {
        GameScreen.drawSpriteSet(objectIds, Config.tileId370Indices, 0);

        int _size  = MathUtil.min(114, 116);

        for (int i = 0; i < objectIds.length; i++)
        {
            int objId = objectIds[i];
            if ((EntityState.flags[objId] & 4) > 0)
            {
                int w  = EntityState.posX[objId];
                int h  = EntityState.posY[objId];
                // The halo scale is the on-screen diameter of the original radius divided by
                // _size.
                float v   = (float)Camera.scaleLength(savedValue[i] * 2) / _size;
                Sprite.draw(371,
                    Camera.worldToScreenXExact(w, h),
                    Camera.worldToScreenYExact(w, h),
                    false, 0, 1, v);
            }
        }
    }

    /**
     * Per-tick update: shrink pulsed radii back and fire pending or timed pulses.
     */
    public static void update(float dt)
    {
        // With a duration of 0 the timer stays at 0 and never drops below 0, so only contact can
        // pulse.
        for (int i = 0; i < objectIds.length; i++)
        {
            // Count down the pulse timer
             if (duration[i] > 0) timers[i] -= dt;

            // Interpolate radius back to base value
            if (EntityState.radius[objectIds[i]] > savedValue[i])
            {
                int diff = EntityState.radius[objectIds[i]] - savedValue[i];
                // Each tick removes 1/20 of the excess. Integer division stops the decay once the
                // excess is under 20, so an excess of 19 stays.
                EntityState.radius[objectIds[i]] -= diff / 20;
            }

            // Pulse on contact or when the timer runs out
            if (triggered[i] || (timers[i] < 0))
            {
                // Enlarge the radius, restart the timer and clear the contact
                EntityState.radius[objectIds[i]] = savedValue[i] + offset[i];
                // The interval in dt units is duration × 17. A contact pulse restarts this timer
                // as well.
                timers[i] = duration[i] * 17.0f;
                triggered[i] = false;
            }
        }
    }

    /**
     * Init Flash arrays.
     */
    public static void init(int count)
    {
        objectIds  = new int[count];
        active       = new boolean[count];
        triggered     = new boolean[count];
        duration     = new int[count];
        offset     = new int[count];
        savedValue   = new int[count];
        timers     = new float[count];
    }

    /**
     * Set a single Flash.
     *
     * @param activationEnabled true = contact can trigger this flash
     * @param timer1            pulse interval
     * @param amount            radius added on a pulse
     */
    public static void set(int index, int objIdx, boolean activationEnabled,
                             int timer1, int amount)
    {
        objectIds  [index] = objIdx;
        active       [index] = activationEnabled;
        triggered     [index] = false;
        duration   [index] = timer1;
        offset[index] = amount;
        // The base radius is captured here, so set must run before the sprite's radius is pulsed.
        savedValue[index] = EntityState.radius[objIdx];
        // This ORs in a bit and leaves the sprite's other flags as they are.
        EntityState.flags     [objIdx] |= 0x4000; // mark the sprite
        timers     [index] = timer1 * 17.0f;
    }

    /**
     * Trigger the Flash entries of a sprite on contact.
     *
     * @param objectId The sprite index whose active entries pulse
     */
    public static void trigger(int objectId)
    {
        for (int i = 0; i < objectIds.length; i++)
        {
            if (objectIds[i] == objectId && active[i])
            {
                // EffectTriggers fires once for every matching active entry, so duplicate entries
                // for one sprite fire it several times.
                triggered[i] = true;
                // Contact effect at the sprite's position
                EffectTriggers.triggerLeft(EntityState.posX[objectId], EntityState.posY[objectId]);
            }
        }
    }
}
