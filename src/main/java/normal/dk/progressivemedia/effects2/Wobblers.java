/*
 * Makes obstacle boxes pulse between their loaded size and a target size. register sets the box
 * kind to 2 and records the loaded half extents as the minimum. update runs a per-slot state
 * machine on timer: a positive value counts down a wait, and zero grows both half extents until
 * both reach the maximum. The timer then jumps to -period-1 and counts up to -1, where the box
 * shrinks back to the minimum and the timer restarts at period. clear drops every array, so init
 * must run again before update.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.SceneDraw;

public final class Wobblers {
    private static int[] index;
    private static int[] minX;
    private static int[] maxX;
    private static int[] minY;
    private static int[] maxY;
    private static int[] step;
    private static int[] period;
    private static int[] timer;

    public static void update() {
        for (int i = 0; i < index.length; i++) {
            int g = index[i];
            if (timer[i] > 0) {
                timer[i]--;
            } else if (timer[i] < -1) {
                timer[i]++;
            } else if (timer[i] == 0) {
                // Growth continues until both axes are clamped, so an axis already at its maximum
                // waits for the other.
                Obstacles.halfWidth[g] += SceneDraw.unscale(step[i]);
                Obstacles.halfHeight[g] += SceneDraw.unscale(step[i]);

                if (Obstacles.halfWidth[g] > maxX[i]) {
                    Obstacles.halfWidth[g] = maxX[i];
                }
                if (Obstacles.halfHeight[g] > maxY[i]) {
                    Obstacles.halfHeight[g] = maxY[i];
                }

                if (Obstacles.halfWidth[g] == maxX[i] && Obstacles.halfHeight[g] == maxY[i]) {
                    // Example: period 30 sets timer to -31, which takes 30 calls to reach -1,
                    // holding the full size that long before shrinking starts.
                    timer[i] = -period[i] - 1;
                }
            } else if (timer[i] == -1) {
                Obstacles.halfWidth[g] -= SceneDraw.unscale(step[i]);
                Obstacles.halfHeight[g] -= SceneDraw.unscale(step[i]);

                if (Obstacles.halfWidth[g] < minX[i]) {
                    Obstacles.halfWidth[g] = minX[i];
                }
                if (Obstacles.halfHeight[g] < minY[i]) {
                    Obstacles.halfHeight[g] = minY[i];
                }

                if (Obstacles.halfWidth[g] == minX[i] && Obstacles.halfHeight[g] == minY[i]) {
                    // Likewise, period 30 holds the minimum for 30 calls, until the timer reaches
                    // 0 and growth resumes.
                    timer[i] = period[i];
                }
            }
        }
    }

    public static void init(int s) {
        index = new int[s];
        minX = new int[s];
        maxX = new int[s];
        minY = new int[s];
        maxY = new int[s];
        step = new int[s];
        period = new int[s];
        timer = new int[s];
    }

    /**
     * Call after Obstacles.load, since the box's current half extents become the minimum and
     * targetWidth and targetHeight are compared with them directly. A startTimer of -1 starts by
     * shrinking, and one below -1 starts in the hold at maximum.
     */
    public static void register(int slot, int obstacle, int targetWidth, int targetHeight, int speed, int holdFrames, int startTimer) {
        // Replacing the loaded kind with 2 gives the box the default friction in resolveCollisions
        // and makes it match a drawLayer mask containing bit 2.
        Obstacles.kinds[obstacle] = 2;
        index[slot] = obstacle;
        minX[slot] = Obstacles.halfWidth[obstacle];
        maxX[slot] = targetWidth;
        minY[slot] = Obstacles.halfHeight[obstacle];
        maxY[slot] = targetHeight;
        step[slot] = speed;
        period[slot] = holdFrames;
        timer[slot] = startTimer;
    }

    public static void clear() {
        index = null;
        minX = null;
        maxX = null;
        minY = null;
        maxY = null;
        step = null;
        period = null;
        timer = null;
    }
}
