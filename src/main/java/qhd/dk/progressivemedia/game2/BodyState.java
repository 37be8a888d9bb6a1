package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.UnitCollision;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.util.SeedRandom;

/**
 * Stores per-body kinematic state and resolves collisions and integration each timestep.
 */
public final class BodyState {
    public static int count;
    public static int[] posX;
    public static int[] posY;
    public static int[] radius;
    public static int[] baseRadius;
    public static int[] prevX;
    public static int[] prevY;
    public static int[] flags;
    public static int[] scale;
    public static byte[] kind;
    public static boolean[] active;
    public static int[] group;
    public static int[] frameId;
    public static float[] spin;
    private static int[] frameIds = new int[]{176, 173, 174, 193, 194, 244};

    /**
     * Resolves body-body overlaps and dispatches collision handling between karts and track units.
     */
    public static void resolveCollisions() {
        // Cleared at the start of every pass. integrate reads grounded on the next step, so it
        // stays true only if something sets it after this point.
        LevelLoader.grounded = false;
        LevelLoader.groundBody = -1;
        // The first nine bodies are checked against every later body that has flag bit 2. Their
        // own active flag is not consulted. Pairs among the nine are included because j starts at
        // i+1.
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < count; j++) {
                if ((flags[j] & 2) <= 0) {
                    continue;
                }
                int dx = posX[i] - posX[j];
                int dy = posY[i] - posY[j];
                int radiusSum = radius[i] + radius[j];
                // Square overlap test on each axis, not a circular distance. Strict comparisons
                // mean bodies exactly radiusSum apart do not count.
                if (dx < radiusSum && dx > -radiusSum && dy < radiusSum && dy > -radiusSum) {
                    // A bit-32 body is only recorded, never pushed. With several overlaps, the
                    // highest j wins.
                    if ((flags[j] & 32) > 0) {
                        GameScreen.selectedUnit = j;
                    } else if (Kart.targetIndex != j) {
                        Bodies.moveBodies(i, j, radius[i] + radius[j], 65535, 3, true);
                    }
                }
            }
        }

        // Remaining pairs run only for active bodies. Bit-32 bodies are skipped entirely, and
        // bit-16 bodies go to UnitCollision instead of being pushed.
        for (int i = 9; i < count; i++) {
            if (!active[i]) {
                continue;
            }
            for (int j = i + 1; j < count; j++) {
                if ((flags[j] & 2) <= 0) {
                    continue;
                }
                int dx = posX[i] - posX[j];
                int dy = posY[i] - posY[j];
                int radiusSum = radius[i] + radius[j];
                if (dx < radiusSum && dx > -radiusSum && dy < radiusSum && dy > -radiusSum) {
                    if ((flags[j] & 32) != 0) {
                        continue;
                    }
                    if ((flags[j] & 16) > 0) {
                        UnitCollision.onCollision(i, j);
                    } else {
                        Bodies.moveBodies(i, j, radius[i] + radius[j], 55000, 3, true);
                    }
                }
            }
        }
    }

    /**
     * Applies global targeting forces, velocity clamping, and physics integration for all bodies.
     *
     * @param deltaTime frame delta time
     */
    public static void integrate(float deltaTime) {
        // Indexes 0..8 are read directly below, so at least nine bodies must be allocated.
        Kart.update(deltaTime);
        // Kart.state is reset when body 0 leaves the bounds given by extentX (x) and extentY (y).
        if (posX[0] < 0 || posX[0] > LevelLoader.extentX || posY[0] > LevelLoader.extentY) {
            Kart.state = 0;
        }
        // While Kart.lastTarget is negative, horizontal moves under 8192 in size are cancelled for
        // the first nine bodies. This zeroes their x velocity for the damping step.
        if (Kart.lastTarget < 0) {
            for (int i = 0; i < 9; i++) {
                if (posX[i] - prevX[i] < 8192 && posX[i] - prevX[i] > -8192) {
                    posX[i] = prevX[i];
                }
            }
        }

        // Caps per-step displacement of the first nine bodies to ±983040 (15 << 16) on each axis.
        // It runs before damping, so the velocity carried forward is bounded.
        for (int i = 0; i < 9; i++) {
            if (posX[i] - prevX[i] > 983040) {
                posX[i] = prevX[i] + 983040;
            }
            if (posX[i] - prevX[i] < -983040) {
                posX[i] = prevX[i] - 983040;
            }
            if (posY[i] - prevY[i] > 983040) {
                posY[i] = prevY[i] + 983040;
            }
            if (posY[i] - prevY[i] < -983040) {
                posY[i] = prevY[i] - 983040;
            }
        }

        for (int i = 0; i < count; i++) {
            if (!active[i]) {
                continue;
            }
            int oldX = posX[i];
            int oldY = posY[i];
            // Damping defaults to the level's. The first nine bodies pick a factor from ground, boost
            // and target state. Kind 3 overrides both.
            float damping = LevelLoader.damping;
            if (i < 9) {
                if (LevelLoader.grounded) {
                    if (Kart.boostTime == 0) {
                        damping = LevelLoader.groundDamping;
                    } else {
                        damping = LevelLoader.defaultDamping;
                    }
                } else if (Kart.lastTarget >= 0) {
                    damping = LevelLoader.holdingDamping;
                } else {
                    damping = LevelLoader.airDamping;
                }
            }
            if (kind[i] == 3) {
                damping = LevelLoader.grabbableDamping;
            }
            // Position-based integration: new = pos + (pos - prev) * damping. Example: pos 100,
            // prev 90, damping 0.9 gives 109. The int cast truncates toward zero.
            posX[i] = (int) (posX[i] + (posX[i] - prevX[i]) * damping);
            posY[i] = (int) (damping * (posY[i] - prevY[i]) + posY[i]);
            // Flag bit 1 adds a time-scaled push every step. The first nine bodies follow
            // TargetTracker's direction while it has a target.
            if ((flags[i] & 1) > 0) {
                if (i < 9) {
                    if (TargetTracker.hasTarget()) {
                        posX[i] += GameMath.scaleByTime(TargetTracker.getDirectionX());
                        posY[i] += GameMath.scaleByTime(TargetTracker.getDirectionY());
                    } else {
                        posX[i] += GameMath.scaleByTime(LevelLoader.gravityX);
                        posY[i] += GameMath.scaleByTime(LevelLoader.gravityY);
                    }
                } else {
                    posX[i] += GameMath.scaleByTime(LevelLoader.gravityX);
                    posY[i] += GameMath.scaleByTime(LevelLoader.gravityY);
                }
            }
            // prev takes the pre-step position saved above, so the next step sees this step's
            // movement as velocity.
            prevX[i] = oldX;
            prevY[i] = oldY;
            // A zero radius makes this Infinity or NaN, so spawned bodies need a nonzero radius.
            spin[i] += (float) (posX[i] - prevX[i]) / (8.0F * radius[i]);
        }
    }

    /**
     * Pre-allocates all per-body state arrays to {@code maxBodies}.
     *
     * @param maxBodies total body capacity
     */
    public static void allocate(int maxBodies) {
        // count becomes full capacity. New slots have flags 0 and active false, so the loops skip
        // them until spawn fills them.
        count = maxBodies;
        posX = new int[maxBodies];
        posY = new int[maxBodies];
        radius = new int[maxBodies];
        baseRadius = new int[maxBodies];
        prevX = new int[maxBodies];
        prevY = new int[maxBodies];
        flags = new int[maxBodies];
        scale = new int[maxBodies];
        kind = new byte[maxBodies];
        active = new boolean[maxBodies];
        group = new int[maxBodies];
        frameId = new int[maxBodies];
        spin = new float[maxBodies];
    }

    /**
     * Initializes one body's state fields.
     *
     * @param index   slot index
     * @param x       start position x
     * @param y       start position y
     * @param radiusValue collision radius
     * @param scaleValue  visual/physics scale
     * @param bodyFlags   behavior flags
     * @param bodyKind    body kind
     * @param isActive    enabled/disabled state
     * @param groupId     group identifier
     * @param frameIndex  optional sprite frame mapping index
     */
    public static void spawn(int index, int x, int y, int radiusValue, int scaleValue, int bodyFlags, int bodyKind, boolean isActive, int groupId, int frameIndex) {
        if (bodyKind == 3) {
            // Kind 3 clears flag bit 4 (-5 is ~4).
            bodyFlags &= -5;
        }
        // Flag bit 4096 forces kind 0.
        int finalKind = (bodyFlags & 4096) != 0 ? 0 : bodyKind;
        posX[index] = x;
        posY[index] = y;
        radius[index] = radiusValue;
        // prev equals the start position, so a body spawns with zero velocity.
        prevX[index] = x;
        prevY[index] = y;
        baseRadius[index] = radiusValue;
        flags[index] = bodyFlags;
        active[index] = isActive;
        kind[index] = (byte) finalKind;
        scale[index] = FixedMath.divide(65536, scaleValue << 14);
        group[index] = groupId;
        spin[index] = SeedRandom.nextShort() / 65535.0F;
        // A negative frameIndex or flag bit 8 selects 174. Otherwise frameIndex must be 0..5 to
        // index frameIds.
        if (frameIndex < 0 || (bodyFlags & 8) != 0) {
            frameId[index] = 174;
        } else {
            frameId[index] = frameIds[frameIndex];
        }
    }
}
