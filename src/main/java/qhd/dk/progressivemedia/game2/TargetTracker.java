/*
 * Locks onto the nearest registered target body within that target's reach of the player (body 0)
 * and turns the direction to it into a 16.16 vector of length 0.61, a Kart facing, a foot body and
 * speed entries in Bodies.bodyType. setTarget entries must be filled after allocate and before
 * update reads them. While no target is in reach after a lock, update drops the lock and restores
 * the saved gravity through LevelLoader.setGravity. retarget changes that restore point while a
 * lock is held, and render draws a particle preset at every target.
 */
package qhd.dk.progressivemedia.game2;

public final class TargetTracker {
    private static int[] targetIndices;
    private static int[] targetRadiusSq;
    private static int[] targetOffsets;
    private static float elapsed;
    /**
     * Holds the locked body's index in BodyState, not a position in targetIndices, or -1 when no
     * lock is held.
     */
    private static int targetSlot = -1;
    private static int directionX = -1;
    private static int directionY = -1;
    private static int savedGravityX = -1;
    private static int savedGravityY = -1;

    public static int getDirectionY() {
        return directionY;
    }

    public static void update(float dt) {
        if (targetIndices == null || targetIndices.length <= 0) {
            return;
        }
        // elapsed grows only while targets exist and drives the particle animation time in render.
        elapsed += dt;
        // Positions are 16.16 fixed point; distances are compared in whole units.
        int playerX = BodyState.posX[0] >> 16;
        int playerY = BodyState.posY[0] >> 16;
        int bestDistSq = Integer.MAX_VALUE;
        boolean wasLocked = targetSlot != -1;
        for (int k = 0; k < targetIndices.length; ++k) {
            int idx = targetIndices[k];
            int dx = (BodyState.posX[idx] >> 16) - playerX;
            int dy = (BodyState.posY[idx] >> 16) - playerY;
            int distSq = dx * dx + dy * dy;
            // The reach test is inclusive and the nearest wins, ties keeping the earlier entry:
            // with reach 5 (reach squared 25), a target at dx 3, dy 4 has distSq 25 and qualifies.
            if (distSq <= targetRadiusSq[k] && distSq < bestDistSq) {
                targetSlot = idx;
                bestDistSq = distSq;
            }
        }
        if (bestDistSq != Integer.MAX_VALUE) {
            int dx = (BodyState.posX[targetSlot] >> 16) - playerX;
            int dy = (BodyState.posY[targetSlot] >> 16) - playerY;
            // For dx 3, dy 4 the distance is 5, so nx = 0.366 and ny = 0.488 before conversion to
            // fixed point.
            float inv = 1.0F / qhd.game.MathUtil.sqrt(dx * dx + dy * dy);
            float nx = (float) dx * inv * 0.61F;
            float ny = (float) dy * inv * 0.61F;
            // The gravity is saved when the lock is first taken, so release restores it
            // unless retarget has set a new restore point.
            if (!wasLocked) {
                savedGravityX = LevelLoader.gravityX;
                savedGravityY = LevelLoader.gravityY;
            }
            directionX = (int) (nx * 65536.0F);
            directionY = (int) (ny * 65536.0F);
            // Equal magnitudes take the vertical branch; the example above gives direction 0,
            // since ny is larger and positive.
            if (Math.abs(nx) > Math.abs(ny)) {
                if (nx < 0.0F) {
                    Kart.direction = 3;
                } else {
                    Kart.direction = 2;
                }
            } else if (ny < 0.0F) {
                Kart.direction = 1;
            } else {
                Kart.direction = 0;
            }
            Kart.footBody = Kart.footBodies[Kart.direction];
            if (Bodies.bodyType != null && Bodies.bodyType.length >= 16) {
                for (int k = 0; k < 4; ++k) {
                    // Entries 12 to 15 get the speed table row for the new facing times 25000,
                    // then divided by 10: a value of 4 gives 10000.
                    Bodies.bodyType[k + 12] = Kart.speedTable[Kart.direction][k] * 25000 / 10;
                }
            }
        }
        // The lock is dropped only after one was held, so the restore never runs with the initial
        // -1 values unless retarget or a lock set them.
        if (bestDistSq == Integer.MAX_VALUE && targetSlot != -1) {
            targetSlot = -1;
            LevelLoader.setGravity(savedGravityX, savedGravityY);
        }
    }

    public static void allocate(int capacity) {
        targetIndices = new int[capacity];
        targetRadiusSq = new int[capacity];
        targetOffsets = new int[capacity];
        // Saved gravity and direction values are kept from before the reallocation.
        targetSlot = -1;
    }

    public static void setTarget(int slot, int index, int offset) {
        targetIndices[slot] = index;
        // Stores the reach in fixed point (offset in whole units shifted up, plus the 16.16
        // radius); render uses twice it as the drawn diameter.
        targetOffsets[slot] = (offset << 16) + BodyState.radius[index];
        // Reach in whole units: a radius of 3 << 16 with offset 2 gives 5, stored squared as 25.
        int reach = (BodyState.radius[index] >> 16) + offset;
        targetRadiusSq[slot] = reach * reach;
    }

    public static boolean retarget(int x, int y) {
        boolean result;
        // Without a lock nothing changes and false is returned.
        if (targetSlot == -1) {
            result = false;
        } else {
            savedGravityX = x;
            savedGravityY = y;
            result = true;
        }
        return result;
    }

    public static int getDirectionX() {
        return directionX;
    }

    public static void render() {
        if (targetIndices == null || targetIndices.length <= 0) {
            return;
        }
        for (int k = 0; k < targetIndices.length; ++k) {
            int idx = targetIndices[k];
            float screenX = qhd.dk.progressivemedia.camera.Camera.worldToScreenXf(BodyState.posX[idx], BodyState.posY[idx]);
            float screenY = qhd.dk.progressivemedia.camera.Camera.worldToScreenYf(BodyState.posX[idx], BodyState.posY[idx]);
            // The fixed-point diameter goes to screen scale and is divided by 100 to get the
            // preset's draw scale.
            float scale = qhd.dk.progressivemedia.camera.Camera.toScreenScale(targetOffsets[k] * 2) / 100.0F;
            qhd.dk.progressivemedia.effect.ParticleSystem.drawPreset(7, elapsed, screenX, screenY, qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, qhd.dk.progressivemedia.camera.Camera.zoom);
        }
    }

    public static boolean hasTarget() {
        return targetSlot != -1;
    }
}
