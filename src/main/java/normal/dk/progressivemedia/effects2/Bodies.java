/*
 * Keeps each body's position, previous position, radius, flags and type in parallel static arrays
 * indexed by body, and moves bodies with a position-based step where velocity is the current minus
 * the previous coordinate. allocate sizes every array and sets bodyCount, setBody fills one slot,
 * moveBodies advances alive bodies, and resolveCollisions tests overlapping boxes and passes each
 * hit to Projectiles.applyPhysics, Interaction.resolveCollision or GameScene. Indices 0 to 8 form
 * a group with their own friction, clamping and collision pass, and body 0's position can set
 * Walker.lives to zero.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.Interaction;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.rflib.util.LcgRandom;

public final class Bodies {
    public static int   bodyCount;
    public static int[] xs, ys;
    public static int[] radii;
    public static int[] initialRadii;
    public static int[] previousXs, previousYs;
    public static int[] flags;
    public static int[] scales;
    public static byte[] types;
    public static boolean[] alive;
    public static int[] lifeSpans;
    public static int[] spriteIds;
    public static float[] spins;

    /**
     * setBody indexes this with spriteId, so valid ids are 0 to 5.
     */
    private static int[] spriteIdTable = {176, 173, 174, 193, 194, 244};

    public static void resolveCollisions() {
        // These are cleared after every move, so moveBodies only sees inContact as true if something
        // sets it between updates.
        LevelLoader.inContact = false;
        LevelLoader.contactBody = -1;

        // First pass: bodies 0 to 8 against every later body whose flag 2 is set; alive is not
        // checked for i here.
        for (int i = 0; i < 9; i++) {
            for (int j = i + 1; j < bodyCount; j++) {
                if ((flags[j] & 2) <= 0) continue;
                // Overlap is tested on squares of half-width radius with strict comparisons, so
                // boxes that only touch do not collide.
                if (xs[i] - radii[i] < xs[j] + radii[j] &&
                    xs[i] + radii[i] > xs[j] - radii[j] &&
                    ys[i] - radii[i] < ys[j] + radii[j] &&
                    ys[i] + radii[i] > ys[j] - radii[j]) {
                    // Flag 32 turns an overlap into a selection instead of a push; when several
                    // overlap, the last j checked wins.
                    if ((flags[j] & 32) > 0) {
                        GameScene.selectedUnit = j;
                    } else if (Walker.hoverId != j) {
                        // Pairs with the group use strength 65535, against 55000 for pairs in the
                        // second pass.
                        Projectiles.applyPhysics(i, j, radii[i] + radii[j], 65535, 3, true);
                    }
                }
            }
        }

        // Second pass: alive bodies from 9 up; flag 32 targets are excluded, and flag 16 targets
        // go to Interaction instead of applyPhysics.
        for (int i = 9; i < bodyCount; i++) {
            if (!alive[i]) continue;
            for (int j = i + 1; j < bodyCount; j++) {
                if ((flags[j] & 2) <= 0) continue;
                if (xs[i] - radii[i] < xs[j] + radii[j] &&
                    xs[i] + radii[i] > xs[j] - radii[j] &&
                    ys[i] - radii[i] < ys[j] + radii[j] &&
                    ys[i] + radii[i] > ys[j] - radii[j] &&
                    (flags[j] & 32) == 0) {
                    if ((flags[j] & 16) > 0) {
                        Interaction.resolveCollision(i, j);
                    } else {
                        Projectiles.applyPhysics(i, j, radii[i] + radii[j], 55000, 3, true);
                    }
                }
            }
        }
    }

    public static void moveBodies(float dt) {
        Walker.updateMotion(dt);
        // Only body 0 is checked, and only its lower y bound is open: any y above originY ends the
        // lives.
        if (xs[0] < 0 || xs[0] > LevelLoader.originX || ys[0] > LevelLoader.originY) {
            Walker.lives = 0;
        }

        if (Walker.targetId < 0) {
            for (int i = 0; i < 9; i++) {
                // Without a Walker target, horizontal steps smaller than 8192 are cancelled, e.g.
                // x minus previous x of 5000 makes x equal previous x, so the body stops drifting.
                if (xs[i] - previousXs[i] < 8192 &&
                    xs[i] - previousXs[i] > -8192) {
                    xs[i] = previousXs[i];
                }
            }
        }

        for (int i = 0; i < 9; i++) {
            // The per-axis step of bodies 0 to 8 is clamped to 983040 before integrating, e.g. a
            // step of 1200000 becomes previous plus 983040.
            if (xs[i] - previousXs[i] > 983040) xs[i] = previousXs[i] + 983040;
            if (xs[i] - previousXs[i] < -983040) xs[i] = previousXs[i] - 983040;
            if (ys[i] - previousYs[i] > 983040) ys[i] = previousYs[i] + 983040;
            if (ys[i] - previousYs[i] < -983040) ys[i] = previousYs[i] - 983040;
        }

        for (int i = 0; i < bodyCount; i++) {
            if (!alive[i]) continue;
            int prevX = xs[i];
            int prevY = ys[i];
            // Bodies from 9 onward use baseFriction unless they are type 3. The first 9 bodies pick a
            // factor from the contact, move and target state.
            float factor = LevelLoader.baseFriction;

            if (i < 9) {
                if (LevelLoader.inContact) {
                    if (Walker.moveSteps == 0) {
                        factor = LevelLoader.contactFriction;
                    } else {
                        factor = LevelLoader.friction;
                    }
                } else if (Walker.targetId >= 0) {
                    factor = LevelLoader.bounce;
                } else {
                    factor = LevelLoader.slowdown;
                }
            }

            if (types[i] == 3) factor = LevelLoader.drag;

            // The step is scaled by the friction factor, e.g. x 1000, previous 800, factor 0.9
            // gives 1180.
            xs[i] = (int) (xs[i] + (float) (xs[i] - previousXs[i]) * factor);
            ys[i] = (int) (ys[i] + (float) (ys[i] - previousYs[i]) * factor);

            // Flag 1 adds an extra push after integration; for bodies 0 to 8, a Targeting aim
            // replaces the LevelLoader offsets.
            if ((flags[i] & 1) > 0) {
                if (i < 9) {
                    if (Targeting.hasTarget()) {
                        xs[i] += SceneDraw.toScaledInt(Targeting.getAimX());
                        ys[i] += SceneDraw.toScaledInt(Targeting.getAimY());
                    } else {
                        xs[i] += SceneDraw.toScaledInt(LevelLoader.lastX);
                        ys[i] += SceneDraw.toScaledInt(LevelLoader.lastY);
                    }
                } else {
                    xs[i] += SceneDraw.toScaledInt(LevelLoader.lastX);
                    ys[i] += SceneDraw.toScaledInt(LevelLoader.lastY);
                }
            }

            // Previous values are the positions before this step, so the flag 1 push also carries
            // into next step's velocity.
            previousXs[i] = prevX;
            previousYs[i] = prevY;
            spins[i] = spins[i] + (float) (xs[i] - previousXs[i]) / (8f * (float) radii[i]);
        }
    }

    public static void allocate(int n) {
        bodyCount = n;
        xs           = new int[n];
        ys           = new int[n];
        radii        = new int[n];
        initialRadii = new int[n];
        previousXs   = new int[n];
        previousYs   = new int[n];
        flags        = new int[n];
        scales       = new int[n];
        types        = new byte[n];
        alive        = new boolean[n];
        lifeSpans    = new int[n];
        spriteIds    = new int[n];
        spins        = new float[n];
    }

    public static void setBody(int i, int x, int y, int radius, int scalePacked, int flags2,
            int type, boolean isAlive, int lifeSpan, int spriteId) {
        // Checks run in order: type 3 with flag 4096 first loses flag 4, then becomes type 0.
        if (type == 3) flags2 &= ~4;
        if ((flags2 & 4096) != 0) type = 0;
        xs[i] = x;
        ys[i] = y;
        // Previous equals current, so a new body starts at rest.
        previousXs[i] = x;
        previousYs[i] = y;
        radii[i] = radius;
        initialRadii[i] = radius;
        flags[i] = flags2;
        alive[i] = isAlive;
        types[i] = (byte) type;
        scales[i] = FixedMath.divide(65536, scalePacked << 14);
        lifeSpans[i] = lifeSpan;
        spins[i] = LcgRandom.nextShort() / 65535.0f;
        // A negative spriteId or flag 8 overrides the table with 174.
        if (spriteId < 0 || (flags2 & 8) != 0) {
            spriteIds[i] = 174;
        } else {
            spriteIds[i] = spriteIdTable[spriteId];
        }
    }
}
