/*
 * Draws a burst of particles for one of the presets built by loadPresets. Each preset gives four
 * control points per axis, plus four keyframes each of size, alpha and angle. emit restarts its
 * pseudo-random sequence at seed zero, so the same phase and arguments always give the same
 * layout. For each particle it derives a curve time t from the phase and a random offset, jitters
 * the control points, evaluates a cubic curve through them with SceneDraw.cubicInterpolate,
 * optionally rotates the offset, and draws one sprite relative to (x, y). play and playScaled look
 * up a preset by index and delegate to emit.
 */
package normal.dk.progressivemedia.effects;

import normal.util.Sprite;
import normal.util.MathUtil;
import normal.dk.progressivemedia.game.SceneDraw;

public final class ParticleEmitter
{
    /**
     * Has 21 slots, and indices 0 to 20 are all set by loadPresets; it stays null until then, and
     * playScaled indexes it without a check.
     */
    private static ParticleEmitter[] presets;
    /**
     * Lets the body of loadPresets run once; later calls return without rebuilding the table.
     */
    private static boolean initialized = false;

    /**
     * Passed unchanged as the first argument to Sprite.drawSprite for every particle.
     */
    private int particleType;
    /**
     * Multiplier that turns the caller's phase into curve time t; with 0.0002, a phase of 2500
     * gives t 0.5 before the random offset is added.
     */
    private float scale;
    /**
     * Number of particles drawn per emit call.
     */
    private int count;
    /**
     * Scales the random offset added to t for each particle. Exactly 1.0 also makes emit wrap t
     * instead of skipping particles outside [0, 1). Negative values shift t backwards.
     */
    private float randomness;
    /**
     * baseX and baseY hold four curve control points. spreadX and spreadY give the width of
     * uniform jitter around each point, so a spread of 100 places a point within 50 on either
     * side.
     */
    private float[] baseX;
    private float[] baseY;
    private float[] spreadX;
    private float[] spreadY;
    /**
     * sizes, colors and rotations each hold four keyframes sampled linearly over t; colors is
     * passed as the alpha argument.
     */
    private float[] sizes;
    private float[] colors;
    private float[] rotations;
    /**
     * For each control point, -1 means independent jitter; otherwise it is the index of an earlier
     * point whose jitter is added to this one, so the two move together.
     */
    private int[] parents;
    /**
     * Reset to zero at the start of each emit and advanced by nextRandom.
     */
    private long seed;

    /**
     * The arrays are stored as given, not copied; emit reads indices 0 to 3 of each, so every
     * array needs at least four entries.
     */
    public ParticleEmitter(int particleType, float scale, int count, float randomness, float[] baseX, float[] baseY, float[] spreadX, float[] spreadY, float[] sizes, float[] colors, float[] rotations, int[] parents)
    {
        this.particleType = particleType;
        this.scale = scale;
        this.count = count;
        this.randomness = randomness;
        this.baseX = baseX;
        this.baseY = baseY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.sizes = sizes;
        this.colors = colors;
        this.rotations = rotations;
        this.parents = parents;
    }

    public static void loadPresets()
    {
        if (!initialized)
        {
            // The slots are filled out of order, but all 21 end up set.
            presets = new ParticleEmitter[21];
            presets[1] = new ParticleEmitter(93, 0.0002F, 10, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -20.0F, -100.0F, -200.0F}, new float[] {100.0F, 20.0F, 50.0F, 100.0F}, new float[] {10.0F, 2.0F, 5.0F, 5.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.05F, 0.1F, 0.15F}, new float[] {0.3F, 0.8F, 1.0F, 1.5F}, new int[] { -1, 0, 0, 0});
            presets[0] = new ParticleEmitter(94, 0.00006F, 12, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {200.0F, 600.0F, 1000.0F, 400.0F}, new float[] {200.0F, 600.0F, 1000.0F, 400.0F}, new float[] {0.0F, 0.65F, 0.55F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 0.5F, 0.5F, 0.1F}, new int[] { -1, -1, -1, -1});
            presets[2] = new ParticleEmitter(95, 0.0002F, 20, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -100.0F, -200.0F, -300.0F}, new float[] {400.0F, 150.0F, 150.0F, 10.0F}, new float[] {10.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 0.3F, 0.5F, 0.7F}, new int[] { -1, 0, 0, 0});
            presets[3] = new ParticleEmitter(95, 0.0002F, 10, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -20.0F, -40.0F, -80.0F}, new float[] {250.0F, 80.0F, 80.0F, 10.0F}, new float[] {10.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 0.25F, 0.4F, 0.6F}, new int[] { -1, 0, 0, 0});
            presets[4] = new ParticleEmitter(94, 0.0003F, 50, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -200.0F, -300.0F, 0.0F}, new float[] {1.0F, 50.0F, 100.0F, 50.0F}, new float[] {1.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {0.1F, 0.5F, 0.5F, 0.5F}, new int[] { -1, 0, 1, 1});
            presets[5] = new ParticleEmitter(108, 0.0002F, 50, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {-400.0F, -100.0F, 100.0F, 400.0F}, new float[] {800.0F, 1000.0F, 1000.0F, 800.0F}, new float[] {20.0F, 50.0F, 50.0F, 50.0F}, new float[] {1.0F, 1.0F, 1.0F, 0.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {0.5F, 0.6F, 0.4F, 0.1F}, new int[] { -1, -1, -1, -1});
            presets[6] = new ParticleEmitter(108, 0.0001F, 20, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {-400.0F, -150.0F, 150.0F, 400.0F}, new float[] {800.0F, 400.0F, 400.0F, 50.0F}, new float[] {10.0F, 100.0F, 100.0F, 10.0F}, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {0.4F, 0.5F, 0.4F, 0.5F}, new int[] { -1, 0, 0, 0});
            presets[7] = new ParticleEmitter(103, 0.0005F, 50, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 1.0F}, new float[] {100.0F, 1.0F, 1.0F, 1.0F}, new float[] {100.0F, 1.0F, 1.0F, 1.0F}, new float[] {0.5F, 1.0F, 1.0F, 1.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.2F, 0.6F, 0.6F, 0.6F}, new int[] { -1, -1, -1, -1});
            presets[8] = new ParticleEmitter(97, 0.0003F, 10, 0.15F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, -20.0F, -40.0F}, new float[] {20.0F, 70.0F, 20.0F, 20.0F}, new float[] {20.0F, 70.0F, 20.0F, 20.0F}, new float[] {0.5F, 1.0F, 0.2F, 0.01F}, new float[] {0.0F, -0.1F, 0.1F, 0.2F}, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, new int[] { -1, -1, 1, 1});
            presets[9] = new ParticleEmitter(94, 0.0005F, 50, 0.1F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 1.0F}, new float[] {1000.0F, 80.0F, 10.0F, 5.0F}, new float[] {1000.0F, 80.0F, 10.0F, 5.0F}, new float[] {0.01F, 0.5F, 1.0F, 0.1F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {1.0F, 0.6F, 0.5F, 0.4F}, new int[] { -1, -1, -1, -1});
            presets[14] = new ParticleEmitter(101, 0.008F, 1, 0.1F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 0.1F, 0.1F, 0.1F}, new float[] {0.1F, 0.1F, 0.1F, 0.1F}, new float[] {0.1F, 0.7F, 0.1F, 0.1F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 3.0F, 5.0F, 7.0F}, new int[] { -1, -1, -1, -1});
            presets[15] = new ParticleEmitter(101, 0.004F, 1, 0.1F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 0.1F, 0.1F, 0.1F}, new float[] {0.1F, 0.1F, 0.1F, 0.1F}, new float[] {0.1F, 0.3F, 0.5F, 0.1F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.1F, 3.0F, 5.0F, 7.0F}, new int[] { -1, -1, -1, -1});
            presets[10] = new ParticleEmitter(93, 0.001F, 80, 0.1F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, -10.0F}, new float[] {10.0F, 500.0F, 20.0F, 10.0F}, new float[] {10.0F, 500.0F, 20.0F, 10.0F}, new float[] {0.5F, 1.0F, 0.8F, 0.001F}, new float[] {0.0F, 0.1F, 0.2F, 0.2F}, new float[] {1.0F, 1.0F, 1.0F, 1.2F}, new int[] { -1, -1, 1, 1});
            presets[11] = new ParticleEmitter(98, 0.002F, 20, -0.4F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -50.0F, -75.0F, -90.0F}, new float[] {10.0F, 30.0F, 60.0F, 30.0F}, new float[] {5.0F, 5.0F, 5.0F, 5.0F}, new float[] {1.0F, 1.0F, 0.6F, 0.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {0.5F, 1.0F, 1.0F, 1.0F}, new int[] { -1, 0, 1, 1});
            presets[12] = new ParticleEmitter(99, 0.003F, 20, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 200.0F, 300.0F, 400.0F}, new float[] {15.0F, 50.0F, 150.0F, 200.0F}, new float[] {1.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {2.0F, 1.2F, 0.8F, 0.1F}, new int[] { -1, 0, 1, 1});
            presets[13] = new ParticleEmitter(100, 0.0002F, 14, 1.0F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {-200.0F, -150.0F, -40.0F, -30.0F}, new float[] {120.0F, 100.0F, 50.0F, 150.0F}, new float[] {250.0F, 200.0F, 80.0F, 60.0F}, new float[] {0.01F, 0.8F, 1.0F, 0.01F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.2F, 0.6F, 0.5F, 0.2F}, new int[] { -1, -1, -1, -1});
            presets[16] = new ParticleEmitter(102, 0.001F, 20, -0.9F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -250.0F, -300.0F, 0.0F}, new float[] {50.0F, 300.0F, 100.0F, 50.0F}, new float[] {50.0F, 10.0F, 10.0F, 10.0F}, new float[] {0.01F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 1.0F, 2.0F, 3.0F}, new float[] {0.8F, 0.9F, 1.0F, 1.0F}, new int[] { -1, 0, 1, 1});
            presets[17] = new ParticleEmitter(125, 0.0004F, 1, -0.01F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, new float[] {0.01F, 1.0F, 1.0F, 0.01F}, new float[] {0.0F, 0.0F, 0.25F, 0.25F}, new float[] {0.01F, 1.0F, 1.0F, 0.01F}, new int[] { -1, -1, -1, -1});
            presets[18] = new ParticleEmitter(93, 0.0012F, 25, -0.7F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -35.0F, -50.0F, -100.0F}, new float[] {15.0F, 35.0F, 50.0F, 100.0F}, new float[] {1.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 0.8F, 0.5F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.5F, 1.2F, 2.5F, 5.0F}, new int[] { -1, 0, 1, 1});
            presets[19] = new ParticleEmitter(95, 0.0015F, 15, -0.2F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, -80.0F, -120.0F, 0.0F}, new float[] {80.0F, 160.0F, 50.0F, 5.0F}, new float[] {1.0F, 10.0F, 10.0F, 10.0F}, new float[] {1.0F, 1.0F, 0.8F, 0.0F}, new float[] {0.0F, 0.1F, -0.1F, 0.0F}, new float[] {0.1F, 0.5F, 0.5F, 0.5F}, new int[] { -1, 0, 1, 2});
            presets[20] = new ParticleEmitter(94, 0.002F, 80, 0.1F, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {0.0F, 0.0F, 0.0F, -10.0F}, new float[] {10.0F, 400.0F, 20.0F, 10.0F}, new float[] {10.0F, 400.0F, 20.0F, 10.0F}, new float[] {0.5F, 0.8F, 0.4F, 0.001F}, new float[] {0.0F, 0.0F, 0.0F, 0.0F}, new float[] {1.0F, 1.0F, 1.0F, 1.4F}, new int[] { -1, -1, 1, 1});
            initialized = true;
        }
    }

    /**
     * Draws with no rotation and both scale factors at 1.
     */
    public static boolean play(int presetIdx, float phase, float x, float y)
    {
        return playScaled(presetIdx, phase, x, y, 0.0F, 1.0F, 1.0F);
    }

    public static boolean playScaled(int presetIdx, float phase, float x, float y, float rotation, float sizeScale, float scaleScale)
    {
        // presetIdx must lie in 0 to 20 and loadPresets must already have run, otherwise this
        // lookup throws.
        ParticleEmitter emitter = presets[presetIdx];
        return emitter.emit(phase, x, y, rotation, sizeScale, scaleScale);
    }

    // 48-bit linear congruential step; returns a value in [0, 1)
    private float nextRandom()
    {
        // Keeps the low 48 bits. From seed 0, the first call leaves seed 11 and returns 0.0. The
        // second leaves 277363943098, whose bits from 32 up equal 64, so it returns 64 / 65536,
        // about 0.00098.
        this.seed = (25214903917L * this.seed + 11L) & 0xFFFFFFFFFFFFL;
        return (int)(0xFFFFL & this.seed >> 32) / 65536.0F;
    }

    // Returns true when no particle was drawn
    public final boolean emit(float phase, float x, float y, float rotation, float sizeScale, float scaleScale)
    {
        // Resetting here makes the random sequence, and so the particle layout, the same on every
        // call; only phase and the arguments change the result.
        this.seed = 0L;
        float[] cx = new float[4];
        float[] cy = new float[4];
        boolean allCulled = true;
        // sizeScale only scales the curve offset from (x, y), halved; sprite size comes from the
        // sizes keyframes alone.
        float half = sizeScale * 0.5F;
        float cosA = MathUtil.cos(rotation);
        // Computed once before the loop because rotation is the same for every particle.
        float sinA = MathUtil.sin(rotation);

        for (int p = 0; p < this.count; ++p)
        {
            // One random draw for t comes before the eight jitter draws, so each particle uses
            // nine values in a fixed order; reordering these calls changes every particle's
            // position.
            float t = this.scale * phase + this.randomness * this.nextRandom();

            for (int i = 0; i < 4; ++i)
            {
                // nextRandom() - 0.5 ranges over [-0.5, 0.5), so the point lands within half the
                // spread on either side of its base.
                cx[i] = this.baseX[i] + (this.nextRandom() - 0.5F) * this.spreadX[i];
                cy[i] = this.baseY[i] + (this.nextRandom() - 0.5F) * this.spreadY[i];

                // A parent index must be lower than i, because cx[parent] is only refreshed for
                // this particle once the loop has passed it; a higher index would pick up the
                // previous particle's value.
                if (this.parents[i] >= 0)
                {
                    int parent = this.parents[i];
                    // Adds the parent's jitter, that is its position minus its base, not its
                    // absolute position.
                    cx[i] += cx[parent] - this.baseX[parent];
                    cy[i] += cy[parent] - this.baseY[parent];
                }
            }

            // With randomness exactly 1.0 every particle is drawn; otherwise a particle is drawn
            // only while t lies in [0, 1). For preset 10 (scale 0.001, randomness 0.1), phase 950
            // gives t between 0.95 and 1.05, so some particles are skipped.
            if (this.randomness == 1.0F || !(t < 0.0F) && !(t >= 1.0F))
            {
                if (t >= 1.0F)
                {
                    // Keeps only the fractional part, so t 1.3 becomes 0.3; this keeps t * 3 below
                    // 3, so segment + 1 indexes at most 3.
                    t -= (float)((int)t);
                }

                // The half factor scales the curve offset by sizeScale / 2 before it is added to
                // (x, y).
                float px = SceneDraw.cubicInterpolate(t, cx[0], cx[1], cx[2], cx[3]) * half;
                float py = SceneDraw.cubicInterpolate(t, cy[0], cy[1], cy[2], cy[3]) * half;

                // Rotate the offset only when the angle is not close to zero
                if (rotation > 0.001F || rotation < -1.0E-4F)
                {
                    float rx = cosA * px - sinA * py;
                    py = px * sinA + py * cosA;
                    px = rx;
                }

                // Interpolate between the four keyframes over three segments
                int segment = (int)(t * 3.0F);
                float local_t = t * 3.0F - (float)segment;
                // For t 0.5, segment is 1 and local_t is 0.5, so preset 1's sizes {1, 1, 0.8, 0}
                // give 1 + (0.8 - 1) * 0.5 = 0.9.
                float size = this.sizes[segment] + (this.sizes[segment + 1] - this.sizes[segment]) * local_t;
                float alpha = this.colors[segment] + (this.colors[segment + 1] - this.colors[segment]) * local_t;
                float angle = this.rotations[segment] + local_t * (this.rotations[segment + 1] - this.rotations[segment]);
                // Only the rotations keyframe, times scaleScale, is passed as the last argument;
                // the rotation argument moves the position only and is not added here.
                Sprite.drawSprite(this.particleType, px + x, py + y, false, alpha, size, scaleScale * angle);
                allCulled = false;
            }
        }

        return allCulled;
    }
}
