/*
 * Each update, finds the closest registered target body whose detection circle contains the player
 * (body 0), and steers toward it. allocate sizes the slot arrays and setTarget fills them. update
 * then writes a steering vector of length 0.61, in 16.16 fixed point, to dirX/dirY, picks one of
 * four Car.direction values and rewrites speedCap entries 12 to 15. The player's facing is stored
 * when tracking starts, and it is handed back to LevelLoader once nothing is in range; retarget
 * replaces the stored facing.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.MathUtil;

public final class HomingTracker {
    private static int[] targetIndices;
    private static int[] targetRadiusSq;
    private static int[] targetOffsets;
    /**
     * Body index of the tracked target, or -1 when none; hasTarget and retarget test it.
     */
    private static int nearestIndex = -1;
    private static int dirX = -1;
    private static int dirY = -1;
    /**
     * Facing delta captured on acquisition and restored through LevelLoader.setFacingFromDelta on
     * loss.
     */
    private static int savedX = -1;
    private static int savedY = -1;
    private static float elapsed = 0.0f;

    public static int getDirY() {
        return dirY;
    }

    public static void update(float delta) {
        if (targetIndices == null || targetIndices.length <= 0) {
            return;
        }
        elapsed += delta;
        // Positions are 16.16 fixed point, so shifting by 16 compares whole units.
        int playerX = (int) (BodyState.posX[0] >> 0x10);
        int playerY = (int) (BodyState.posY[0] >> 0x10);
        int bestDistSq = Integer.MAX_VALUE;
        boolean hadTarget = nearestIndex != -1;
        for(int i=0;i<targetIndices.length;i++){
            int bodyIndex = targetIndices[i];
            int dx = ((int) (BodyState.posX[bodyIndex] >> 0x10)) - playerX;
            int dy = ((int) (BodyState.posY[bodyIndex] >> 0x10)) - playerY;
            int distSq = (dx * dx) + (dy * dy);
            // A body qualifies only inside its own squared range from setTarget; on equal
            // distances the earlier slot wins.
            if (distSq <= targetRadiusSq[i] && distSq < bestDistSq) {
                nearestIndex = bodyIndex;
                bestDistSq = distSq;
            }
        }

        if (bestDistSq != Integer.MAX_VALUE) {
            int dx = ((int) (BodyState.posX[nearestIndex] >> 0x10)) - playerX;
            int dy = ((int) (BodyState.posY[nearestIndex] >> 0x10)) - playerY;
            // Example: dx 3 and dy -4 give length 5, so steer is (0.366, -0.488) and dirX/dirY are
            // 23986/-31981; since |steerY| is larger and negative, the direction is 1.
            float invLength = 1f / MathUtil.sqrt(dx * dx + dy * dy);
            float steerX = (dx * invLength) * 0.61F;
            float steerY = (dy * invLength) * 0.61F;
            // This is saved when a target is first acquired, and restored when the target is
            // lost.
            if (!hadTarget) {
                savedX = LevelLoader.facingDeltaX;
                savedY = LevelLoader.facingDeltaY;
            }
            dirX = (int) (steerX * 65536f);
            dirY = (int) (steerY * 65536f);
            if (Math.abs(steerX) > Math.abs(steerY)) {
                if (steerX < 0f) {
                    Car.direction = 3;
                } else {
                    Car.direction = 2;
                }
            } else if (steerY < 0f) {
                Car.direction = 1;
            } else {
                Car.direction = 0;
            }

            Car.leadBody = Car.leadBodyOf[Car.direction];
            // The length check keeps writes to entries 12 to 15 in bounds; each gets its sideTable
            // value times 2500.
            if (ObjectPhysics.speedCap != null && ObjectPhysics.speedCap.length >= 16) {
                for(int i=0;i<4;i++) {
                    ObjectPhysics.speedCap[i + 12] = (Car.sideTable[Car.direction][i] * 25000) / 10;
                }
            }
        }

        // True only on the first update with nothing in range, so the facing is restored once.
        if (bestDistSq == Integer.MAX_VALUE && nearestIndex != -1) {
            nearestIndex = -1;
            LevelLoader.setFacingFromDelta(savedX, savedY);
        }
    }

    public static void allocate(int size) {
        targetIndices = new int[size];
        targetRadiusSq = new int[size];
        targetOffsets = new int[size];
        nearestIndex = -1;
    }

    public static void setTarget(int slot, int bodyIndex, int offset) {
        targetIndices[slot] = bodyIndex;
        // Stores offset plus body radius in fixed point, which draw doubles into a diameter.
        // Example: offset 10 and radius 5 units give 15 units here and a squared range of 225.
        targetOffsets[slot] = (offset << 0x10) + BodyState.radius[bodyIndex];
        int radius = (int) (BodyState.radius[bodyIndex] >> 0x10);
        targetRadiusSq[slot] = ((offset + radius) * (offset + radius));
    }

    /**
     * While a target is tracked, this replaces the facing to be restored later; otherwise it
     * stores nothing and returns false.
     */
    public static boolean retarget(int x, int y) {
        if (nearestIndex == -1) {
            return false;
        }
        savedX = x;
        savedY = y;
        return true;
    }

    public static int getDirX() {
        return dirX;
    }

    public static void draw() {
        if (targetIndices == null || targetIndices.length <= 0) {
            return;
        }

        for(int i=0;i<targetIndices.length;i++){
            int bodyIndex = targetIndices[i];
            float screenX = Camera.worldToScreenXFloat(BodyState.posX[bodyIndex], BodyState.posY[bodyIndex]);
            float screenY = Camera.worldToScreenYFloat(BodyState.posX[bodyIndex], BodyState.posY[bodyIndex]);
            float size = Camera.scaleToPixels(targetOffsets[i] * 2) / 100.0f;
            // elapsed, advanced in update, serves as the effect's animation time.
            ParticleEmitter.drawEmitterScaled(7, elapsed, screenX, screenY, Camera.getZoomVelocity(), size, Camera.scale);
        }
    }

    public static boolean hasTarget() {
        return nearestIndex != -1;
    }
}
