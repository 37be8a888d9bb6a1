/*
 * Simulates and draws rectangular wave surfaces laid over obstacles, all held in static parallel
 * arrays indexed by slot. init must run first to size the arrays and clear Config.lastIndex.
 * addWave then fills each slot with an obstacle id, a signed amplitude and a particle emitter.
 * update advances the per-slot phases and tracks which flagged obstacle Config.lastIndex points
 * at, firing a trigger and a particle spawn when that changes. applyImpulse pushes an entity
 * sideways on a slot's obstacle, and render/draw fill each visible surface with a rippling top
 * edge before rendering that slot's emitter.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.engine.MathUtil;
import large.engine.ScreenFill;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.scene.Camera;

public final class WaveEffect {
    /**
     * Obstacle id per slot; the same index selects the slot's entry in every other array below.
     */
    private static short[] targetIds;
    /**
     * 0 for a positive amplitude, 1 for a negative one and 2 for zero, as set by addWave.
     */
    private static short[] directions;
    /**
     * Magnitude only; the sign is kept in directions.
     */
    private static int[] amplitudes;
    /**
     * Per-slot sine phase shift that update moves every call, so the ripple pattern travels across
     * the surface.
     */
    private static float[] phases;
    private static Emitter[] layers;
    /**
     * Sum of update deltas, handed to each emitter as its clock.
     */
    private static float elapsed;
    /**
     * Separate accumulator that draw turns into the current ripple height.
     */
    private static float time = 0;
    /**
     * Obstacle index last taken from Config.lastIndex, or -1 when nothing is selected.
     */
    private static int selected = -1;
    /**
     * age, stepCount and frameCount count update calls while a selection exists and return to zero
     * when a new one is made.
     */
    private static int age = 0;
    /**
     * posX of entity 0 captured at selection time, also used as the spawn x.
     */
    private static int effectId = 0;
    private static int stepCount = 0;
    private static int frameCount = 0;

    public static void render() {
        draw();
    }

    public static void update(float delta) {
        // Before init, or with zero slots, nothing advances, including elapsed and time.
        if (targetIds == null || targetIds.length == 0) {
            return;
        }

        elapsed += delta;

        // Counting happens before the selection check, so a newly selected obstacle leaves this
        // call with its counters at zero.
        if (selected != -1) {
            stepCount++;
            frameCount++;
            age++;
        }

        // A new selection needs a set index that differs from the current one and whose obstacle
        // has flag bit 32; a repeated or unflagged index leaves the state as it is.
        if (Config.lastIndex != -1 && Config.lastIndex != selected && (Obstacle.flags[Config.lastIndex] & 32) > 0) {
            selected = Config.lastIndex;
            age = 0;
            effectId = EntityState.posX[0];
            stepCount = 0;
            frameCount = 0;

            EffectTriggers.triggerRight(EntityState.posX[0], EntityState.posY[0]);
            // The spawn height is the obstacle's centerY minus halfHeight, plus entity 0's radius.
            ParticlePool.spawn(19, effectId, Obstacle.centerY[Config.lastIndex] - Obstacle.halfHeight[Config.lastIndex] + EntityState.radius[0], 1.0f);

        } else if (Config.lastIndex == -1) {
            selected = -1;
            age = 0;
        }

        time += delta;

        // The phase step is per call and not scaled by delta: amplitude 150000 moves it by 0.1,
        // downward for direction 0 and upward for direction 1; direction 2 has amplitude 0 and
        // stays put.
        for (int i = 0; i < targetIds.length; i++) {
            if (directions[i] > 0) {
                phases[i] += (amplitudes[i] / 1500000.0F);
            } else {
                phases[i] -= (amplitudes[i] / 1500000.0F);
            }
        }
    }

    /**
     * Must run before addWave or update; every slot starts with target id 0, amplitude 0 and no
     * emitter.
     */
    public static void init(int targetCount) {
        targetIds = new short[targetCount];
        directions = new short[targetCount];
        amplitudes = new int[targetCount];
        phases = new float[targetCount];
        layers = new Emitter[targetCount];
        Config.lastIndex = -1;
    }

    /**
     * Linear search for the first slot whose target is objectId; when none matches, the entity is
     * left untouched.
     */
    public static void applyImpulse(int entityId, int objectId) {
        int indexForObject = -1;
        for (int i = 0; i < targetIds.length; i++) {
            if (targetIds[i] == objectId) {
                indexForObject = i;
                break;
            }
        }

        if (indexForObject != -1) {
            int entityBottom = Obstacle.centerY[objectId] - Obstacle.halfHeight[objectId];
            // When posY exceeds centerY minus halfHeight, it is first moved back by the scaled
            // 0x10000 step.
            if (EntityState.posY[entityId] > entityBottom) {
                EntityState.posY[entityId] -= OverlayPainter.scaleInt(0x10000);
            }

            // The distance becomes a fixed-point fraction of the obstacle's full height through
            // Label.fixedDivide, and the multiplier 2 * fraction + 0x08000 grows linearly with it,
            // so entities farther from that edge are pushed harder.
            int absDistance = Math.abs(EntityState.posY[entityId] - entityBottom);
            int distanceFactor = Label.fixedDivide(absDistance, Obstacle.halfHeight[objectId] * 2);
            int offset = Label.fixedMultiply(amplitudes[indexForObject], ((2 * distanceFactor) + 0x08000));

            // Direction 0 adds the scaled offset to posX and 1 subtracts it; direction 2 matches
            // no case and leaves posX alone.
            switch (directions[indexForObject]) {
                case 0:
                    EntityState.posX[entityId] = EntityState.posX[entityId] + OverlayPainter.scaleInt(offset);
                    break;
                case 1:
                    EntityState.posX[entityId] = EntityState.posX[entityId] - OverlayPainter.scaleInt(offset);
                    break;
            }
        }
    }

    /**
     * Expects init to have sized the arrays and index to lie within them; objectId must be a valid
     * Obstacle index because its half sizes are read here.
     */
    public static void addWave(int index, int objectId, int amplitude) {
        targetIds[index] = (short) objectId;
        amplitudes[index] = Math.abs(amplitude);

        if (amplitude > 0) {
            directions[index] = 0;
        } else if (amplitude < 0) {
            directions[index] = 1;
        } else {
            directions[index] = 2;
        }

        phases[index] = 0.0f;

        Emitter emitterTemplate;

        float width = Camera.scaleLength(Obstacle.halfWidth[objectId]);
        float height = Camera.scaleLength(Obstacle.halfHeight[objectId]);

        // With zero amplitude the first position array is all zero and the second spans height to
        // -height, and the rate comes from the height; scaled width 100 and height 50 give a count
        // of 10.
        if (directions[index] == 2) {
            emitterTemplate = new Emitter(
                95,
                (height / 200000.0f),
                (int) (width * height * .002f),
                1,
                new float[] {
                    0, 0, 0, 0
                },
                new float[] {
                    height, .3f * height, -.3f * height, -height
                },
                new float[] {
                    (width * 2) - 40, 80, 80, 20
                },
                new float[] {
                    1, 10, 10, 1
                },
                new float[] {
                    1, 1, 0.8f, 0
                },
                new float[] {
                    0, 0, 0, 0
                },
                new float[] {
                    .1f, .25f, .4f, .6f
                },
                new int[] {
                    -1, 0, 0, 0
                }
            );
        } else {
            // For moving waves the first array spans -width*dir to width*dir, so dir -1 mirrors
            // it, and the rate comes from the amplitude, where 100000000 yields 1.
            float dir;
            if (directions[index] == 1) {
                dir = -1;
            } else {
                dir = 1;
            }

            emitterTemplate = new Emitter(
                95,
                (amplitudes[index] / 100000000.0f),
                (int) (width * height * .002f),
                1,
                new float[] {
                    (-width * dir), (-width * .3f * dir), (width * .3f) * dir, (width * dir)
                },
                new float[] {
                    0, 0, 0, 0
                },
                new float[] {
                    1, 20, 20, 1
                },
                new float[] {
                    (height * 2) - 40, 60, 60, 1
                },
                new float[] {
                    0.1f, 0.8f, 0.8f, 0.1f
                },
                new float[] {
                    0, 0, 0, 0
                },
                new float[] {
                    .4f, .5f, .4f, .5f
                },
                new int[] {
                    -1, 0, 0, 0
                }
            );
        }

        layers[index] = emitterTemplate;
    }

    public static void draw() {
        if (targetIds != null) {
            ScreenFill.setColor(1990059);

            for (int index = 0; index < targetIds.length; index++) {
                short targetId = targetIds[index];

                int topLeftScreenX = Camera.worldToScreenX(Obstacle.centerX[targetId] - Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] - Obstacle.halfHeight[targetId]);
                int topLeftScreenY = Camera.worldToScreenY(Obstacle.centerX[targetId] - Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] - Obstacle.halfHeight[targetId]);
                int topRightScreenX = Camera.worldToScreenX(Obstacle.centerX[targetId] + Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] - Obstacle.halfHeight[targetId]);
                int topRightScreenY = Camera.worldToScreenY(Obstacle.centerX[targetId] + Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] - Obstacle.halfHeight[targetId]);
                int bottomRightScreenX = Camera.worldToScreenX(Obstacle.centerX[targetId] + Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] + Obstacle.halfHeight[targetId]);
                int bottomRightScreenY = Camera.worldToScreenY(Obstacle.centerX[targetId] + Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] + Obstacle.halfHeight[targetId]);
                int bottomLeftScreenX = Camera.worldToScreenX(Obstacle.centerX[targetId] - Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] + Obstacle.halfHeight[targetId]);
                int bottomLeftScreenY = Camera.worldToScreenY(Obstacle.centerX[targetId] - Obstacle.halfWidth[targetId], Obstacle.centerY[targetId] + Obstacle.halfHeight[targetId]);

                // A box passes when at least one corner x is at or above 0 and at least one is at
                // or below 800, and likewise for y against 480; corners at x -100 and 900 count as
                // visible.
                boolean visibleHorizontally = ((topLeftScreenX >= 0 || topRightScreenX >= 0 || bottomRightScreenX >= 0 || bottomLeftScreenX >= 0) && (topLeftScreenX <= 800 || topRightScreenX <= 800 || bottomRightScreenX <= 800 || bottomLeftScreenX <= 800));
                boolean visibleVertically = ((topLeftScreenY >= 0 || topRightScreenY >= 0 || bottomRightScreenY >= 0 || bottomLeftScreenY >= 0) && (topLeftScreenY <= 480 || topRightScreenY <= 480 || bottomRightScreenY <= 480 || bottomLeftScreenY <= 480));

                if (!visibleHorizontally || !visibleVertically) {
                    continue;
                }

                int step = 15;
                float width = Camera.scale * 5.5f;
                // The local shadows the static field, hence the qualified reference; dividing by
                // 1500 makes the ripple height swing slowly between -width and width as time
                // grows.
                float time = WaveEffect.time / 1500;
                float wave = (MathUtil.sin(time) * width);
                float wavelength1 = Camera.scale * 101.3f;

                float width2 = Camera.scale * 4.5f;
                float time2 = WaveEffect.time / 1500;
                float wave2 = (MathUtil.sin(0.25f + time2) * width2);
                float wavelength2 = Camera.scale * 59.0f;

                // previousOffset starts at 0, so the leftmost strip rises from the unshifted
                // corner.
                int i = topLeftScreenX;
                int previousOffset = 0;

                // Fill the surface in vertical strips whose top edge follows two summed sine waves
                while ((i + step) < topRightScreenX) {
                    int offset = (int) (MathUtil.sin(phases[index] + ((i - topLeftScreenX) / wavelength1)) * wave
                            + MathUtil.sin(phases[index] + .17f + ((i - topLeftScreenX) / wavelength2)) * wave2);

                    // Two triangles form one quad whose top runs from the previous strip's offset
                    // to this one's, so adjacent strips share edges and leave no gaps.
                    ScreenFill.fillTriangle(i, topLeftScreenY + previousOffset, i + step, topRightScreenY + offset, i + step, bottomRightScreenY);
                    ScreenFill.fillTriangle(i + step, bottomRightScreenY, i, bottomLeftScreenY, i, topLeftScreenY + previousOffset);

                    previousOffset = offset;
                    i = i + step;
                }

                // d covers the last strip of at most one step, and its top right uses
                // topRightScreenY with no offset, pinning the right edge; with left 0 and right
                // 40, the strips are 0-15 and 15-30, then d is 10.
                int d = topRightScreenX - i;

                ScreenFill.fillTriangle(i, topLeftScreenY + previousOffset, i + d, topRightScreenY, i + d, bottomRightScreenY);
                ScreenFill.fillTriangle(i + d, bottomRightScreenY, i, bottomLeftScreenY, i, topLeftScreenY + previousOffset);

                // The emitter is drawn at the midpoint between the top-left and bottom-right
                // corners, with the camera angle and the camera scale on both axes.
                layers[index].render(elapsed, (topLeftScreenX + ((topRightScreenX - topLeftScreenX) * (.5f))), (topLeftScreenY + ((bottomRightScreenY - topLeftScreenY) * (.5f))), Camera.getAngle(), Camera.getScale(), Camera.getScale());
            }
        }
    }
}
