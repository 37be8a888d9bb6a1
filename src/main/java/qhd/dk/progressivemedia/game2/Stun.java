/*
 * Pulses the radius of attached bodies. attach saves a body's radius as its base and flags it.
 * tick shrinks any excess back toward the base and restores base plus strength whenever a slot's
 * timer runs out or triggerRelease has marked it. drawStuns draws a sprite over flagged bodies,
 * and allocate must run first because every method walks the target array.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.game.MathUtil;
import qhd.game.Renderer;

public final class Stun
{
    /******************************************************
     * Private Members
     ******************************************************/
    private static float[] timers;
    private static int[] targets;
    private static boolean[] repeatable;
    private static boolean[] stunned;
    private static int[] durations;
    private static int[] strengths;
    private static int[] savedValues;

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void drawStuns()
    {
        int i;
        int entryIdx;
        int interval;
        float angle;

        GameScreen.drawSprites(targets, LevelLoader.fixedIds370, 0.0f);

        interval = MathUtil.min(114, 116);
        i = 0;
        while (i < targets.length)
        {
            entryIdx = targets[i];

            if ((BodyState.flags[entryIdx] & 4) > 0)
            {
                int posX = BodyState.posX[entryIdx];
                int posY = BodyState.posY[entryIdx];
                // The sprite's last argument is the screen size of the base diameter divided by
                // interval, which evaluates to 114.
                angle = (float)Camera.toScreenScale(savedValues[i] * 2) / (float)interval;
                Renderer.drawSprite(371, Camera.worldToScreenXf(posX, posY),
					Camera.worldToScreenYf(posX, posY),
					false, 0.0f, 1.0f, angle);
            }

            i++;
        }
    }

    public static void tick(float frameDelta)
    {
        int i;

        i = 0;
        while (i < targets.length)
        {
            // A zero duration never counts down and restarts at 0, so such a slot pulses only
            // through triggerRelease.
            if (durations[i] > 0)
            {
                timers[i] -= frameDelta;
            }

            if (BodyState.radius[targets[i]] > savedValues[i])
            {
                // Each tick removes a twentieth of the excess by integer division; for example, an
                // excess of 1966080 shrinks by 98304, and an excess below 20 raw units stops
                // shrinking.
                BodyState.radius[targets[i]] -= (BodyState.radius[targets[i]]
									   - savedValues[i]) / 20;
            }

            if (stunned[i] || timers[i] < 0)
            {
                BodyState.radius[targets[i]] = savedValues[i] + strengths[i];
                // The timer restarts at duration times 17, so duration 10 allows 170 units of
                // frameDelta before the next pulse.
                timers[i] = durations[i] * 17.0f;
                stunned[i] = false;
            }

            i++;
        }
    }

    public static void allocate(int count)
    {
        targets = new int[count];
        repeatable = new boolean[count];
        stunned = new boolean[count];
        durations = new int[count];
        strengths = new int[count];
        savedValues = new int[count];
        timers = new float[count];
    }

    public static void attach(int slot, int target, boolean isRepeatable, int duration, int strength)
    {
        targets[slot] = target;
        repeatable[slot] = isRepeatable;
        stunned[slot] = false;
        durations[slot] = duration;
        strengths[slot] = strength;
        // The base is the radius at attach time, so attach must run before any pulse enlarges it.
        savedValues[slot] = BodyState.radius[target];
        BodyState.flags[target] |= 0x4000;
        timers[slot] = duration * 17.0f;
    }

    public static void triggerRelease(int target)
    {
        int i;

        i = 0;

        while (i < targets.length)
        {
            // Only repeatable slots react, and each matching slot plays the sound, so a body with
            // two such slots plays it twice.
            if (targets[i] == target && repeatable[i])
            {
                stunned[i] = true;
                SoundEffects.playNear(BodyState.posX[target],
					BodyState.posY[target]);
            }
            i++;
        }
    }
}
