package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.OverlayPainter;

/**
 * Bounce — animates obstacle size scaling (periodic grow/shrink).
 * Each entry grows an obstacle's half extents from their initial size up
 * to a maximum and back, pausing at each end for the hold time.
 */
public final class Bounce
{
    private static int[] objectIds;
    private static int[] minX, maxX;
    private static int[] minY, maxY;
    private static int[] step;
    private static int[] holdTime;
    private static int[] timer;

    /**
     * Advance all bounce effects for one game tick.
     */
    public static void step()
    {
        for (int i = 0; i < objectIds.length; i++)
        {
            int objId = objectIds[i];

            // Timer states: above 0 counts down a hold before growing, 0 grows, below -1 counts up
            // a hold at the maximum, and -1 shrinks.
            if (timer[i] > 0)
            {
                timer[i]--;
            }
            else if (timer[i] < -1)
            {
                timer[i]++;
            }
            else if (timer[i] == 0)
            {
                // Expanding phase — grow toward the maximum by this bounce's step
                Obstacle.halfWidth[objId] += OverlayPainter.scaleInt(step[i]);
                Obstacle.halfHeight[objId] += OverlayPainter.scaleInt(step[i]);
                if (Obstacle.halfWidth[objId] > maxX[i]) Obstacle.halfWidth[objId] = maxX[i];
                if (Obstacle.halfHeight[objId] > maxY[i]) Obstacle.halfHeight[objId] = maxY[i];
                // The phase only switches once both extents sit at their limits, so the slower
                // axis decides when growth ends.
                if (Obstacle.halfWidth[objId] == maxX[i] && Obstacle.halfHeight[objId] == maxY[i])
                    timer[i] = -holdTime[i] - 1;
            }
            else if (timer[i] == -1)
            {
                // Contracting phase — shrink toward the minimum
                Obstacle.halfWidth[objId] -= OverlayPainter.scaleInt(step[i]);
                Obstacle.halfHeight[objId] -= OverlayPainter.scaleInt(step[i]);
                if (Obstacle.halfWidth[objId] < minX[i]) Obstacle.halfWidth[objId] = minX[i];
                if (Obstacle.halfHeight[objId] < minY[i]) Obstacle.halfHeight[objId] = minY[i];
                if (Obstacle.halfWidth[objId] == minX[i] && Obstacle.halfHeight[objId] == minY[i])
                    timer[i] = holdTime[i];
            }
        }
    }

    /**
     * Init bounce arrays.
     */
    public static void init(int count)
    {
        objectIds = new int[count];
        minX = new int[count];
        maxX = new int[count];
        minY = new int[count];
        maxY = new int[count];
        step = new int[count];
        holdTime = new int[count];
        timer = new int[count];
    }

    /**
     * Define a bounce effect on an obstacle.
     */
    public static void set(int bounceId, int objectId, int xMax, int yMax,
                             int callback, int hold, int timerValue)
    {
        // This replaces the type flag that init derived, so drawLayer and collide see the obstacle
        // as type 2 from now on.
        Obstacle.flags[objectId] = 2; // bounce flag
        objectIds[bounceId] = objectId;
        // The minimum is the obstacle's size at the time set is called, so set must run before
        // anything resizes it.
        minX[bounceId] = Obstacle.halfWidth[objectId];
        maxX[bounceId] = xMax;
        minY[bounceId] = Obstacle.halfHeight[objectId];
        maxY[bounceId] = yMax;
        step[bounceId] = callback;
        holdTime[bounceId] = hold;
        timer[bounceId] = timerValue;
    }

    /**
     * After clear, step would fail until init runs again.
     */
    public static void clear()
    {
        objectIds = null;
        minX = null;
        maxX = null;
        minY = null;
        maxY = null;
        step = null;
        holdTime = null;
        timer = null;
    }
}
