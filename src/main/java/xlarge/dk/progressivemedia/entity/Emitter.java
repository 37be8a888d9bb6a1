/*
 * Spawns particles into PhysicsWorld slots from emitters held in parallel static arrays, one entry
 * per emitter. Each emitter cycles through the slots from counts[idx] up to maxIndex[idx] - 1. It
 * respawns a slot only after that slot's particle has shrunk below 65536.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.core.TrigTable;

public final class Emitter {

    public static int[] startX;
    public static int[] startY;
    public static int[] counts;
    public static int[] currentIndex;
    public static int[] maxIndex;
    public static int[] speedScale;
    public static float[] timers;
    public static int[] startSize;
    public static int[] baseAngle;
    public static int[] angleRange;
    public static int[] offsetMin;
    public static int[] offsetRange;
    public static float[] startTimes;
    public static float elapsedTime;

    /**
     * Advances all emitters and spawns projectile particles.
     */
    public static void update(float dt) {
        elapsedTime += dt;

        for (int idx = 0; idx < counts.length; idx++) {
            // A timer of -1 marks an emitter that has not started. Its start time is offset by the
            // current clock, and nothing spawns on that frame.
            if (timers[idx] == -1.0F) {
                startTimes[idx] += elapsedTime;
                timers[idx] = 0.0F;
                continue;
            }
            if (elapsedTime <= startTimes[idx]) {
                continue;
            }
            timers[idx] -= dt;
            // Keeps a running timer from landing on the -1 sentinel and being taken for an
            // unstarted emitter.
            if (timers[idx] == -1.0F) timers[idx] = -2.0F;
            if (timers[idx] < 0.0F) {
                int slot = currentIndex[idx];
                // Shrinks by a quarter each frame, e.g. 100000 becomes 75000, then 56250, which
                // triggers the respawn.
                PhysicsWorld.radius[slot] -= PhysicsWorld.radius[slot] / 4;
                if (PhysicsWorld.radius[slot] < 65536) {
                    // The next spawn waits speedScale * 17, e.g. 51 for a scale of 3.
                    timers[idx] = speedScale[idx] * 17.0F;
                    PhysicsWorld.active[slot] = true;
                    PhysicsWorld.flags[slot] |= 4;
                    PhysicsWorld.radius[slot] = startSize[idx];
                    PhysicsWorld.posX[slot] = startX[idx];
                    PhysicsWorld.posY[slot] = startY[idx];
                    // offsetRange and angleRange must be non-zero, because % by zero throws.
                    int offsetValue = offsetMin[idx]
                            + LcgRandom.nextShort() % offsetRange[idx];
                    int angle = (baseAngle[idx]
                            + LcgRandom.nextShort() % angleRange[idx]) % 360;
                    // Setting the previous position back along the angle leaves a displacement of
                    // (sin >> 6) * offsetValue from prev to pos.
                    PhysicsWorld.prevX[slot] = startX[idx]
                            - (TrigTable.getSin(angle) >> 6) * offsetValue;
                    PhysicsWorld.prevY[slot] = startY[idx]
                            - offsetValue * (TrigTable.getCos(angle) >> 6);
                    currentIndex[idx]++;
                    if (currentIndex[idx] >= maxIndex[idx]) {
                        currentIndex[idx] = counts[idx];
                    }
                }
            }
        }
    }
}
