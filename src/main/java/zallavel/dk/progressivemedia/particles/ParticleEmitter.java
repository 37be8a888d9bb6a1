/*
 * Draws stateless particle bursts from a fixed table of 21 preset emitters, which initEmitters
 * fills and which must exist before drawEmitter or drawEmitterScaled is called. Each preset holds
 * four control points per axis plus four key values each for alpha, rotation and scale.
 * drawParticles rebuilds every particle from scratch on each call, resetting the seed to zero so
 * that particle i always gets the same random numbers and only the time argument moves it along
 * its curve. The boolean result tells the caller when nothing was drawn.
 */
package zallavel.dk.progressivemedia.particles;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.GameUtil;

public final class ParticleEmitter {
    private static ParticleEmitter[] EMITTERS;
    private static boolean initialized = false;
    /**
     * Per-instance generator state, reset to zero at the start of every drawParticles call.
     */
    private long seed;
    private int imageId;
    /**
     * Multiplies the time argument to give each particle's phase; for example, 0.0002 carries a
     * particle with zero offset through one full pass in 5000 time units.
     */
    private float speedScale;
    private int count;
    /**
     * Scales the random offset added to each phase. Exactly 1.0 makes particles loop; any other
     * value, including negatives that delay particles, makes them play once and then stop drawing.
     */
    private float randomness;
    /**
     * Four control points per axis. Each spreadX or spreadY entry sets the width of the uniform
     * jitter added to the matching point, from -spread/2 to +spread/2.
     */
    private float[] baseX;
    private float[] baseY;
    private float[] spreadX;
    private float[] spreadY;
    /**
     * Key values at phase 0, 1/3, 2/3 and 1, blended linearly between neighbours.
     */
    private float[] alphas;
    private float[] rotations;
    private float[] scales;
    /**
     * For each control point, the index of another point whose jitter is carried over so the two
     * move together, or -1 for none. It must be lower than the point's own index, because points
     * are computed in order for each particle.
     */
    private int[] parents;

    /**
     * Keeps references to the given arrays; each needs at least four entries, since drawing reads
     * indices 0 to 3.
     */
    public ParticleEmitter(int imageId, float baseSpeed, int count, float baseScale, float[] baseX, float[] baseY, float[] spreadX, float[] spreadY, float[] alphas, float[] rotations, float[] scales, int[] parents) {
        this.imageId = imageId;
        this.speedScale = baseSpeed;
        this.count = count;
        this.randomness = baseScale;
        this.baseX = baseX;
        this.baseY = baseY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.alphas = alphas;
        this.rotations = rotations;
        this.scales = scales;
        this.parents = parents;
    }

    /** Creates all particle emitters and stores them in the EMITTERS array. */
    public static void initEmitters() {
        // Repeat calls return at once, so the table is built only once.
        if (initialized) return;

        // Every slot from 0 to 20 is filled below, and ids passed to drawEmitter must stay in that
        // range.
        EMITTERS = new ParticleEmitter[21];

        EMITTERS[1] = new ParticleEmitter(93, 0.0002f, 10, 1.0f,
            new float[]{0, 0, 0, 0},            // baseX
            new float[]{0, -20, -100, -200},     // baseY
            new float[]{100, 20, 50, 100},       // spreadX
            new float[]{10, 2, 5, 5},            // spreadY
            new float[]{1, 1, 0.8f, 0},          // alphas
            new float[]{0, 0.05f, 0.1f, 0.15f},  // rotations
            new float[]{0.3f, 0.8f, 1.0f, 1.5f}, // scales
            new int[]{-1, 0, 0, 0});

        EMITTERS[0] = new ParticleEmitter(94, 0.00006f, 12, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 0},
            new float[]{200, 600, 1000, 400},
            new float[]{200, 600, 1000, 400},
            new float[]{0, 0.65f, 0.55f, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 0.5f, 0.5f, 0.1f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[2] = new ParticleEmitter(95, 0.0002f, 20, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -100, -200, -300},
            new float[]{400, 150, 150, 10},
            new float[]{10, 10, 10, 10},
            new float[]{1, 1, 0.8f, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 0.3f, 0.5f, 0.7f},
            new int[]{-1, 0, 0, 0});

        EMITTERS[3] = new ParticleEmitter(95, 0.0002f, 10, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -20, -40, -80},
            new float[]{250, 80, 80, 10},
            new float[]{10, 10, 10, 10},
            new float[]{1, 1, 0.8f, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 0.25f, 0.4f, 0.6f},
            new int[]{-1, 0, 0, 0});

        EMITTERS[4] = new ParticleEmitter(94, 0.0003f, 50, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -200, -300, 0},
            new float[]{1, 50, 100, 50},
            new float[]{1, 10, 10, 10},
            new float[]{1, 1, 0.8f, 0},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{0.1f, 0.5f, 0.5f, 0.5f},
            new int[]{-1, 0, 1, 1});

        EMITTERS[5] = new ParticleEmitter(108, 0.0002f, 50, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{-400, -100, 100, 400},
            new float[]{800, 1000, 1000, 800},
            new float[]{20, 50, 50, 50},
            new float[]{1, 1, 1, 0},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{0.5f, 0.6f, 0.4f, 0.1f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[6] = new ParticleEmitter(108, 0.0001f, 20, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{-400, -150, 150, 400},
            new float[]{800, 400, 400, 50},
            new float[]{10, 100, 100, 10},
            new float[]{1, 1, 1, 1},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{0.4f, 0.5f, 0.4f, 0.5f},
            new int[]{-1, 0, 0, 0});

        EMITTERS[7] = new ParticleEmitter(103, 0.0005f, 50, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 1},
            new float[]{100, 1, 1, 1},
            new float[]{100, 1, 1, 1},
            new float[]{0.5f, 1, 1, 1},
            new float[]{0, 0, 0, 0},
            new float[]{0.2f, 0.6f, 0.6f, 0.6f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[8] = new ParticleEmitter(97, 0.0003f, 10, 0.15f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, -20, -40},
            new float[]{20, 70, 20, 20},
            new float[]{20, 70, 20, 20},
            new float[]{0.5f, 1, 0.2f, 0.01f},
            new float[]{0, -0.1f, 0.1f, 0.2f},
            new float[]{1, 1, 1, 1},
            new int[]{-1, -1, 1, 1});

        EMITTERS[9] = new ParticleEmitter(94, 0.0005f, 50, 0.1f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 1},
            new float[]{1000, 80, 10, 5},
            new float[]{1000, 80, 10, 5},
            new float[]{0.01f, 0.5f, 1, 0.1f},
            new float[]{0, 0, 0, 0},
            new float[]{1, 0.6f, 0.5f, 0.4f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[14] = new ParticleEmitter(101, 0.008f, 1, 0.1f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 0.1f, 0.1f, 0.1f},
            new float[]{0.1f, 0.1f, 0.1f, 0.1f},
            new float[]{0.1f, 0.7f, 0.1f, 0.1f},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 3, 5, 7},
            new int[]{-1, -1, -1, -1});

        EMITTERS[15] = new ParticleEmitter(101, 0.004f, 1, 0.1f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 0.1f, 0.1f, 0.1f},
            new float[]{0.1f, 0.1f, 0.1f, 0.1f},
            new float[]{0.1f, 0.3f, 0.5f, 0.1f},
            new float[]{0, 0, 0, 0},
            new float[]{0.1f, 3, 5, 7},
            new int[]{-1, -1, -1, -1});

        EMITTERS[10] = new ParticleEmitter(93, 0.001f, 80, 0.1f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, -10},
            new float[]{10, 500, 20, 10},
            new float[]{10, 500, 20, 10},
            new float[]{0.5f, 1, 0.8f, 0.001f},
            new float[]{0, 0.1f, 0.2f, 0.2f},
            new float[]{1, 1, 1, 1.2f},
            new int[]{-1, -1, 1, 1});

        EMITTERS[11] = new ParticleEmitter(98, 0.002f, 20, -0.4f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -50, -75, -90},
            new float[]{10, 30, 60, 30},
            new float[]{5, 5, 5, 5},
            new float[]{1, 1, 0.6f, 0},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{0.5f, 1, 1, 1},
            new int[]{-1, 0, 1, 1});

        EMITTERS[12] = new ParticleEmitter(99, 0.003f, 20, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 200, 300, 400},
            new float[]{15, 50, 150, 200},
            new float[]{1, 10, 10, 10},
            new float[]{1, 1, 0.8f, 0},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{2, 1.2f, 0.8f, 0.1f},
            new int[]{-1, 0, 1, 1});

        EMITTERS[13] = new ParticleEmitter(100, 0.0002f, 14, 1.0f,
            new float[]{0, 0, 0, 0},
            new float[]{-200, -150, -40, -30},
            new float[]{120, 100, 50, 150},
            new float[]{250, 200, 80, 60},
            new float[]{0.01f, 0.8f, 1, 0.01f},
            new float[]{0, 0, 0, 0},
            new float[]{0.2f, 0.6f, 0.5f, 0.2f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[16] = new ParticleEmitter(102, 0.001f, 20, -0.9f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -250, -300, 0},
            new float[]{50, 300, 100, 50},
            new float[]{50, 10, 10, 10},
            new float[]{0.01f, 1, 0.8f, 0},
            new float[]{0, 1, 2, 3},
            new float[]{0.8f, 0.9f, 1, 1},
            new int[]{-1, 0, 1, 1});

        EMITTERS[17] = new ParticleEmitter(125, 0.0004f, 1, -0.01f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, 0},
            new float[]{1, 1, 1, 1},
            new float[]{1, 1, 1, 1},
            new float[]{0.01f, 1, 1, 0.01f},
            new float[]{0, 0, 0.25f, 0.25f},
            new float[]{0.01f, 1, 1, 0.01f},
            new int[]{-1, -1, -1, -1});

        EMITTERS[18] = new ParticleEmitter(93, 0.0012f, 25, -0.7f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -35, -50, -100},
            new float[]{15, 35, 50, 100},
            new float[]{1, 10, 10, 10},
            new float[]{1, 0.8f, 0.5f, 0},
            new float[]{0, 0, 0, 0},
            new float[]{0.5f, 1.2f, 2.5f, 5},
            new int[]{-1, 0, 1, 1});

        EMITTERS[19] = new ParticleEmitter(95, 0.0015f, 15, -0.2f,
            new float[]{0, 0, 0, 0},
            new float[]{0, -80, -120, 0},
            new float[]{80, 160, 50, 5},
            new float[]{1, 10, 10, 10},
            new float[]{1, 1, 0.8f, 0},
            new float[]{0, 0.1f, -0.1f, 0},
            new float[]{0.1f, 0.5f, 0.5f, 0.5f},
            new int[]{-1, 0, 1, 2});

        EMITTERS[20] = new ParticleEmitter(94, 0.002f, 80, 0.1f,
            new float[]{0, 0, 0, 0},
            new float[]{0, 0, 0, -10},
            new float[]{10, 400, 20, 10},
            new float[]{10, 400, 20, 10},
            new float[]{0.5f, 0.8f, 0.4f, 0.001f},
            new float[]{0, 0, 0, 0},
            new float[]{1, 1, 1, 1.4f},
            new int[]{-1, -1, 1, 1});

        initialized = true;
    }

    public static boolean drawEmitter(int id, float time, float x, float y) {
        // Shortcut with no rotation and both scale factors at 1.
        return drawEmitterScaled(id, time, x, y, 0, 1, 1);
    }

    /**
     * scaleX is passed on as drawParticles' speedMultiplier, which scales particle offsets, while
     * scale scales each sprite.
     */
    public static boolean drawEmitterScaled(int id, float time, float x, float y, float angle, float scaleX, float scale) {
        return EMITTERS[id].drawParticles(time, x, y, angle, scaleX, scale);
    }

    /** 48-bit linear congruential generator; reseeded on every draw so particles are stable across frames. */
    private float nextRandom() {
        // Uses the same multiplier and increment as java.util.Random; the mask keeps the low 48
        // bits.
        seed = seed * 25214903917L + 11 & 281474976710655L;
        // Takes the top 16 of the 48 bits, so results run from 0 up to 65535/65536 and never reach
        // 1.
        return (int) (seed >> 32 & 65535L) / 65536.0f;
    }

    public final boolean drawParticles(float time, float x, float y, float angle, float speedMultiplier, float scale) {
        // Restarting the sequence from zero on every call makes each frame produce the same jitter
        // and start offset for the same particle index.
        seed = 0;
        float[] baseX = new float[4];
        float[] baseY = new float[4];
        boolean allDead = true;
        speedMultiplier *= 0.74999994f;
        // Computed once per call and used only when the angle is outside a small band around zero.
        float cosA = MathUtil.cosFraction(angle);
        float sinA = MathUtil.sinFraction(angle);

        for (int i = 0; i < count; i++) {
            // Each particle takes one random number for its offset, then eight for jitter. For
            // example, EMITTERS[1] at time 2500 with a draw of 0.7 gives 0.0002 × 2500 + 0.7 =
            // 1.2.
            float phase = speedScale * time + randomness * nextRandom();

            // Jitter is drawn before the skip check below, so skipped particles still use up their
            // numbers and later particles keep the same sequence.
            for (int j = 0; j < 4; j++) {
                baseX[j] = this.baseX[j] + (nextRandom() - 0.5f) * spreadX[j];
                baseY[j] = this.baseY[j] + (nextRandom() - 0.5f) * spreadY[j];

                // Adds the parent's jitter rather than its base position, so a child point shifts
                // by its parent's random amount on top of its own.
                if (parents[j] >= 0) {
                    int p = parents[j];
                    baseX[j] += baseX[p] - this.baseX[p];
                    baseY[j] += baseY[p] - this.baseY[p];
                }
            }

            // One-shot emitters drop particles whose phase is outside [0,1). Once time pushes
            // every phase past 1, nothing is drawn and the method returns true.
            if (randomness != 1.0f && (phase < 0 || phase >= 1)) {
                continue;
            }

            // Reached only when randomness is 1.0; keeping just the fraction makes the particle
            // loop, so 1.2 becomes 0.2.
            if (phase >= 1) {
                int whole = (int) phase;
                phase -= whole;
            }

            // Blends the four jittered control points by phase through GameUtil.cubicInterpolate,
            // then scales the resulting offset from the emitter origin.
            float px = GameUtil.cubicInterpolate(phase, baseX[0], baseX[1], baseX[2], baseX[3]) * speedMultiplier;
            float py = GameUtil.cubicInterpolate(phase, baseY[0], baseY[1], baseY[2], baseY[3]) * speedMultiplier;

            // Rotates the offset about the emitter origin using the precomputed sine and cosine.
            if (angle > 0.001f || angle < -0.0001f) {
                float rotX = px * cosA - py * sinA;
                float rotY = px * sinA + py * cosA;
                px = rotX;
                py = rotY;
            }

            // A phase in [0,1) maps to segment idx 0, 1 or 2, so idx + 1 stays within the four
            // keys. For example, phase 0.5 gives idx 1 and frac 0.5, so EMITTERS[1] has alpha 1 +
            // 0.5 × (0.8 − 1) = 0.9.
            float segPhase = phase * 3;
            int idx = (int) segPhase;
            float frac = segPhase - idx;

            float alpha = alphas[idx] + frac * (alphas[idx + 1] - alphas[idx]);
            float rotation = rotations[idx] + frac * (rotations[idx + 1] - rotations[idx]);
            // Sprite size combines the interpolated key with the caller's scale, separately from
            // the offset factor.
            float particleScale = scale * (scales[idx] + frac * (scales[idx + 1] - scales[idx]));

            // Offsets are relative, so x and y place the emitter origin on screen.
            SpriteDraw.drawSpriteScaledEx(imageId, px + x, py + y, false, rotation, alpha, particleScale);
            allDead = false;
        }

        // True when count is zero or every particle was skipped, so callers can stop drawing a
        // finished one-shot effect.
        return allDead;
    }
}
