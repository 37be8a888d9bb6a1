/*
 * Simulates a set of bodies stored as parallel static arrays. allocate sizes every array, initBody
 * fills one slot, resolveCollisions pushes overlapping bodies apart or hands them to
 * CollisionHandler, and step moves them with a damped Verlet update. Bodies 0..8 form a lead group
 * driven by Car and HomingTracker, with their own collision, clamping and damping rules. Because
 * everything is static, LevelLoader and other classes read and write the same arrays directly.
 * allocate must run before any initBody call, and both the collision pass and step only touch
 * indices below bodyCount.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.CollisionHandler;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.render.RandomUtil;
import zallavel.render.FixedMath;

/**
 * The global parallel-array object model. Each array is indexed by object
 * id. Positions are stored in fixed-point format.
 * posX/posY hold the current position, prevX/prevY the previous step, so
 * motion = posX - prevX.
 */
public final class BodyState {

    /**
     * Number of slots in use. allocate sets it to the array length, and every loop here runs below
     * it.
     */
    public static int bodyCount;

    /**
     * Positions and radii are 16.16 fixed point. radius is the half-side of the box used by the
     * overlap tests, and baseRadius keeps the value initBody stored.
     */
    public static int[] posX, posY, radius, baseRadius;
    /**
     * flags is a bit set tested by behaviour. Bit 1 drives a body in step, bit 2 lets it be hit,
     * bit 16 routes a hit to CollisionHandler and bit 32 makes it selectable. scale is derived
     * from initBody's sc argument.
     */
    public static int[] prevX, prevY, flags, scale;
    public static byte[] type;
    public static boolean[] active;
    public static int[] group, spriteId;
    /**
     * Accumulated rotation for each body. initBody seeds it randomly, and step advances it with
     * horizontal travel.
     */
    public static float[] spin;

    /** Sprite frame ids selectable per body in initBody (indexed by spriteSel). */
    private static int[] spriteFrames = new int[] { 176, 173, 174, 193, 194, 244 };

    /**
     * Each pass first clears leadTouching and resets timeCounter to -1. Both are read as per-pass state.
     */
    public static void resolveCollisions() {
        LevelLoader.leadTouching = false;
        LevelLoader.timeCounter = -1;
        // Bodies 0..8 are tested against every later body. The active flag is not checked for them
        // here, unlike the loop below.
        for (int i = 0; i < 9; i++) {
            // j always starts above i, so each pair is tested once, with the lower index as the
            // pusher.
            for (int j = i + 1; j < bodyCount; j++) {
                // This is an axis-aligned box test that uses radius as the half-extent. Strict
                // comparisons mean boxes that only touch do not count. Bodies without flag bit 2
                // are never hit.
                if ((flags[j] & 2) <= 0 ||
                    posX[i] - radius[i] >= posX[j] + radius[j] ||
                    posX[i] + radius[i] <= posX[j] - radius[j] ||
                    posY[i] - radius[i] >= posY[j] + radius[j] ||
                    posY[i] + radius[i] <= posY[j] - radius[j]) {
                    continue;
                }
                // A flag-32 body is not pushed; it becomes the selected entity. The body equal to
                // Car.target is never pushed by the first nine.
                if ((flags[j] & 32) > 0) {
                    // When several flag-32 bodies overlap in one pass, each assignment overwrites
                    // the last, so the last one found in loop order wins.
                    GameScene.selectedEntity = j;
                } else if (Car.target != j) {
                    // This loop passes 65535 as the fourth argument, where the second loop passes
                    // 55000. The other arguments are the same.
                    ObjectPhysics.applyPush(i, j, radius[i] + radius[j], 65535, 3, true);
                }
            }
        }
        // Among the remaining bodies only active ones push. Flag-32 targets are skipped here, and
        // flag-16 targets go to CollisionHandler instead of a push.
        for (int i = 9; i < bodyCount; i++) {
            if (!active[i]) continue;
            for (int j = i + 1; j < bodyCount; j++) {
                if ((flags[j] & 2) <= 0 ||
                    posX[i] - radius[i] >= posX[j] + radius[j] ||
                    posX[i] + radius[i] <= posX[j] - radius[j] ||
                    posY[i] - radius[i] >= posY[j] + radius[j] ||
                    posY[i] + radius[i] <= posY[j] - radius[j] ||
                    (flags[j] & 32) != 0) {
                    continue;
                }
                if ((flags[j] & 16) > 0) {
                    CollisionHandler.collide(i, j);
                } else {
                    ObjectPhysics.applyPush(i, j, radius[i] + radius[j], 55000, 3, true);
                }
            }
        }
    }

    /**
     * Advances every active body by one integration step. dt is passed only to Car.update, so the
     * Verlet update itself is not scaled by dt.
     */
    public static void step(float dt) {
        // The car update runs before integration, so its changes to pos/prev feed this step.
        Car.update(dt);
        // Body 0 leaving the range [0, playerShiftX] on X, or going past playerShiftY on Y, resets
        // Car.state to 0.
        if (posX[0] < 0 || posX[0] > LevelLoader.playerShiftX
                || posY[0] > LevelLoader.playerShiftY) {
            Car.state = 0;
        }
        // With no target, horizontal motion under 8192 units is cancelled for the first nine
        // bodies, so slow drift stops.
        if (Car.lastTarget < 0) {
            for (int i = 0; i < 9; i++) {
                // Only X drift is cancelled; vertical motion is left as it is. For example, a body
                // moving 4096 sideways is put back onto prev.
                if (posX[i] - prevX[i] < 8192 && posX[i] - prevX[i] > -8192) {
                    posX[i] = prevX[i];
                }
            }
        }
        // Each axis's step displacement is clamped to ±983040 before damping is applied.
        for (int i = 0; i < 9; i++) {
            // For example, a move from 0 to 1000000 is cut to 983040, which is 15.0 in 16.16.
            if (posX[i] - prevX[i] > 983040) posX[i] = prevX[i] + 983040;
            if (posX[i] - prevX[i] < -983040) posX[i] = prevX[i] - 983040;
            if (posY[i] - prevY[i] > 983040) posY[i] = prevY[i] + 983040;
            if (posY[i] - prevY[i] < -983040) posY[i] = prevY[i] - 983040;
        }
        // Inactive bodies keep both pos and prev unchanged, so they resume with the same velocity
        // when they become active again.
        for (int i = 0; i < bodyCount; i++) {
            float damping;
            int prevPX, prevPY;
            if (!active[i]) continue;
            // The pre-step position is kept aside. prev must be overwritten only after
            // integration, because the integration reads the old prev.
            prevPX = posX[i];
            prevPY = posY[i];
            // The damping factor multiplies last step's displacement. Type 3 overrides every other
            // choice.
            damping = LevelLoader.startX;
            // For the first nine bodies the default startX is always replaced, because every
            // branch below assigns one of four lead-group factors.
            if (i < 9) {
                if (LevelLoader.leadTouching) {
                    if (Car.moveBudget == 0) {
                        damping = LevelLoader.startY;
                    } else {
                        damping = LevelLoader.gridSizeScale;
                    }
                } else if (Car.lastTarget >= 0) {
                    damping = LevelLoader.dampingY;
                } else {
                    damping = LevelLoader.dampingSlow;
                }
            }
            if (type[i] == 3) {
                damping = LevelLoader.dampingFast;
            }
            // Verlet step: new position = position + damping × (position − previous).
            posX[i] = (int) (posX[i] + damping * (posX[i] - prevX[i]));
            posY[i] = (int) (posY[i] + damping * (posY[i] - prevY[i]));
            // Flag bit 1 adds a drive offset after damping. Of the first nine, a body follows the
            // homing direction when a target exists.
            if ((flags[i] & 1) > 0) {
                if (i < 9) {
                    if (HomingTracker.hasTarget()) {
                        // prev is set to the pre-step position afterwards, so this offset becomes
                        // part of the next step's velocity and is damped from then on.
                        posX[i] += GameUtil.toScaledInt(HomingTracker.getDirX());
                        posY[i] += GameUtil.toScaledInt(HomingTracker.getDirY());
                    } else {
                        posX[i] += GameUtil.toScaledInt(LevelLoader.facingDeltaX);
                        posY[i] += GameUtil.toScaledInt(LevelLoader.facingDeltaY);
                    }
                } else {
                    posX[i] += GameUtil.toScaledInt(LevelLoader.facingDeltaX);
                    posY[i] += GameUtil.toScaledInt(LevelLoader.facingDeltaY);
                }
            }
            prevX[i] = prevPX;
            prevY[i] = prevPY;
            // Spin grows with horizontal travel over eight radii. radius must be non-zero for a
            // finite value.
            spin[i] = spin[i] + (posX[i] - prevX[i]) / (radius[i] * 8.0f);
        }
    }

    public static void allocate(int count) {
        // This replaces every array and drops earlier bodies. Slots read as zero, inactive and
        // type 0 until initBody fills them.
        bodyCount = count;
        posX = new int[count]; posY = new int[count];
        radius = new int[count]; baseRadius = new int[count];
        prevX = new int[count]; prevY = new int[count];
        flags = new int[count]; scale = new int[count];
        type = new byte[count]; active = new boolean[count];
        group = new int[count]; spriteId = new int[count];
        spin = new float[count];
    }

    /**
     * Fills every array at idx, so idx must be below bodyCount. x, y and rad are stored as given,
     * which means callers must pass 16.16 values.
     */
    public static void initBody(int idx, int x, int y, int rad, int sc,
                                int f, int t, boolean act, int grp, int spriteSel) {
        int storedType;
        // Type 3 always has flag bit 4 cleared. Flag 4096 stores type 0 whatever t is.
        if (t == 3) f &= ~4;
        storedType = (f & 4096) != 0 ? 0 : t;
        posX[idx] = x; posY[idx] = y;
        // prev equals pos, so the body starts with zero velocity.
        prevX[idx] = x; prevY[idx] = y;
        radius[idx] = rad; baseRadius[idx] = rad;
        flags[idx] = f; active[idx] = act;
        type[idx] = (byte) storedType;
        // sc must be non-zero, because sc << 14 is the divisor.
        scale[idx] = FixedMath.fixedDiv(65536, sc << 14);
        group[idx] = grp;
        spin[idx] = RandomUtil.randomFloat();
        // spriteSel must be below 6, the length of spriteFrames. Flag bit 8 or a negative selector
        // gives frame 174.
        if (spriteSel >= 0 && (f & 8) == 0) {
            spriteId[idx] = spriteFrames[spriteSel];
        } else {
            spriteId[idx] = 174;
        }
    }
}
