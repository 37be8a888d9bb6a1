/*
 * Drives a looping open-and-close animation of obstacle box sizes. allocate sizes the per-slot
 * parallel arrays, start binds a slot to an Obstacles entry, and tick advances every slot once per
 * call by writing straight into Obstacles.halfWidths and halfHeights. Each slot's timer selects
 * its phase: a positive value counts down a wait, 0 grows the box toward its maximum, a value
 * below -1 counts up through a hold, and -1 shrinks the box back to its minimum. allocate must run
 * before start or tick, and clear leaves the arrays null, so tick would then throw.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.GameMath;

public final class Animator
{
    /******************************************************
     * Private Members
     ******************************************************/
    private static int[] indices;
    private static int[] minFirst, maxFirst, minSecond, maxSecond;
    private static int[] step;
    private static int[] holdTime;
    /**
     * Phase selector per slot. A wait or hold of n spends n ticks counting before the next phase
     * acts; for example, hold 3 sets -4, which reaches -1 after three ticks.
     */
    private static int[] timers;

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void clear()
    {
        indices = null;
        minFirst = null;
        maxFirst = null;
        minSecond = null;
        maxSecond = null;
        step = null;
        holdTime = null;
        timers = null;
    }

    public static void tick()
    {
        int i;

        i = 0;
        while (i < indices.length)
        {
            int index;

            index = indices[i];

            if (timers[i] > 0)
            {
                timers[i]--;
            }
            else if (timers[i] < -1)
            {
                timers[i]++;
            }
            else if (timers[i] == 0)
            {
                /* Opening phase (timers[i]==0): expand dimension up to 'maxX/Y' by 'step' each tick. */
                Obstacles.halfWidths[index] += GameMath.scaleByTime(step[i]);
                Obstacles.halfHeights[index] += GameMath.scaleByTime(step[i]);

                // Both axes grow by the same step, so the axis with the smaller range is clamped
                // at its maximum while the other keeps growing. The phase ends only when both sit
                // exactly on their limits.
                if (Obstacles.halfWidths[index] > maxFirst[i])
                {
                    Obstacles.halfWidths[index] = maxFirst[i];
                }

                if (Obstacles.halfHeights[index] > maxSecond[i])
                {
                    Obstacles.halfHeights[index] = maxSecond[i];
                }

                /* Set timers to negative hold duration to enter hold phase */
                if (Obstacles.halfWidths[index] == maxFirst[i]
					&& Obstacles.halfHeights[index] == maxSecond[i])
                {
                    timers[i] = -holdTime[i] - 1;
                }
            }
            else if (timers[i] == -1)
            {
                /* Closing phase (timers[i]==-1): contract dimension back to 'minX/Y' by 'step' each tick. */
                Obstacles.halfWidths[index] -= GameMath.scaleByTime(step[i]);
                Obstacles.halfHeights[index] -= GameMath.scaleByTime(step[i]);

                if (Obstacles.halfWidths[index] < minFirst[i])
                {
                    Obstacles.halfWidths[index] = minFirst[i];
                }

                if (Obstacles.halfHeights[index] < minSecond[i])
                {
                    Obstacles.halfHeights[index] = minSecond[i];
                }

                /* Set positive hold time to wait before opening again */
                if (Obstacles.halfWidths[index] == minFirst[i]
					&& Obstacles.halfHeights[index] == minSecond[i])
                {
                    timers[i] = holdTime[i];
                }
            }

            i++;
        }
    }

    public static void allocate(int count)
    {
        indices = new int[count];
        minFirst = new int[count];
        maxFirst = new int[count];
        minSecond = new int[count];
        maxSecond = new int[count];
        step = new int[count];
        holdTime = new int[count];
        timers = new int[count];
    }

    public static void start(int slot, int index, int toX, int toY, int speed, int hold, int timer)
    {
        Obstacles.kinds[index] = Obstacles.TYPE_ANIMATED;
        indices[slot] = index;
        // The box's current half-extents become the closing limits, so start must run after
        // Obstacles.load has set them. toX and toY are compared with those same fixed-point
        // values.
        minFirst[slot] = Obstacles.halfWidths[index];
        maxFirst[slot] = toX;
        minSecond[slot] = Obstacles.halfHeights[index];
        maxSecond[slot] = toY;
        step[slot] = speed;
        holdTime[slot] = hold;
        // A positive timer delays the first opening, 0 opens on the next tick, and -1 starts by
        // closing.
        timers[slot] = timer;
    }
}
