/*
 * Keeps one slot per registered zone in parallel arrays (zone id, direction, strength, wave phase,
 * particle emitter) and uses them to drift bodies sideways and to draw an animated band per zone.
 * init must run first to size the arrays, then addSegment fills each slot. update advances time
 * and each slot's phase, and watches LevelLoader.lastLevelId for entry into a zone whose
 * layerFlags has bit 32. drawRibbons reads the phases and totalTime to shape each band's wavy
 * edge. applyImpulse is called per body and zone and only acts on zones that have a slot.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.render.GraphicsCalls;
import zallavel.render.MathUtil;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.FixedMath;

/**
 * Per-zone band effect: for each registered zone, draws a rectangular band
 * with a sinusoidally animated edge and a particle emitter, and pushes bodies
 * inside the zone sideways. When the player reaches a zone flagged 0x20,
 * plays a sound at the player and spawns particle effect 19.
 */
public final class TrailEffect {

    /**
     * Parallel arrays indexed by slot, all allocated together in init; segmentIds holds the zone
     * id used to index the ZoneCollider tables.
     */
    private static short[] segmentIds;
    private static short[] directions;
    private static int[] magnitudes;
    private static float[] phases;
    private static ParticleEmitter[] shapes;
    /**
     * Time summed from update's dt and passed to every emitter's drawParticles; init does not
     * reset it or totalTime.
     */
    private static float elapsed;

    private static float totalTime = 0.0f;
    /**
     * Zone id of the last triggered bit-32 zone, or -1 when none; the tick counters below count
     * update calls since that trigger.
     */
    private static int trackedIndex = -1;
    private static int trackTicks = 0;
    private static int anchorX = 0;
    private static int hitTicks = 0;
    private static int lastTicks = 0;

    public static void draw() {
        drawRibbons();
    }

    public static void update(float dt) {
        // Before init, or with zero slots, update returns at once, so neither time value advances.
        if (segmentIds == null || segmentIds.length == 0) return;
        elapsed += dt;
        // The counters only run while a zone is tracked.
        if (trackedIndex != -1) {
            hitTicks++;
            lastTicks++;
            trackTicks++;
        }
        // Requiring an id different from trackedIndex makes the sound and effect fire once per
        // entry rather than on every update spent in the zone.
        if (LevelLoader.lastLevelId != -1 && LevelLoader.lastLevelId != trackedIndex &&
            (ZoneCollider.layerFlags[LevelLoader.lastLevelId] & 32) > 0) {
            trackedIndex = LevelLoader.lastLevelId;
            trackTicks = 0;
            anchorX = BodyState.posX[0];
            hitTicks = 0;
            lastTicks = 0;
            SoundPlayer.playShotAt(BodyState.posX[0], BodyState.posY[0]);
            // Spawn height is the zone's top edge (center minus half-height) plus body 0's radius.
            ParticlePool.spawn(19, anchorX,
                ZoneCollider.centersY[LevelLoader.lastLevelId]
                    - ZoneCollider.halfHeights[LevelLoader.lastLevelId]
                    + BodyState.radius[0], 1.0f);
        } else if (LevelLoader.lastLevelId == -1) {
            // Clearing the tracked id here lets the same zone trigger again after the body leaves
            // every zone.
            trackedIndex = -1;
            trackTicks = 0;
        }
        totalTime += dt;
        // The phase step is not scaled by dt: a magnitude of 1500000 moves the phase by exactly
        // 1.0 per call. Zero-strength slots store magnitude 0, so their phase never moves.
        for (int i = 0; i < segmentIds.length; i++) {
            if (directions[i] > 0) {
                phases[i] += magnitudes[i] / 1500000.0f;
            } else {
                phases[i] -= magnitudes[i] / 1500000.0f;
            }
        }
    }

    public static void init(int count) {
        segmentIds = new short[count];
        directions = new short[count];
        magnitudes = new int[count];
        phases = new float[count];
        shapes = new ParticleEmitter[count];
        // trackedIndex is not reset here, only the level's current zone id.
        LevelLoader.lastLevelId = -1;
    }

    /** Pushes a body laterally inside the zone whose id is tableIdx. */
    public static void applyImpulse(int bodyIdx, int tableIdx) {
        int i;
        // Linear search for the slot holding this zone id; with duplicates the first slot wins,
        // and an unregistered zone leaves i at -1 so nothing moves.
        for (i = 0; i < segmentIds.length; i++) {
            if (segmentIds[i] == tableIdx) {
                break;
            }
        }
        if (i == segmentIds.length) {
            i = -1;
        }
        if (i != -1) {
            int mag;
            int top = ZoneCollider.centersY[tableIdx] - ZoneCollider.halfHeights[tableIdx];
            // A body whose y is greater than the top edge is first shifted toward it by
            // toScaledInt(65536).
            if (BodyState.posY[bodyIdx] > top) {
                BodyState.posY[bodyIdx] -= GameUtil.toScaledInt(65536);
            }
            // The factor is the ratio of the body's distance from the top edge to the full zone
            // height (twice halfHeights), doubled, plus 32768; a body farther from the top edge
            // gets a larger push.
            mag = FixedMath.fixedMul(magnitudes[i],
                FixedMath.fixedDiv(Math.abs(BodyState.posY[bodyIdx] - top),
                    ZoneCollider.halfHeights[tableIdx] * 2) * 2
                    + 32768);
            // Direction 2 (zero strength) has no case, so such zones never move bodies.
            switch (directions[i]) {
                case 0:
                    BodyState.posX[bodyIdx] += GameUtil.toScaledInt(mag);
                    break;
                case 1:
                    BodyState.posX[bodyIdx] -= GameUtil.toScaledInt(mag);
                    break;
            }
        }
    }

    /** Registers a zone slot for zone tableIdx with a signed strength (sign gives the direction). */
    public static void addSegment(int slotIdx, int tableIdx, int value) {
        float particleSize;
        ParticleEmitter emitter;
        // slotIdx must be below the count given to init.
        segmentIds[slotIdx] = (short) tableIdx;
        magnitudes[slotIdx] = Math.abs(value);
        // Example: a value of -300 stores magnitude 300 and direction 1; a value of 0 gives
        // direction 2.
        if (value > 0) {
            directions[slotIdx] = 0;
        } else if (value < 0) {
            directions[slotIdx] = 1;
        } else {
            directions[slotIdx] = 2;
        }
        phases[slotIdx] = 0.0f;
        // Half-sizes are converted to pixels so the emitter shape matches the drawn band.
        float width = Camera.scaleToPixels(ZoneCollider.halfWidths[tableIdx]);
        float height = Camera.scaleToPixels(ZoneCollider.halfHeights[tableIdx]);
        // The third argument is width times height times 0.002, so a 200 by 100 pixel half-size
        // gives 40. A zero-strength band spreads its offsets vertically by height, and its second
        // argument comes from height, not strength.
        if (directions[slotIdx] == 2) {
            emitter = new ParticleEmitter(95, height / 200000.0f,
                (int) (width * height * 0.002f), 1.0f,
                new float[] { 0.0f, 0.0f, 0.0f, 0.0f },
                new float[] { height, height * 0.3f, (-height) * 0.3f, -height },
                new float[] { width * 2.0f - 40.0f, 80.0f, 80.0f, 20.0f },
                new float[] { 1.0f, 10.0f, 10.0f, 1.0f },
                new float[] { 1.0f, 1.0f, 0.8f, 0.0f },
                new float[] { 0.0f, 0.0f, 0.0f, 0.0f },
                new float[] { 0.1f, 0.25f, 0.4f, 0.6f },
                new int[] { -1, 0, 0, 0 });
        } else {
            // The sign flips the horizontal offsets so a direction-1 band's particles mirror a
            // direction-0 band's.
            if (directions[slotIdx] == 1) {
                particleSize = -1.0f;
            } else {
                particleSize = 1.0f;
            }
            emitter = new ParticleEmitter(95, magnitudes[slotIdx] / 100000000.0f,
                (int) (width * height * 0.002f), 1.0f,
                new float[] { (-width) * particleSize, (-width) * 0.3f * particleSize,
                    width * 0.3f * particleSize, width * particleSize },
                new float[] { 0.0f, 0.0f, 0.0f, 0.0f },
                new float[] { 1.0f, 20.0f, 20.0f, 1.0f },
                new float[] { height * 2.0f - 40.0f, 60.0f, 60.0f, 1.0f },
                new float[] { 0.1f, 0.8f, 0.8f, 0.1f },
                new float[] { 0.0f, 0.0f, 0.0f, 0.0f },
                new float[] { 0.4f, 0.5f, 0.4f, 0.5f },
                new int[] { -1, 0, 0, 0 });
        }
        shapes[slotIdx] = emitter;
    }

    public static void drawRibbons() {
        if (segmentIds == null) {
            return;
        }
        // One colour is set for all bands.
        GraphicsCalls.setColorHex(1990059);
        for (int i = 0; i < segmentIds.length; i++) {
            int x0, y0, x1, y1, x2, y2, x3, y3;
            short zone = segmentIds[i];
            // Each corner is projected with both world coordinates: 0 is (-w,-h), 1 is (+w,-h), 2
            // is (+w,+h), 3 is (-w,+h) around the zone center.
            x0 = Camera.worldToScreenX(ZoneCollider.centersX[zone] - ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] - ZoneCollider.halfHeights[zone]);
            x1 = Camera.worldToScreenX(ZoneCollider.centersX[zone] + ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] - ZoneCollider.halfHeights[zone]);
            x2 = Camera.worldToScreenX(ZoneCollider.centersX[zone] + ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] + ZoneCollider.halfHeights[zone]);
            x3 = Camera.worldToScreenX(ZoneCollider.centersX[zone] - ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] + ZoneCollider.halfHeights[zone]);
            y0 = Camera.worldToScreenY(ZoneCollider.centersX[zone] - ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] - ZoneCollider.halfHeights[zone]);
            y1 = Camera.worldToScreenY(ZoneCollider.centersX[zone] + ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] - ZoneCollider.halfHeights[zone]);
            y2 = Camera.worldToScreenY(ZoneCollider.centersX[zone] + ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] + ZoneCollider.halfHeights[zone]);
            y3 = Camera.worldToScreenY(ZoneCollider.centersX[zone] - ZoneCollider.halfWidths[zone],
                ZoneCollider.centersY[zone] + ZoneCollider.halfHeights[zone]);
            // A band is skipped only when all four corners lie past the same side of an 854 by 480
            // screen.
            if ((x0 < 0 && x1 < 0 && x2 < 0 && x3 < 0) || (x0 > 854
                && x1 > 854 && x2 > 854
                && x3 > 854) || (y0 < 0 && y1 < 0 && y2 < 0 && y3 < 0)
                || (y0 > 480 && y1 > 480
                    && y2 > 480 && y3 > 480)) {
                continue;
            }
            // The two edge waves use different wavelengths, and their amplitudes swing with
            // totalTime/1500, the second offset by 0.25 in the cosFraction argument.
            float sinTopAmp = Camera.scale * 5.5f * MathUtil.cosFraction(totalTime / 1500.0f);
            float sinTopWavelength = Camera.scale * 101.3f;
            float sinBottomAmp = Camera.scale * 4.5f
                * MathUtil.cosFraction(0.25f + totalTime / 1500.0f);
            float sinBottomWavelength = Camera.scale * 59.0f;
            // Starting at offset 0 makes the left end of the top edge sit on the straight corner.
            int paintY = 0;
            int paintX = x0;
            // The band is filled in 15-pixel strips of two triangles each; the right offset of one
            // strip becomes the next strip's left offset, so the wavy top edge stays joined while
            // phases[i] slides the wave sideways.
            while (paintX + 15 < x1) {
                int paintY2 = (int) (MathUtil.cosFraction(phases[i] + (paintX - x0) / sinTopWavelength)
                        * sinTopAmp
                    + MathUtil.cosFraction(phases[i] + 0.17f + (paintX - x0) / sinBottomWavelength)
                        * sinBottomAmp);
                GraphicsCalls.fillTriangle(paintX, y0 + paintY, paintX + 15, y1 + paintY2,
                    paintX + 15, y2);
                GraphicsCalls.fillTriangle(paintX + 15, y2, paintX, y3, paintX, y0 + paintY);
                paintX += 15;
                paintY = paintY2;
            }
            // The last strip covers the remaining width, at most 15 pixels, and ends at y1 with no
            // offset, so the wave closes on the real corner.
            int remWidth = x1 - paintX;
            GraphicsCalls.fillTriangle(paintX, y0 + paintY, paintX + remWidth, y1 + 0,
                paintX + remWidth, y2);
            GraphicsCalls.fillTriangle(paintX + remWidth, y2, paintX, y3, paintX, y0 + paintY);
            // The emitter is drawn at the band's center, halfway between x0 and x1 and between y0
            // and y2.
            shapes[i].drawParticles(elapsed, x0 + (x1 - x0) * 0.5f, y0 + (y2 - y0) * 0.5f,
                Camera.getZoomVelocity(), Camera.getScale(), Camera.getScale());
        }
    }
}
