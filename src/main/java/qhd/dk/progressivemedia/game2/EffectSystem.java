/*
 * Draws animated wave-topped quads over a set of level obstacles and pushes bodies that touch
 * them, with one slot per obstacle that also owns a particle emitter. allocate sizes the slot
 * arrays, and configure must then fill every slot before render runs, because render calls emit on
 * each slot's emitter. update advances the clocks and per-slot phases that render reads, and
 * tracks which bit-32 obstacle body 0 is grounded on. applyForce is the per-contact push, and its
 * direction comes from the slot mode that configure derived from the sign of its parameter.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.effect.ParticlePool;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.game.MathUtil;
import qhd.game.Primitives;

/**
 * Renders and animates scenario-specific visual effects for selected level bodies.
 */
public final class EffectSystem {
    /**
     * Obstacle index for each slot; render draws one quad per entry and applyForce searches it
     * linearly.
     */
    private static short[] obstacleIndices;
    /**
     * 0 when configure got a positive parameter, 1 for negative, 2 for zero; selects push
     * direction and emitter shape.
     */
    private static short[] emitterModes;
    /**
     * Magnitude of the configure parameter; scales both the push force and the per-update phase
     * change.
     */
    private static int[] emitterRates;
    private static float[] phases;
    private static ParticleSystem[] emitters;
    /**
     * Sum of update deltas passed to emit; time below sums the same deltas but only drives wave
     * amplitude.
     */
    private static float elapsed;
    private static float time = 0.0F;
    /**
     * Obstacle with kind bit 32 that update last switched to, or -1; the counters below restart
     * when it changes.
     */
    private static int trackedObstacle = -1;
    private static int trackAge = 0;
    private static int trackStartX = 0;
    private static int frameCounter = 0;
    private static int stepCounter = 0;

    public static void draw() {
        render();
    }

    public static void render() {
        if (obstacleIndices == null) {
            return;
        }
        Primitives.setColorPacked(1990059);

        for (int i = 0; i < obstacleIndices.length; i++) {
            short index = obstacleIndices[i];
            // Corners run top-left, top-right, bottom-right, bottom-left in world space, with
            // centerY minus half-height as the top edge; each coordinate is mapped separately
            // because the camera transform takes both.
            int x0 = Camera.worldToScreenX(
                Obstacles.centerX[index] - Obstacles.halfWidths[index],
                Obstacles.centerY[index] - Obstacles.halfHeights[index]
            );
            int y0 = Camera.worldToScreenY(
                Obstacles.centerX[index] - Obstacles.halfWidths[index],
                Obstacles.centerY[index] - Obstacles.halfHeights[index]
            );
            int x1 = Camera.worldToScreenX(
                Obstacles.centerX[index] + Obstacles.halfWidths[index],
                Obstacles.centerY[index] - Obstacles.halfHeights[index]
            );
            int y1 = Camera.worldToScreenY(
                Obstacles.centerX[index] + Obstacles.halfWidths[index],
                Obstacles.centerY[index] - Obstacles.halfHeights[index]
            );
            int x2 = Camera.worldToScreenX(
                Obstacles.centerX[index] + Obstacles.halfWidths[index],
                Obstacles.centerY[index] + Obstacles.halfHeights[index]
            );
            int y2 = Camera.worldToScreenY(
                Obstacles.centerX[index] + Obstacles.halfWidths[index],
                Obstacles.centerY[index] + Obstacles.halfHeights[index]
            );
            int x3 = Camera.worldToScreenX(
                Obstacles.centerX[index] - Obstacles.halfWidths[index],
                Obstacles.centerY[index] + Obstacles.halfHeights[index]
            );
            int y3 = Camera.worldToScreenY(
                Obstacles.centerX[index] - Obstacles.halfWidths[index],
                Obstacles.centerY[index] + Obstacles.halfHeights[index]
            );

            // skip bodies whose corners are all off screen
            if (!((x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0) && (x0 <= 960 || x1 <= 960 || x2 <= 960 || x3 <= 960)
                && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0) && (y0 <= 540 || y1 <= 540 || y2 <= 540 || y3 <= 540))) {
                // A quad is culled only when all four corners lie past the same edge of the 960 by
                // 540 area, so one straddling a corner still draws.
                continue;
            }

            // Two sine layers whose amplitudes oscillate with time, their arguments 0.25 apart,
            // with spatial periods of 101.3 and 59 pixels; all four values scale with zoom.
            float amplitude = Camera.zoom * 5.5F * MathUtil.sinTurns(time / 1500.0F);
            float waveLengthX = Camera.zoom * 101.3F;
            float amplitude2 = Camera.zoom * 4.5F * MathUtil.sinTurns(0.25F + time / 1500.0F);
            float waveLengthX2 = Camera.zoom * 59.0F;

            // currentX carries the vertical wave offset of the previous strip's right edge;
            // starting at 0 pins the wave to the top-left corner.
            int currentX = 0;
            int x;
            // Each full 15-pixel strip is two triangles forming a quad whose top edge runs from
            // the previous offset to the new one, so neighbouring strips share edges without gaps.
            for (x = x0; x + 15 < x1; x += 15) {
                int waveY = (int) (amplitude * MathUtil.sinTurns(phases[i] + (x - x0) / waveLengthX)
                    + amplitude2 * MathUtil.sinTurns(phases[i] + 0.17F + (x - x0) / waveLengthX2));
                Primitives.fillTriangle(x, y0 + currentX, x + 15, y1 + waveY, x + 15, y2);
                Primitives.fillTriangle(x + 15, y2, x, y3, x, y0 + currentX);
                currentX = waveY;
            }

            // Leftover width is 0 to 15: for x0 = 100 and x1 = 140 strips start at 100 and 115,
            // the loop stops at 130, and remaining is 10. This strip ends at offset 0, pinning the
            // wave to the top-right corner.
            int remaining = x1 - x;
            Primitives.fillTriangle(x, y0 + currentX, x + remaining, y1 + 0, x + remaining, y2);
            Primitives.fillTriangle(x + remaining, y2, x, y3, x, y0 + currentX);

            // The emitter sits midway between x0 and x1 and between y0 and y2; camera zoom fills
            // both scale arguments.
            emitters[i].emit(elapsed, x0 + (x1 - x0) * 0.5F, y0 + (y2 - y0) * 0.5F, Camera.getAngle(), Camera.getZoom(), Camera.getZoom());
        }
    }

    /**
     * Updates elapsed time, tracks scenario activation transitions, and advances wave phases.
     *
     * @param deltaTime frame time
     */
    public static void update(float deltaTime) {
        if (obstacleIndices == null || obstacleIndices.length == 0) {
            return;
        }
        elapsed += deltaTime;
        // Counters tick only while an obstacle is tracked.
        if (trackedObstacle != -1) {
            frameCounter++;
            stepCounter++;
            trackAge++;
        }
        // Tracking switches when groundObstacle names a new obstacle with kind bit 32. Entering one
        // plays a sound and spawns effect 19 at body 0's x, at the obstacle top offset by body 0's
        // radius. An obstacle without bit 32 leaves the previous tracking in place.
        if (LevelLoader.groundObstacle != -1 && LevelLoader.groundObstacle != trackedObstacle
            && (Obstacles.kinds[LevelLoader.groundObstacle] & 32) > 0) {
            trackedObstacle = LevelLoader.groundObstacle;
            trackAge = 0;
            trackStartX = BodyState.posX[0];
            frameCounter = 0;
            stepCounter = 0;
            SoundEffects.playFar(BodyState.posX[0], BodyState.posY[0]);
            ParticlePool.spawn(19, trackStartX, Obstacles.centerY[LevelLoader.groundObstacle]
                - Obstacles.halfHeights[LevelLoader.groundObstacle] + BodyState.radius[0], 1.0F);
        } else if (LevelLoader.groundObstacle == -1) {
            trackedObstacle = -1;
            trackAge = 0;
        }
        time += deltaTime;
        // Phase steps by rate / 1500000 per call, not scaled by deltaTime: a rate of 150000 moves
        // it 0.1 per update. Mode 0 decreases it, modes 1 and 2 increase it, and mode 2 has rate 0
        // so it stays put.
        for (int i = 0; i < obstacleIndices.length; i++) {
            if (emitterModes[i] > 0) {
                phases[i] += emitterRates[i] / 1500000.0F;
            } else {
                phases[i] -= emitterRates[i] / 1500000.0F;
            }
        }
    }

    /**
     * Allocates emitter arrays for scenario effects.
     *
     * @param count number of emitter slots
     */
    public static void allocate(int count) {
        // New slots start zeroed, so emitters are null and obstacleIndices are 0 until configure
        // fills each slot.
        obstacleIndices = new short[count];
        emitterModes = new short[count];
        emitterRates = new int[count];
        phases = new float[count];
        emitters = new ParticleSystem[count];
        // Resets groundObstacle so the next update drops any tracked obstacle.
        LevelLoader.groundObstacle = -1;
    }

    /**
     * Applies directional force from a gust obstacle to a target body.
     *
     * @param targetBody body being pushed
     * @param gustObstacle gust obstacle pushing it
     */
    public static void applyForce(int targetBody, int gustObstacle) {
        // Linear scan for the emitter slot. An obstacle with no slot is left untouched.
        int emitterIndex = -1;
        for (int i = 0; i < obstacleIndices.length; i++) {
            if (obstacleIndices[i] == gustObstacle) {
                emitterIndex = i;
                break;
            }
        }
        if (emitterIndex == -1) {
            return;
        }

        // A body with a larger y than the top edge is first lifted by scaleByTime(65536).
        int topY = Obstacles.centerY[gustObstacle] - Obstacles.halfHeights[gustObstacle];
        if (BodyState.posY[targetBody] > topY) {
            BodyState.posY[targetBody] -= GameMath.scaleByTime(65536);
        }
        // factor grows with the body's distance from topY relative to the full height; at topY it
        // is 0, so acceleration bottoms out at 32768 and rises by twice the factor.
        int factor = FixedMath.divide(Math.abs(BodyState.posY[targetBody] - topY), Obstacles.halfHeights[gustObstacle] * 2);
        int acceleration = (factor * 2 + 32768);
        int force = FixedMath.multiply(emitterRates[emitterIndex], acceleration);

        // Mode 2 has no case, so a zero-parameter obstacle only applies the lift above.
        switch (emitterModes[emitterIndex]) {
            case 0:
                BodyState.posX[targetBody] += GameMath.scaleByTime(force);
                break;
            case 1:
                BodyState.posX[targetBody] -= GameMath.scaleByTime(force);
                break;
        }
    }

    /**
     * Configures one emitter slot from level obstacle data.
     *
     * @param slotIndex    target emitter slot
     * @param obstacleIndex source obstacle index
     * @param systemParams wave direction/intensity encoded in sign
     */
    public static void configure(int slotIndex, int obstacleIndex, int systemParams) {
        obstacleIndices[slotIndex] = (short) obstacleIndex;
        emitterRates[slotIndex] = Math.abs(systemParams);
        if (systemParams > 0) {
            emitterModes[slotIndex] = 0;
        } else if (systemParams < 0) {
            emitterModes[slotIndex] = 1;
        } else {
            emitterModes[slotIndex] = 2;
        }
        phases[slotIndex] = 0.0F;

        // Sizes go through Camera.toScreenScale, and the emitter count is area * 0.002 truncated:
        // half-sizes 100 and 50 give area 5000 and a count of 10.
        float bodyHalfWidth = Camera.toScreenScale(Obstacles.halfWidths[obstacleIndex]);
        float bodyHalfHeight = Camera.toScreenScale(Obstacles.halfHeights[obstacleIndex]);
        float area = bodyHalfWidth * bodyHalfHeight;
        if (emitterModes[slotIndex] == 2) {
            // Mode 2 spreads the second curve from +halfHeight to -halfHeight with a zero first
            // curve, and takes its second argument from the height because its rate is 0.
            emitters[slotIndex] = new ParticleSystem(
                95,
                bodyHalfHeight / 200000.0F,
                (int) (area * 0.002F),
                1.0F,
                new float[]{0.0F, 0.0F, 0.0F, 0.0F},
                new float[]{bodyHalfHeight, 0.3F * bodyHalfHeight, -bodyHalfHeight * 0.3F, -bodyHalfHeight},
                new float[]{bodyHalfWidth * 2.0F - 40.0F, 80.0F, 80.0F, 20.0F},
                new float[]{1.0F, 10.0F, 10.0F, 1.0F},
                new float[]{1.0F, 1.0F, 0.8F, 0.0F},
                new float[]{0.0F, 0.0F, 0.0F, 0.0F},
                new float[]{0.1F, 0.25F, 0.4F, 0.6F},
                new int[]{-1, 0, 0, 0}
            );
            return;
        }

        // Modes 0 and 1 run the first curve across the width instead, mirrored so mode 1 starts at
        // +halfWidth, and scale the second argument by the rate.
        float direction = emitterModes[slotIndex] == 1 ? -1.0F : 1.0F;
        emitters[slotIndex] = new ParticleSystem(
            95,
            emitterRates[slotIndex] / 100000000.0F,
            (int) (area * 0.002F),
            1.0F,
            new float[]{-bodyHalfWidth * direction, -bodyHalfWidth * 0.3F * direction, 0.3F * bodyHalfWidth * direction, direction * bodyHalfWidth},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{1.0F, 20.0F, 20.0F, 1.0F},
            new float[]{bodyHalfHeight * 2.0F - 40.0F, 60.0F, 60.0F, 1.0F},
            new float[]{0.1F, 0.8F, 0.8F, 0.1F},
            new float[]{0.0F, 0.0F, 0.0F, 0.0F},
            new float[]{0.4F, 0.5F, 0.4F, 0.5F},
            new int[]{-1, 0, 0, 0}
        );
    }
}
