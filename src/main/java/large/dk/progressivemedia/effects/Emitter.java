/*
 * Draws keyframed particle effects from a fixed table of 21 presets, each a set of four-keyframe
 * arrays for position, spread and three drawn values. initPresets fills the table once and must
 * run before play or playScaled, which index it. render reseeds its generator to zero on every
 * call, so each particle gets the same random path and start offset on every frame, and the
 * picture depends only on time, position, angle and scales. For each particle it builds four
 * jittered control points, evaluates a cubic curve at the particle's phase, optionally rotates the
 * point, blends the keyframe values across three segments and draws one sprite, reporting whether
 * none were drawn.
 */
package large.dk.progressivemedia.effects;

import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.game.OverlayPainter;

public final class Emitter {
    private int textureId;
    /**
     * Per-keyframe base positions. Every per-keyframe array here is read at indices 0 to 3, so
     * each needs at least four entries.
     */
    private float[] baseY;
    /**
     * Phase gained per unit of time. With 2.0E-4, a time of 5000 moves the phase by 1.0, one full
     * particle life.
     */
    private float emitRate;
    /**
     * Scales each particle's random start offset in phase. Exactly 1.0 marks a looping effect in
     * render. Any other value gives a one-shot effect whose particles show only while their phase
     * is in [0, 1).
     */
    private float jitter;
    private float[] baseX;
    /**
     * Width of the uniform random offset around baseX. A spread of 100 shifts the keyframe by
     * anything from -50 up to just under +50.
     */
    private float[] spreadX;
    private float[] sizes;
    /**
     * Generator state, reset to zero at the start of every render.
     */
    private long seed;
    private static Emitter[] presets;
    private float[] alphas;
    /**
     * For each keyframe, the index of an earlier keyframe whose random offset it inherits, or -1
     * for none.
     */
    private int[] parents;
    private float[] spreadY;
    private float[] rotations;
    /**
     * Particles evaluated per render. Each one draws nine values from the generator.
     */
    private int particleCount;
    /**
     * Guards initPresets so the table is built only once.
     */
    private static boolean initialized = false;

    /**
     * Keeps the given arrays by reference rather than copying them, so later changes to those
     * arrays alter the preset.
     */
    public Emitter(final int textureId, final float emitRate, final int particleCount, final float jitter, final float[] baseX, final float[] baseY, final float[] spreadX, final float[] spreadY, final float[] alphas, final float[] sizes, final float[] rotations, final int[] parents) {
        this.textureId = textureId;
        this.emitRate = emitRate;
        this.particleCount = particleCount;
        this.jitter = jitter;
        this.baseX = baseX;
        this.baseY = baseY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.alphas = alphas;
        this.sizes = sizes;
        this.rotations = rotations;
        this.parents = parents;
    }

    /**
     * Later calls return without rebuilding the table. Until the first call presets is null, and
     * playScaled fails with a NullPointerException.
     */
    public static void initPresets() {
        if (!Emitter.initialized) {
            // Slots 0 to 20 are each assigned exactly once below, not in index order.
            Emitter.presets = new Emitter[21];
            // Arguments are texture id, emit rate, particle count and jitter, then the
            // per-keyframe baseX, baseY, spreadX, spreadY, alphas, sizes, rotations and parents
            // arrays.
            Emitter.presets[1] = new Emitter(93, 2.0E-4f, 10, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -20.0f, -100.0f, -200.0f }, new float[] { 100.0f, 20.0f, 50.0f, 100.0f }, new float[] { 10.0f, 2.0f, 5.0f, 5.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.05f, 0.1f, 0.15f }, new float[] { 0.3f, 0.8f, 1.0f, 1.5f }, new int[] { -1, 0, 0, 0 });
            Emitter.presets[0] = new Emitter(94, 6.0E-5f, 12, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 200.0f, 600.0f, 1000.0f, 400.0f }, new float[] { 200.0f, 600.0f, 1000.0f, 400.0f }, new float[] { 0.0f, 0.65f, 0.55f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 0.5f, 0.5f, 0.1f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[2] = new Emitter(95, 2.0E-4f, 20, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -100.0f, -200.0f, -300.0f }, new float[] { 400.0f, 150.0f, 150.0f, 10.0f }, new float[] { 10.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 0.3f, 0.5f, 0.7f }, new int[] { -1, 0, 0, 0 });
            Emitter.presets[3] = new Emitter(95, 2.0E-4f, 10, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -20.0f, -40.0f, -80.0f }, new float[] { 250.0f, 80.0f, 80.0f, 10.0f }, new float[] { 10.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 0.25f, 0.4f, 0.6f }, new int[] { -1, 0, 0, 0 });
            Emitter.presets[4] = new Emitter(94, 3.0E-4f, 50, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -200.0f, -300.0f, 0.0f }, new float[] { 1.0f, 50.0f, 100.0f, 50.0f }, new float[] { 1.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 0.1f, 0.5f, 0.5f, 0.5f }, new int[] { -1, 0, 1, 1 });
            Emitter.presets[5] = new Emitter(108, 2.0E-4f, 50, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { -400.0f, -100.0f, 100.0f, 400.0f }, new float[] { 800.0f, 1000.0f, 1000.0f, 800.0f }, new float[] { 20.0f, 50.0f, 50.0f, 50.0f }, new float[] { 1.0f, 1.0f, 1.0f, 0.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 0.5f, 0.6f, 0.4f, 0.1f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[6] = new Emitter(108, 1.0E-4f, 20, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { -400.0f, -150.0f, 150.0f, 400.0f }, new float[] { 800.0f, 400.0f, 400.0f, 50.0f }, new float[] { 10.0f, 100.0f, 100.0f, 10.0f }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 0.4f, 0.5f, 0.4f, 0.5f }, new int[] { -1, 0, 0, 0 });
            Emitter.presets[7] = new Emitter(103, 5.0E-4f, 50, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 1.0f }, new float[] { 100.0f, 1.0f, 1.0f, 1.0f }, new float[] { 100.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.5f, 1.0f, 1.0f, 1.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.2f, 0.6f, 0.6f, 0.6f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[8] = new Emitter(97, 3.0E-4f, 10, 0.15f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, -20.0f, -40.0f }, new float[] { 20.0f, 70.0f, 20.0f, 20.0f }, new float[] { 20.0f, 70.0f, 20.0f, 20.0f }, new float[] { 0.5f, 1.0f, 0.2f, 0.01f }, new float[] { 0.0f, -0.1f, 0.1f, 0.2f }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new int[] { -1, -1, 1, 1 });
            Emitter.presets[9] = new Emitter(94, 5.0E-4f, 50, 0.1f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 1.0f }, new float[] { 1000.0f, 80.0f, 10.0f, 5.0f }, new float[] { 1000.0f, 80.0f, 10.0f, 5.0f }, new float[] { 0.01f, 0.5f, 1.0f, 0.1f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 1.0f, 0.6f, 0.5f, 0.4f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[14] = new Emitter(101, 0.008f, 1, 0.1f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 0.1f, 0.1f, 0.1f }, new float[] { 0.1f, 0.1f, 0.1f, 0.1f }, new float[] { 0.1f, 0.7f, 0.1f, 0.1f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 3.0f, 5.0f, 7.0f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[15] = new Emitter(101, 0.004f, 1, 0.1f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 0.1f, 0.1f, 0.1f }, new float[] { 0.1f, 0.1f, 0.1f, 0.1f }, new float[] { 0.1f, 0.3f, 0.5f, 0.1f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.1f, 3.0f, 5.0f, 7.0f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[10] = new Emitter(93, 0.001f, 80, 0.1f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, -10.0f }, new float[] { 10.0f, 500.0f, 20.0f, 10.0f }, new float[] { 10.0f, 500.0f, 20.0f, 10.0f }, new float[] { 0.5f, 1.0f, 0.8f, 0.001f }, new float[] { 0.0f, 0.1f, 0.2f, 0.2f }, new float[] { 1.0f, 1.0f, 1.0f, 1.2f }, new int[] { -1, -1, 1, 1 });
            Emitter.presets[11] = new Emitter(98, 0.002f, 20, -0.4f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -50.0f, -75.0f, -90.0f }, new float[] { 10.0f, 30.0f, 60.0f, 30.0f }, new float[] { 5.0f, 5.0f, 5.0f, 5.0f }, new float[] { 1.0f, 1.0f, 0.6f, 0.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 0.5f, 1.0f, 1.0f, 1.0f }, new int[] { -1, 0, 1, 1 });
            Emitter.presets[12] = new Emitter(99, 0.003f, 20, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 200.0f, 300.0f, 400.0f }, new float[] { 15.0f, 50.0f, 150.0f, 200.0f }, new float[] { 1.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 2.0f, 1.2f, 0.8f, 0.1f }, new int[] { -1, 0, 1, 1 });
            Emitter.presets[13] = new Emitter(100, 2.0E-4f, 14, 1.0f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { -200.0f, -150.0f, -40.0f, -30.0f }, new float[] { 120.0f, 100.0f, 50.0f, 150.0f }, new float[] { 250.0f, 200.0f, 80.0f, 60.0f }, new float[] { 0.01f, 0.8f, 1.0f, 0.01f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.2f, 0.6f, 0.5f, 0.2f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[16] = new Emitter(102, 0.001f, 20, -0.9f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -250.0f, -300.0f, 0.0f }, new float[] { 50.0f, 300.0f, 100.0f, 50.0f }, new float[] { 50.0f, 10.0f, 10.0f, 10.0f }, new float[] { 0.01f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 1.0f, 2.0f, 3.0f }, new float[] { 0.8f, 0.9f, 1.0f, 1.0f }, new int[] { -1, 0, 1, 1 });
            // Preset 17 is the one OverlayPainter.drawTiledBackground plays on every background
            // tile.
            Emitter.presets[17] = new Emitter(125, 4.0E-4f, 1, -0.01f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.01f, 1.0f, 1.0f, 0.01f }, new float[] { 0.0f, 0.0f, 0.25f, 0.25f }, new float[] { 0.01f, 1.0f, 1.0f, 0.01f }, new int[] { -1, -1, -1, -1 });
            Emitter.presets[18] = new Emitter(93, 0.0012f, 25, -0.7f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -35.0f, -50.0f, -100.0f }, new float[] { 15.0f, 35.0f, 50.0f, 100.0f }, new float[] { 1.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 0.8f, 0.5f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.5f, 1.2f, 2.5f, 5.0f }, new int[] { -1, 0, 1, 1 });
            Emitter.presets[19] = new Emitter(95, 0.0015f, 15, -0.2f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, -80.0f, -120.0f, 0.0f }, new float[] { 80.0f, 160.0f, 50.0f, 5.0f }, new float[] { 1.0f, 10.0f, 10.0f, 10.0f }, new float[] { 1.0f, 1.0f, 0.8f, 0.0f }, new float[] { 0.0f, 0.1f, -0.1f, 0.0f }, new float[] { 0.1f, 0.5f, 0.5f, 0.5f }, new int[] { -1, 0, 1, 2 });
            Emitter.presets[20] = new Emitter(94, 0.002f, 80, 0.1f, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f, -10.0f }, new float[] { 10.0f, 400.0f, 20.0f, 10.0f }, new float[] { 10.0f, 400.0f, 20.0f, 10.0f }, new float[] { 0.5f, 0.8f, 0.4f, 0.001f }, new float[] { 0.0f, 0.0f, 0.0f, 0.0f }, new float[] { 1.0f, 1.0f, 1.0f, 1.4f }, new int[] { -1, -1, 1, 1 });
            Emitter.initialized = true;
        }
    }

    /**
     * Plays a preset unrotated, with path scale and rotation factor both 1.
     */
    public static boolean play(final int preset, final float time, final float x, final float y) {
        return playScaled(preset, time, x, y, 0.0f, 1.0f, 1.0f);
    }

    /**
     * preset must be 0 to 20. The result is render's: true when no particle was drawn.
     */
    public static boolean playScaled(final int preset, final float time, final float x, final float y, final float angle, final float pathScale, final float rotationFactor) {
        return Emitter.presets[preset].render(time, x, y, angle, pathScale, rotationFactor);
    }

    // 48-bit linear congruential step; reseeded on every render so particles are reproducible
    private float nextRandom() {
        // Multiplies and adds, then keeps only the low 48 bits of the state. This is the same step
        // java.util.Random uses.
        this.seed = (0xFFFFFFFFFFFFL & 25214903917L * this.seed + 11L);
        // Takes bits 32 to 47, the top 16 bits of the state, and divides by 65536, so the result
        // lies in [0, 65535/65536].
        return (int)(0xFFFFL & this.seed >> 32) / 65536.0f;
    }

    public final boolean render(final float time, final float x, final float y, final float angle, final float pathScale, final float rotationFactor) {
        // Reseeding here makes each particle's path and start offset identical from frame to
        // frame. The order of nextRandom calls below fixes which random value goes to which
        // particle, so reordering them reshuffles every effect.
        this.seed = 0L;
        final float[] pathX = new float[4];
        final float[] pathY = new float[4];
        boolean nothingDrawn = true;
        final float scaledPath = pathScale * 0.74999994f;
        // Computed once per render, but used only when the angle test below applies a rotation.
        final float cos = MathUtil.cos(angle);
        final float sin = MathUtil.sin(angle);
        for (int i = 0; i < this.particleCount; ++i) {
            final float emitRate = this.emitRate;
            // Each particle draws its start offset first, then eight path values. For preset 11
            // (rate 0.002, jitter -0.4) at time 300, a draw of 0.5 gives phase 0.6 - 0.2 = 0.4.
            float phase = emitRate * time + this.jitter * this.nextRandom();
            for (int j = 0; j < 4; ++j) {
                // Centre-jittered control point: base plus (r - 0.5) times spread.
                pathX[j] = this.baseX[j] + (this.nextRandom() - 0.5f) * this.spreadX[j];
                pathY[j] = this.baseY[j] + (this.nextRandom() - 0.5f) * this.spreadY[j];
                // A child keyframe adds its parent's random displacement, which already includes
                // the grandparent's when parents chain. The parent must have a lower index, or its
                // pathX entry is not yet set for this particle. In preset 4, parents {-1, 0, 1, 1}
                // make keyframes 2 and 3 carry the offsets of both keyframes 0 and 1.
                if (this.parents[j] >= 0) {
                    final int parent = this.parents[j];
                    pathX[j] += pathX[parent] - this.baseX[parent];
                    pathY[j] += pathY[parent] - this.baseY[parent];
                }
            }
            // Looping presets draw every particle, while others draw only particles in [0, 1). For
            // preset 11, by time 700 every particle's phase is 1.4 - 0.4r, which is above 1.0.
            // Render then returns true and ParticlePool frees the slot.
            if (this.jitter == 1.0f || (!(phase < 0.0f) && !(phase >= 1.0f))) {
                float t = phase;
                // Wraps a looping particle's phase into its next cycle, so 2.3 becomes 0.3.
                if (t >= 1.0f) {
                    t -= (int)t;
                }
                // Curve points are scaled by scaledPath before rotation and before the x, y offset
                // is added. The three drawn values are not affected by pathScale.
                float offsetX = OverlayPainter.interpolateCubic(t, pathX[0], pathX[1], pathX[2], pathX[3]) * scaledPath;
                float offsetY = OverlayPainter.interpolateCubic(t, pathY[0], pathY[1], pathY[2], pathY[3]) * scaledPath;
                // Angles from -0.0001 to 0.001 inclusive skip the rotation and keep the unrotated
                // offset.
                if (angle > 0.001f || angle < -1.0E-4f) {
                    // rotatedX is held in a temporary because offsetY must be computed from the
                    // original offsetX.
                    final float rotatedX = cos * offsetX - sin * offsetY;
                    offsetY = offsetX * sin + offsetY * cos;
                    offsetX = rotatedX;
                }
                // life split into three keyframe segments
                final float segmentPos = t * 3.0f;
                // For non-negative time the phase is in [0, 1), so segment is 0..2 and segment + 1
                // stays within the four keyframes. Phase 0.5 gives 1.5, halfway between keyframes
                // 1 and 2.
                final int segment = (int)segmentPos;
                // The fraction within the segment, used as the blend weight for each keyframe
                // pair.
                final float blend = segmentPos - segment;
                // With alphas {1, 1, 0.8, 0} and t = 0.9, segmentPos is 2.7, so alpha = 0.8 + (0 -
                // 0.8) * 0.7 = 0.24.
                final float alpha = this.alphas[segment] + (this.alphas[segment + 1] - this.alphas[segment]) * blend;
                final float size = this.sizes[segment] + (this.sizes[segment + 1] - this.sizes[segment]) * blend;
                // rotationFactor scales only the rotation keyframe, not alpha or size.
                final float rotation = rotationFactor * (this.rotations[segment] + blend * (this.rotations[segment + 1] - this.rotations[segment]));
                Sprite.draw(this.textureId, offsetX + x, offsetY + y, false, size, alpha, rotation);
                nothingDrawn = false;
            }
        }
        // True means no particle was within its life on this call, and ParticlePool.updateAll uses
        // that to free the slot. A looping preset with at least one particle always returns false.
        return nothingDrawn;
    }
}
