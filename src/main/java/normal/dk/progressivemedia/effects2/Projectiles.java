/*
 * Parallel arrays describe links between two bodies, targetA and targetB, each with a mode, length
 * and strength. init sizes the arrays and caches two sprite scales, and configure fills one slot.
 * update only draws: for each alive, active slot from 16 up, it stretches a beam or chain sprite
 * between the two bodies' screen positions and adds end caps. applyPhysics is the distance solver
 * that moves a body pair, which Obstacles also uses for corner contact. deactivate kills the links
 * that touch a given body.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.Interaction;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.world.Camera;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class Projectiles {
    public static int count;
    public static int[] targetA;
    public static int[] targetB;
    public static int[] modes;
    public static int[] lengths;
    public static int[] strengths;
    public static boolean[] active;
    public static boolean[] alive;
    private static int[] cooldowns;
    /**
     * Sprite height minus twice its pivot Y; update divides the on-screen link length by it to get
     * the stretch for the beam sprite (scaleA) or the chain sprite (scaleB).
     */
    private static float scaleA;
    private static float scaleB;

    public static void update() {
        int beamStripId = 177;
        int chainId = 251;
        int chainOffsetId = 250;
        int firstIndex = 16;

        // Slots below 16 are never drawn by this loop.
        for (int i = firstIndex; i < count; i++) {
            if (alive[i] && active[i]) {
                float ax = Camera.toScreenXExact(Bodies.xs[targetA[i]], Bodies.ys[targetA[i]]);
                float ay = Camera.toScreenYExact(Bodies.xs[targetA[i]], Bodies.ys[targetA[i]]);
                float bx = Camera.toScreenXExact(Bodies.xs[targetB[i]], Bodies.ys[targetB[i]]);
                float by = Camera.toScreenYExact(Bodies.xs[targetB[i]], Bodies.ys[targetB[i]]);

                // Culls a link only when both ends lie past the same side of a 480 by 320 area, so
                // a link crossing the screen is still drawn.
                if ((ax < 0 && bx < 0) || (ax > 480 && bx > 480)
                        || (ay < 0 && by < 0) || (ay > 320 && by > 320)) {
                    continue;
                }

                float distance = MathUtil.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
                float angle = MathUtil.angle(by - ay, bx - ax) - 0.25f;

                // Links with length below 13107200 use the beam strip and longer ones the chain;
                // both are scaled along the link by distance over the cached scale.
                if (lengths[i] < 13107200) {
                    Sprite.drawSpriteFull(beamStripId, ax, ay, false, angle, 1.0f, Camera.zoom, distance / scaleA);
                } else {
                    Sprite.drawSpriteFull(chainId, ax, ay, false, angle, 1.0f, Camera.zoom, distance / scaleB);
                }

                // An end cap is drawn at each end whose body type is not 3, rotated by that body's
                // spin.
                if (Bodies.types[targetA[i]] != 3) {
                    Sprite.drawSprite(chainOffsetId, ax, ay, false, Bodies.spins[targetA[i]], 1.0f, Camera.zoom);
                }
                if (Bodies.types[targetB[i]] != 3) {
                    Sprite.drawSprite(chainOffsetId, bx, by, false, Bodies.spins[targetB[i]], 1.0f, Camera.zoom);
                }
            }
        }
    }

    public static void init(int size) {
        count = size;
        targetA = new int[size];
        targetB = new int[size];
        modes = new int[size];
        lengths = new int[size];
        cooldowns = new int[size];
        strengths = new int[size];
        alive = new boolean[size];
        active = new boolean[size];

        scaleA = SpriteStore.getHeight(177) - SpriteStore.getPivotY(177) * 2.0f;
        scaleB = SpriteStore.getHeight(251) - SpriteStore.getPivotY(251) * 2.0f;
    }

    public static void configure(int index, int bodyA, int bodyB, int mode, int length, int strength, boolean isActive, boolean isAlive) {
        targetA[index] = bodyA;
        targetB[index] = bodyB;
        modes[index] = mode;
        lengths[index] = length;
        cooldowns[index] = FixedMath.multiply(length, length);
        strengths[index] = strength;
        alive[index] = isAlive;
        active[index] = isActive;
    }

    /**
     * Moves p and b along the line between them toward rest distance dist. Mode 3 acts only when
     * they are no farther than dist, mode 4 only when no closer, other modes both ways. Pairs
     * closer than 70000 are skipped, which keeps the divide away from zero. The ratio divides the
     * error by distance times the sum of both scales, and each body moves by its own scale share,
     * so a zero scale pins it.
     */
    public static void applyPhysics(int p, int b, int dist, int strength, int mode, boolean collision) {
        int dx = Bodies.xs[b] - Bodies.xs[p];
        int dy = Bodies.ys[b] - Bodies.ys[p];
        int actual = FixedMath.sqrt(dx, dy);

        if (!(mode == 3 && actual > dist) && !(mode == 4 && actual < dist) && actual >= 70000) {
            int r1 = Bodies.scales[p];
            int r2 = Bodies.scales[b];
            int ratio = FixedMath.divide(actual - dist, FixedMath.multiply(actual, r1 + r2));
            // A strength of 65535 or more is treated as full 65536 with the raw ratio; weaker
            // strengths pass the ratio through SceneDraw.toScaledInt.
            if (strength >= (1 << 16) - 1) {
                strength = 1 << 16;
            } else {
                ratio = SceneDraw.toScaledInt(ratio);
            }
            // dx points from p to b, so a distance above dist pulls the pair together (p gains, b
            // loses) and one below pushes them apart.
            int fx = FixedMath.multiply(strength, FixedMath.multiply(dx, ratio));
            int fy = FixedMath.multiply(strength, FixedMath.multiply(dy, ratio));
            // A body moves only if it is alive, and not when the other end has type 1, unless mode
            // is 2.
            if (Bodies.alive[p] && (Bodies.types[b] != 1 || mode == 2)) {
                Bodies.xs[p] += FixedMath.multiply(fx, r1);
                Bodies.ys[p] += FixedMath.multiply(fy, r1);
            }
            if (Bodies.alive[b] && (Bodies.types[p] != 1 || mode == 2)) {
                Bodies.xs[b] -= FixedMath.multiply(fx, r2);
                Bodies.ys[b] -= FixedMath.multiply(fy, r2);
            }
            if (collision) {
                Interaction.resolveCollision(p, b);
            }
        }
    }

    /**
     * Marks every live link touching b as dead. When a removed link shares a body with slot 28's
     * targetB, Walker.clearTarget runs, once per such link.
     */
    public static void deactivate(int b) {
        for (int i = 0; i < count; i++) {
            if (!alive[i] || (targetA[i] != b && targetB[i] != b)) continue;
            alive[i] = false;
            if (targetB[28] == targetA[i] || targetB[28] == targetB[i]) {
                Walker.clearTarget();
            }
        }
    }
}
