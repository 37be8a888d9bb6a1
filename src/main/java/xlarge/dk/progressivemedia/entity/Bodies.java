package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.CombatResolver;

/**
 * Links between pairs of {@link PhysicsWorld} bodies: drawing them as bars
 * stretched between the two bodies, and pushing linked bodies together or
 * apart.
 */
public final class Bodies {
    /** Number of link records. */
    public static int count;
    /** First linked physics-world body of each link. */
    public static int[] spriteA;
    /** Second linked physics-world body of each link. */
    public static int[] spriteB;
    /** Value stored per link at setup. */
    public static int[] hp;
    /**
     * Per-link length value; links at or above 13107200 are drawn with sprite
     * 251, shorter ones with sprite 177.
     */
    public static int[] maxHp;
    /** Fixed-point square of {@link #maxHp}, stored at setup. */
    private static int[] kind;
    /** Value stored per link at setup. */
    public static int[] power;
    /** Whether the link is still attached; cleared by {@link #deactivate(int)}. */
    public static boolean[] active;
    /** Second flag that must be set for the link to be drawn. */
    public static boolean[] alive;
    /** Unstretched height of sprite 177, used to stretch it between two bodies. */
    private static float nearScale;
    /** Unstretched height of sprite 251, used to stretch it between two bodies. */
    private static float farScale;

    /**
     * Draws every active, alive link whose endpoints are not both beyond the
     * same screen edge: a bar stretched between the two bodies, plus an end
     * cap (sprite 250) on each endpoint whose body kind is not 3.
     */
    public static void resolveCollisions() {
        // Links 0 to 15 are never drawn here, though separate and deactivate still see them.
        for (int i = 16; i < count; i++) {
            if (active[i] && alive[i]) {
                float ax = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf((PhysicsWorld.posX[spriteA[i]]), (PhysicsWorld.posY[spriteA[i]]));
                float ay = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf((PhysicsWorld.posX[spriteA[i]]), (PhysicsWorld.posY[spriteA[i]]));
                float bx = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenXf((PhysicsWorld.posX[spriteB[i]]), (PhysicsWorld.posY[spriteB[i]]));
                float by = xlarge.dk.progressivemedia.effects.motion.Camera.toScreenYf((PhysicsWorld.posX[spriteB[i]]), (PhysicsWorld.posY[spriteB[i]]));
                // A link is culled only when both endpoints are past the same edge of the 1280 x
                // 752 screen. A link crossing the screen is still drawn.
                if (ax < 0 && bx < 0 || ax > 1280 && bx > 1280 || ay < 0 && by < 0 || ay > 752 && by > 752) {
                    continue;
                }
                float dist = xlarge.api.MathUtil.sqrtFloat((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
                float rot = xlarge.api.MathUtil.angleOf(by - ay, bx - ax) - 0.25f;
                if (maxHp[i] < 13107200) {
                    // The last argument stretches the sprite: a 200-pixel gap with a usable height
                    // of 50 gives 4.
                    xlarge.api.SpriteRenderer.drawSpriteFull(177, ax, ay, false, rot, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale, dist / nearScale);
                } else {
                    xlarge.api.SpriteRenderer.drawSpriteFull(251, ax, ay, false, rot, 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale, dist / farScale);
                }
                if (PhysicsWorld.kind[spriteA[i]] != 3) {
                    xlarge.api.SpriteRenderer.drawSpriteMirrored(250, ax, ay, false, PhysicsWorld.phase[spriteA[i]], 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
                }
                if (PhysicsWorld.kind[spriteB[i]] != 3) {
                    xlarge.api.SpriteRenderer.drawSpriteMirrored(250, bx, by, false, PhysicsWorld.phase[spriteB[i]], 1.0f, xlarge.dk.progressivemedia.effects.motion.Camera.scale);
                }
            }
        }
    }

    /**
     * Allocates room for {@code size} links and caches the unstretched heights
     * of sprites 177 and 251.
     */
    public static void allocate(int size) {
        count = size;
        spriteA = new int[size];
        spriteB = new int[size];
        hp = new int[size];
        maxHp = new int[size];
        kind = new int[size];
        power = new int[size];
        active = new boolean[size];
        alive = new boolean[size];
        // The usable height is the full height minus twice the source Y offset. The stretch factor
        // in resolveCollisions divides by it.
        nearScale = xlarge.dk.progressivemedia.rflib.texture.TextureManager.getHeight(177) - xlarge.dk.progressivemedia.rflib.texture.TextureManager.getSourceY(177) * 2.0f;
        farScale = xlarge.dk.progressivemedia.rflib.texture.TextureManager.getHeight(251) - xlarge.dk.progressivemedia.rflib.texture.TextureManager.getSourceY(251) * 2.0f;
    }

    /** Fills link record {@code index} between bodies {@code p1} and {@code p2}. */
    public static void setBody(int index, int p1, int p2, int h, int m, int s, boolean a, boolean pt) {
        spriteA[index] = p1;
        spriteB[index] = p2;
        hp[index] = h;
        maxHp[index] = m;
        kind[index] = xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(m, m);
        power[index] = s;
        // pt fills active and a fills alive.
        active[index] = pt;
        alive[index] = a;
    }

    /**
     * Moves bodies {@code p1} and {@code p2} toward the distance
     * {@code displacement}, weighted by their {@code PhysicsWorld.speed} values.
     * <p>
     * Mode 3 acts only while they are at most {@code displacement} apart, mode
     * 4 only while they are at least that far apart; nothing happens when their
     * centres are closer than 70000. A {@code strength} of 65535 or more applies
     * the full correction, lower values scale it. A body is only moved if it is
     * active and the other body's kind is not 1, unless the mode is 2.
     * <p>
     * When {@code notify} is true, {@link CombatResolver#resolveCollision} is
     * called for the pair afterwards.
     */
    public static void separate(int p1, int p2, int displacement, int strength, int mode, boolean notify) {
        int diffX = PhysicsWorld.posX[p2] - PhysicsWorld.posX[p1];
        int diffY = PhysicsWorld.posY[p2] - PhysicsWorld.posY[p1];
        int diff = xlarge.dk.progressivemedia.rflib.core.FixedMath.hypot(diffX, diffY);
        // Mode 3 only pushes apart and mode 4 only pulls together; other modes act both ways. The
        // 70000 floor keeps diff, a factor of the divisor below, away from zero.
        if (mode == 3 && diff > displacement || mode == 4 && diff < displacement || (diff < 70000)) {
            return;
        }
        int w = PhysicsWorld.speed[p1];
        int h = PhysicsWorld.speed[p2];
        // factor = (diff - displacement) / (diff * (w + h)). Example: diff 10, displacement 6, w =
        // h = 1 gives 0.2, so each body moves 0.2 * 1 * 10 = 2 toward the other, closing the
        // 4-unit gap exactly. A body with speed 0 never moves.
        int factor = xlarge.dk.progressivemedia.rflib.core.FixedMath.divide(diff-displacement, xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(diff, w + h));
        // A strength of 65535 already counts as full and is raised to 65536. Below that, factor
        // goes through toScaledInt and strength still multiplies the result.
        if (strength < 65535) {
            factor = xlarge.dk.progressivemedia.game.BackgroundTiler.toScaledInt(factor);
        } else {
            strength = 65536;
        }
        int x = xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(strength, xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(diffX, factor));
        int y = xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(strength, xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(diffY, factor));
        // When factor is positive, p1 moves along diff toward p2, and p2 moves the opposite way.
        if (PhysicsWorld.active[p1] && (PhysicsWorld.kind[p2] != 1 || mode == 2)) {
            PhysicsWorld.posX[p1] += xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(x, w);
            PhysicsWorld.posY[p1] += xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(y, w);
        }
        if (PhysicsWorld.active[p2] && (PhysicsWorld.kind[p1] != 1 || mode == 2)) {
            PhysicsWorld.posX[p2] -= xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(x, h);
            PhysicsWorld.posY[p2] -= xlarge.dk.progressivemedia.rflib.core.FixedMath.multiply(y, h);
        }
        if (notify) {
            // Called whether or not either body moved, but not when the early return above was
            // taken.
            CombatResolver.resolveCollision(p1, p2);
        }
    }

    /**
     * Detaches every active link that uses body {@code index}. When either end
     * of a detached link is the second body of link 28,
     * {@link Spinner#releaseTarget()} is called. The records themselves are
     * kept.
     */
    public static void deactivate(int index) {
        for (int i = 0; i < count; i++) {
            if (active[i] && (spriteA[i] == index || spriteB[i] == index)) {
                active[i] = false;
                // Reads link 28, so count must exceed 28. releaseTarget runs once per matching
                // link, so possibly several times in one call.
                if (spriteB[28] == spriteA[i] || spriteB[28] == spriteB[i]) {
                    Spinner.releaseTarget();
                }
            }
        }
    }
}
