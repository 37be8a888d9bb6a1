/*
 * Each update picks the registered body nearest to body 0 that lies within that body's own
 * detection range. It turns the direction to that body into a scaled 16.16 vector, a Spinner
 * direction index and four Bodies.power entries. Bodies are registered through allocate and then
 * addTarget, and update and draw do nothing until indexRef exists. When a target is first
 * acquired, the level scroll position is saved, and setTargetPosition may replace it. Once no body
 * is in range, that saved position is passed to LevelLoader.updateCameraOffset.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.api.MathUtil;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;

public final class HomingTracker {

    /**
     * Holds the PhysicsWorld body index for each slot.
     */
    private static int[] indexRef;
    /**
     * The range in 16.16 units, including the body's radius; only draw reads it.
     */
    private static int[] radii;
    /**
     * The squared range in whole units, used for detection.
     */
    private static int[] radiiSquared;

    /**
     * The tracked body, or -1 when there is none. It persists between updates and is overwritten
     * whenever some registered body is in range.
     */
    private static int targetIndex = -1;
    private static int dirX = -1;
    private static int dirY = -1;
    private static int lastX = -1;
    private static int lastY = -1;
    private static float elapsed;

    public static int getDirY() {
        return dirY;
    }

    public static void update(float dt) {
        if (indexRef == null || indexRef.length <= 0) {
            return;
        }
        elapsed += dt;
        // Distances use whole units, so sub-unit offsets are ignored; for example, dx 3 and dy 4
        // give distSq 25.
        int playerX = PhysicsWorld.posX[0] >> 16;
        int playerY = PhysicsWorld.posY[0] >> 16;
        int best = Integer.MAX_VALUE;
        boolean hadTarget = targetIndex != -1;
        for (int i = 0; i < indexRef.length; i++) {
            int idx = indexRef[i];
            int dx = (PhysicsWorld.posX[idx] >> 16) - playerX;
            int dy = (PhysicsWorld.posY[idx] >> 16) - playerY;
            int distSq = dx * dx + dy * dy;
            // The strict less-than keeps the earlier slot when two bodies are equally close.
            if (distSq <= radiiSquared[i] && distSq < best) {
                best = distSq;
                targetIndex = idx;
            }
        }
        if (best != Integer.MAX_VALUE) {
            int dx = (PhysicsWorld.posX[targetIndex] >> 16) - playerX;
            int dy = (PhysicsWorld.posY[targetIndex] >> 16) - playerY;
            // The unit vector is scaled by 0.61. For dx 3 and dy 4, inv is 0.2, so nx is 0.366 and
            // ny is 0.488, which truncate to dirX 23986 and dirY 31981.
            float inv = 1.0F / MathUtil.sqrtFloat(dx * dx + dy * dy);
            float nx = dx * inv * 0.61F;
            float ny = dy * inv * 0.61F;
            if (!hadTarget) {
                lastX = LevelLoader.scrollX;
                lastY = LevelLoader.scrollY;
            }
            // direction stored as 16.16 fixed point
            dirX = (int) (nx * 65536.0F);
            dirY = (int) (ny * 65536.0F);
            // The dominant axis picks the index: in the example above, |ny| is larger and ny is
            // positive, so dirIndex is 0.
            if (Math.abs(nx) > Math.abs(ny)) {
                Spinner.dirIndex = nx < 0.0F ? 3 : 2;
            } else {
                Spinner.dirIndex = ny < 0.0F ? 1 : 0;
            }
            Spinner.turn = Spinner.dirOrder[Spinner.dirIndex];
            if (Bodies.power != null && Bodies.power.length >= 16) {
                for (int i = 0; i < 4; i++) {
                    // The multiplication happens before the integer division, so a cost of 3 gives
                    // 75000 / 10 = 7500.
                    Bodies.power[i + 12] = Spinner.cellCosts[Spinner.dirIndex][i] * 25000 / 10;
                }
            }
        }
        // When no body is in range but one was tracked, tracking ends and the saved scroll
        // position is handed back.
        if (best == Integer.MAX_VALUE && targetIndex != -1) {
            targetIndex = -1;
            LevelLoader.updateCameraOffset(lastX, lastY);
        }
    }

    public static void allocate(int count) {
        indexRef = new int[count];
        radii = new int[count];
        radiiSquared = new int[count];
        targetIndex = -1;
    }

    public static void addTarget(int slot, int index, int radius) {
        indexRef[slot] = index;
        // The drawing range keeps 16.16 units: range 10 on a body of radius 5 units gives (10 <<
        // 16) + 327680 = 983040. The detection range squares the whole-unit sum, 15 * 15 = 225.
        radii[slot] = (radius << 16) + PhysicsWorld.radius[index];
        int combined = (PhysicsWorld.radius[index] >> 16) + radius;
        radiiSquared[slot] = combined * combined;
    }

    /**
     * Replaces the saved position that is restored when the target is lost. When nothing is
     * tracked, it is ignored and the method returns false.
     */
    public static boolean setTargetPosition(int x, int y) {
        if (targetIndex == -1) {
            return false;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    public static int getDirX() {
        return dirX;
    }

    public static void draw() {
        if (indexRef == null || indexRef.length <= 0) {
            return;
        }
        for (int i = 0; i < indexRef.length; i++) {
            int idx = indexRef[i];
            float x = Camera.toScreenXf(PhysicsWorld.posX[idx], PhysicsWorld.posY[idx]);
            float y = Camera.toScreenYf(PhysicsWorld.posX[idx], PhysicsWorld.posY[idx]);
            float scale = Camera.scaleToScreen(radii[i] * 2) / 100.0F;
            ParticleEmitter.emitTransformed(7, elapsed, x, y, Camera.getRotation(), scale, Camera.scale);
        }
    }

    public static boolean hasTarget() {
        return targetIndex != -1;
    }
}
