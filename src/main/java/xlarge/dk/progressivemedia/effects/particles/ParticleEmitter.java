/*
 * Holds a fixed table of particle presets and draws one on demand. initPresets fills the table
 * once; emit and emitTransformed look up a preset by index and call render. render recomputes
 * every particle from scratch on each call: it restarts the RNG, builds four jittered control
 * points per particle, places the particle on the curve at its time, and draws it. Nothing is kept
 * between frames, so callers supply the elapsed time and the transform each call, and initPresets
 * must run before the first emit.
 */
package xlarge.dk.progressivemedia.effects.particles;

import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.BackgroundTiler;

/**
 * Particle emitter preset. Each particle follows a cubic curve through four
 * jittered control points; alpha, angle and scale are interpolated linearly
 * over three segments. {@link #render} restarts its RNG on every call, so the
 * particles depend only on the preset, the time and the transform.
 */
public final class ParticleEmitter {
    /** Preset table, indexed by effect id; not every slot is filled. */
    private static ParticleEmitter[] PRESETS;
    /**
     * Guards initPresets so the table is built only once.
     */
    private static boolean initialized = false;

    /**
     * RNG state; render sets it to 0 before drawing, so nextRandom yields the same sequence on
     * every call.
     */
    private long seed;
    private int spriteId;
    /**
     * Multiplied by the caller's time to give each particle's base curve position t.
     */
    private float rate;
    private int particleCount;
    /**
     * Scales one random draw added to t; any value other than exactly 1.0 makes render skip
     * particles whose t falls outside [0, 1).
     */
    private float randomness; // 1.0 = particle times wrap instead of being skipped
    /**
     * Indexed 0 to 3 by render; each array here must hold at least four entries.
     */
    private float[] baseX;
    private float[] baseY;
    private float[] jitterX;
    private float[] jitterY;
    /**
     * Interpolated by segment; the result becomes the sprite alpha.
     */
    private float[] alphas;
    private float[] angles;
    /**
     * The interpolated value is multiplied by render's alpha argument to give the sprite scale.
     */
    private float[] scales;
    /** Link index per control point, or -1. */
    private int[] linkIndices;

    /**
     * @param spriteId     sprite the particle is drawn with
     * @param rate         animation rate (per unit of elapsed time)
     * @param particleCount particles drawn per render call
     * @param randomness   random start-time spread per particle
     * @param baseX        control point x coords
     * @param baseY        control point y coords
     * @param jitterX      per-point x jitter range
     * @param jitterY      per-point y jitter range
     * @param alphas       per-point alpha
     * @param angles       per-point angle
     * @param scales       per-point scale
     * @param linkIndices  per-point link index (-1 = none)
     */
    public ParticleEmitter(int spriteId, float rate, int particleCount, float randomness,
                           float[] baseX, float[] baseY, float[] jitterX, float[] jitterY,
                           float[] alphas, float[] angles, float[] scales, int[] linkIndices) {
        // Each array is stored by reference, not copied, so later changes to a passed array change
        // this preset.
        this.spriteId = spriteId;
        this.rate = rate;
        this.particleCount = particleCount;
        this.randomness = randomness;
        this.baseX = baseX;
        this.baseY = baseY;
        this.jitterX = jitterX;
        this.jitterY = jitterY;
        this.alphas = alphas;
        this.angles = angles;
        this.scales = scales;
        this.linkIndices = linkIndices;
    }

    /** Builds the emitter preset table once. */
    public static void initPresets() {
        // A second call returns at once and keeps the existing presets.
        if (initialized) {
            return;
        }
        // Each of the 21 slots, indices 0 to 20, is assigned below; slot order in the code does
        // not matter.
        PRESETS = new ParticleEmitter[21];
        // In preset 1, each link index of 0 makes points 1 to 3 move with point 0's jitter, so the
        // whole path shifts together.
        PRESETS[1] = new ParticleEmitter(93, 2.0E-4F, 10, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -20.0F, -100.0F, -200.0F},
            new float[]{100.0F, 20.0F, 50.0F, 100.0F},
            new float[]{10.0F, 2.0F, 5.0F, 5.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.05F, 0.1F, 0.15F},
            new float[]{0.3F, 0.8F, 1.0F, 1.5F},
            new int[]{-1, 0, 0, 0});
        PRESETS[0] = new ParticleEmitter(94, 6.0E-5F, 12, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{200.0F, 600.0F, 1000.0F, 400.0F},
            new float[]{200.0F, 600.0F, 1000.0F, 400.0F},
            new float[]{0.0F, 0.65F, 0.55F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 0.5F, 0.5F, 0.1F},
            new int[]{-1, -1, -1, -1});
        PRESETS[2] = new ParticleEmitter(95, 2.0E-4F, 20, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -100.0F, -200.0F, -300.0F},
            new float[]{400.0F, 150.0F, 150.0F, 10.0F},
            new float[]{10.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 0.3F, 0.5F, 0.7F},
            new int[]{-1, 0, 0, 0});
        PRESETS[3] = new ParticleEmitter(95, 2.0E-4F, 10, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -20.0F, -40.0F, -80.0F},
            new float[]{250.0F, 80.0F, 80.0F, 10.0F},
            new float[]{10.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 0.25F, 0.4F, 0.6F},
            new int[]{-1, 0, 0, 0});
        PRESETS[4] = new ParticleEmitter(94, 3.0E-4F, 50, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -200.0F, -300.0F, 0.0F},
            new float[]{1.0F, 50.0F, 100.0F, 50.0F},
            new float[]{1.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{0.1F, 0.5F, 0.5F, 0.5F},
            new int[]{-1, 0, 1, 1});
        PRESETS[5] = new ParticleEmitter(108, 2.0E-4F, 50, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{-400.0F, -100.0F, 100.0F, 400.0F},
            new float[]{800.0F, 1000.0F, 1000.0F, 800.0F},
            new float[]{20.0F, 50.0F, 50.0F, 50.0F},
            new float[]{1.0F, 1.0F, 1.0F, 0.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{0.5F, 0.6F, 0.4F, 0.1F},
            new int[]{-1, -1, -1, -1});
        PRESETS[6] = new ParticleEmitter(108, 1.0E-4F, 20, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{-400.0F, -150.0F, 150.0F, 400.0F},
            new float[]{800.0F, 400.0F, 400.0F, 50.0F},
            new float[]{10.0F, 100.0F, 100.0F, 10.0F},
            new float[]{1.0F, 1.0F, 1.0F, 1.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{0.4F, 0.5F, 0.4F, 0.5F},
            new int[]{-1, 0, 0, 0});
        PRESETS[7] = new ParticleEmitter(103, 5.0E-4F, 50, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 1.0F},
            new float[]{100.0F, 1.0F, 1.0F, 1.0F},
            new float[]{100.0F, 1.0F, 1.0F, 1.0F},
            new float[]{0.5F, 1.0F, 1.0F, 1.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.2F, 0.6F, 0.6F, 0.6F},
            new int[]{-1, -1, -1, -1});
        // Randomness 0.15 is not 1.0, so each particle here shows only while rate * time + 0.15 *
        // r stays in [0, 1).
        PRESETS[8] = new ParticleEmitter(97, 3.0E-4F, 10, 0.15F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, -20.0F, -40.0F},
            new float[]{20.0F, 70.0F, 20.0F, 20.0F},
            new float[]{20.0F, 70.0F, 20.0F, 20.0F},
            new float[]{0.5F, 1.0F, 0.2F, 0.01F},
            new float[]{0.0F, -0.1F, 0.1F, 0.2F},
            new float[]{1.0F, 1.0F, 1.0F, 1.0F},
            new int[]{-1, -1, 1, 1});
        PRESETS[9] = new ParticleEmitter(94, 5.0E-4F, 50, 0.1F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 1.0F},
            new float[]{1000.0F, 80.0F, 10.0F, 5.0F},
            new float[]{1000.0F, 80.0F, 10.0F, 5.0F},
            new float[]{0.01F, 0.5F, 1.0F, 0.1F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{1.0F, 0.6F, 0.5F, 0.4F},
            new int[]{-1, -1, -1, -1});
        PRESETS[14] = new ParticleEmitter(101, 0.008F, 1, 0.1F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 0.1F, 0.1F, 0.1F},
            new float[]{0.1F, 0.1F, 0.1F, 0.1F},
            new float[]{0.1F, 0.7F, 0.1F, 0.1F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 3.0F, 5.0F, 7.0F},
            new int[]{-1, -1, -1, -1});
        PRESETS[15] = new ParticleEmitter(101, 0.004F, 1, 0.1F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 0.1F, 0.1F, 0.1F},
            new float[]{0.1F, 0.1F, 0.1F, 0.1F},
            new float[]{0.1F, 0.3F, 0.5F, 0.1F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.1F, 3.0F, 5.0F, 7.0F},
            new int[]{-1, -1, -1, -1});
        PRESETS[10] = new ParticleEmitter(93, 0.001F, 80, 0.1F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, -10.0F},
            new float[]{10.0F, 500.0F, 20.0F, 10.0F},
            new float[]{10.0F, 500.0F, 20.0F, 10.0F},
            new float[]{0.5F, 1.0F, 0.8F, 0.001F},
            new float[]{0.0F, 0.1F, 0.2F, 0.2F},
            new float[]{1.0F, 1.0F, 1.0F, 1.2F},
            new int[]{-1, -1, 1, 1});
        // A negative randomness subtracts from t, so some particles start before 0 and are skipped
        // until time catches up.
        PRESETS[11] = new ParticleEmitter(98, 0.002F, 20, -0.4F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -50.0F, -75.0F, -90.0F},
            new float[]{10.0F, 30.0F, 60.0F, 30.0F},
            new float[]{5.0F, 5.0F, 5.0F, 5.0F},
            new float[]{1.0F, 1.0F, 0.6F, 0.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{0.5F, 1.0F, 1.0F, 1.0F},
            new int[]{-1, 0, 1, 1});
        PRESETS[12] = new ParticleEmitter(99, 0.003F, 20, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 200.0F, 300.0F, 400.0F},
            new float[]{15.0F, 50.0F, 150.0F, 200.0F},
            new float[]{1.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{2.0F, 1.2F, 0.8F, 0.1F},
            new int[]{-1, 0, 1, 1});
        PRESETS[13] = new ParticleEmitter(100, 2.0E-4F, 14, 1.0F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{-200.0F, -150.0F, -40.0F, -30.0F},
            new float[]{120.0F, 100.0F, 50.0F, 150.0F},
            new float[]{250.0F, 200.0F, 80.0F, 60.0F},
            new float[]{0.01F, 0.8F, 1.0F, 0.01F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.2F, 0.6F, 0.5F, 0.2F},
            new int[]{-1, -1, -1, -1});
        PRESETS[16] = new ParticleEmitter(102, 0.001F, 20, -0.9F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -250.0F, -300.0F, 0.0F},
            new float[]{50.0F, 300.0F, 100.0F, 50.0F},
            new float[]{50.0F, 10.0F, 10.0F, 10.0F},
            new float[]{0.01F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 1.0F, 2.0F, 3.0F},
            new float[]{0.8F, 0.9F, 1.0F, 1.0F},
            new int[]{-1, 0, 1, 1});
        PRESETS[17] = new ParticleEmitter(125, 4.0E-4F, 1, -0.01F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{1.0F, 1.0F, 1.0F, 1.0F},
            new float[]{1.0F, 1.0F, 1.0F, 1.0F},
            new float[]{0.01F, 1.0F, 1.0F, 0.01F},
            new float[]{0.0F, 0.0F, 0.25F, 0.25F},
            new float[]{0.01F, 1.0F, 1.0F, 0.01F},
            new int[]{-1, -1, -1, -1});
        PRESETS[18] = new ParticleEmitter(93, 0.0012F, 25, -0.7F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -35.0F, -50.0F, -100.0F},
            new float[]{15.0F, 35.0F, 50.0F, 100.0F},
            new float[]{1.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 0.8F, 0.5F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.5F, 1.2F, 2.5F, 5.0F},
            new int[]{-1, 0, 1, 1});
        // The chained links 0, 1, 2 mean point 3 takes point 2's offset, which already includes
        // point 1's and point 0's.
        PRESETS[19] = new ParticleEmitter(95, 0.0015F, 15, -0.2F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, -80.0F, -120.0F, 0.0F},
            new float[]{80.0F, 160.0F, 50.0F, 5.0F},
            new float[]{1.0F, 10.0F, 10.0F, 10.0F},
            new float[]{1.0F, 1.0F, 0.8F, 0.0F},
            new float[]{0.0F, 0.1F, -0.1F, 0.0F},
            new float[]{0.1F, 0.5F, 0.5F, 0.5F},
            new int[]{-1, 0, 1, 2});
        PRESETS[20] = new ParticleEmitter(94, 0.002F, 80, 0.1F,
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.0F, 0.0F, 0.0F, -10.0F},
            new float[]{10.0F, 400.0F, 20.0F, 10.0F},
            new float[]{10.0F, 400.0F, 20.0F, 10.0F},
            new float[]{0.5F, 0.8F, 0.4F, 0.001F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{1.0F, 1.0F, 1.0F, 1.4F},
            new int[]{-1, -1, 1, 1});
        // Set last, so the table is complete before the guard blocks later calls.
        initialized = true;
    }

    /** Renders preset {@code preset} at angle 0, scale 1 and scale factor 1. */
    public static boolean emit(int preset, float time, float x, float y) {
        // Fixes angle 0, which skips rotation in render, and passes 1.0 for both scale and alpha.
        return emitTransformed(preset, time, x, y, 0.0F, 1.0F, 1.0F);
    }

    /** Renders preset {@code preset} with the given transform. */
    public static boolean emitTransformed(int preset, float time, float x, float y,
                                          float angle, float scale, float alpha) {
        // An index outside 0 to 20 throws ArrayIndexOutOfBoundsException; calling before
        // initPresets throws NullPointerException.
        return PRESETS[preset].render(time, x, y, angle, scale, alpha);
    }

    /**
     * Deterministic linear congruential RNG returning a value in [0, 1).
     * The call order is fixed so particles stay stable between renders.
     */
    private float nextRandom() {
        // Keeps the low 48 bits of the state. With seed 0 the first step gives 11, whose bits 32
        // to 47 are 0, so the first draw of each render is always 0.0.
        seed = (seed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        // Takes 16 bits above bit 32 and divides by 65536, so results run from 0 to 65535/65536.
        return ((int) ((seed >> 32) & 65535L)) / 65536.0F;
    }

    /**
     * Renders all particles of this emitter. Returns true when no particle
     * was drawn.
     */
    public final boolean render(float time, float x, float y, float angle, float scale, float alpha) {
        // Restarting here makes each particle get the same random values every frame.
        seed = 0L;
        // Stays true unless at least one particle reaches the draw call.
        boolean culled = true;
        float[] px = new float[4];
        float[] py = new float[4];
        // The whole offset from (x, y), including jitter, is scaled by this before rotation.
        float unitScale = scale * 1.0F;
        // Computed once per call and reused for every particle's rotation.
        float cosA = MathUtil.cosTurns(angle);
        float sinA = MathUtil.sinTurns(angle);

        for (int i = 0; i < particleCount; i++) {
            // The first random draw of a render is 0.0, so particle 0 sits at exactly rate * time;
            // e.g. preset 1 at time 2500 gives t = 0.5.
            float t = rate * time + randomness * nextRandom();
            // All eight control-point draws happen before the skip test below, so each particle
            // always uses nine draws and skipping one never shifts the values of later particles.
            for (int j = 0; j < 4; j++) {
                // Jitter spans from -jitterX[j]/2 up to jitterX[j]/2 around the base position;
                // e.g. 100 gives -50 to just under 50.
                px[j] = baseX[j] + (nextRandom() - 0.5F) * jitterX[j];
                py[j] = baseY[j] + (nextRandom() - 0.5F) * jitterY[j];
                // A parent index must be lower than j so its point is already set for this
                // particle; a higher index would read the previous particle's value left in the
                // reused arrays.
                if (linkIndices[j] >= 0) {
                    // Linked points follow their parent's offset from its base position.
                    int parent = linkIndices[j];
                    // Adding the parent's full displacement makes links chain, since the parent's
                    // own point already includes its parent's shift.
                    px[j] += px[parent] - baseX[parent];
                    py[j] += py[parent] - baseY[parent];
                }
            }
            // With randomness 1.0 nothing is skipped and out-of-range times wrap instead.
            if (randomness != 1.0F && (t < 0.0F || t >= 1.0F)) {
                continue;
            }
            // Keeps only the fraction; e.g. t = 2.3 becomes about 0.3, so the particle loops along
            // its path.
            if (t >= 1.0F) {
                t -= (int) t;
            }
            float sx = BackgroundTiler.cubicInterpolate(t, px[0], px[1], px[2], px[3]) * unitScale;
            float sy = BackgroundTiler.cubicInterpolate(t, py[0], py[1], py[2], py[3]) * unitScale;
            // Rotation is applied only outside a small band around zero angle; inside it the
            // offset is left unrotated.
            if (angle > 0.001F || angle < -0.0001F) {
                // Stored in a temporary because the next line still needs the unrotated sx.
                float rotX = sx * cosA - sy * sinA;
                sy = sx * sinA + sy * cosA;
                sx = rotX;
            }
            // Alpha, angle and scale are interpolated linearly over three segments.
            float u = t * 3.0F;
            // With t in [0, 1), u is in [0, 3), so seg is 0, 1 or 2 and seg + 1 stays within the
            // four-entry tables.
            int seg = (int) u;
            float frac = u - seg;
            // For preset 1 at t = 0.5: u = 1.5, seg 1, frac 0.5, so alpha is 1.0 + 0.5 * (0.8 -
            // 1.0) = 0.9.
            float outAlpha = alphas[seg] + frac * (alphas[seg + 1] - alphas[seg]);
            float outAngle = angles[seg] + frac * (angles[seg + 1] - angles[seg]);
            float outScale = alpha * (scales[seg] + frac * (scales[seg + 1] - scales[seg]));
            // Cleared only when a particle is actually drawn, so a preset whose particles are all
            // skipped returns true.
            culled = false;
            // The sprite is drawn at the emitter position plus the scaled and rotated curve
            // offset, with mirroring off.
            SpriteRenderer.drawSpriteMirrored(
                spriteId, sx + x, sy + y, false, outAngle, outAlpha, outScale);
        }
        // True only when every particle was skipped, so callers can test it to see whether
        // anything was drawn this frame.
        return culled;
    }
}
