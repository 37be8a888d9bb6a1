/*
 * Drives a body made of entity slots 0 to 8 in EntityState, along with its drawn rotation.
 * setPositions lays out a centre point and eight points around it. update drains energy, moves
 * entity 0 during a boost, and builds a spin from horizontal motion that relaxes back to the
 * current direction's angle. It also drops a lock whose entity has drifted out of range. render
 * reads the same slots to stretch four quadrant sprites and to place a face and two parts around
 * the spinning centre. The public fields state, phase, mode and direction choose the branches;
 * reset gives them starting values.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.engine.ColorFilter;
import large.engine.MathUtil;
import large.engine.Sprite;

public final class Spinner {
    public static int direction;
    public static int phase;
    public static int state;
    public static float elapsed;
    public static int mode;
    public static int heading;
    public static int cellSize;
    /**
     * Fixed-point degrees, kept within [0, 23592960) at the end of each update.
     */
    private static int rotation;
    /**
     * Drained by delta only in state 0; render turns it into brightness.
     */
    private static float energy;
    public static int levelCount = 1;
    public static int boostTimer = 0;
    private static float maxEnergy = 700.0F;
    public static float wobble = 0.0F;
    public static int turnRate = 2;
    public static int lockedTarget = -1;
    public static int lockIndex = -1;
    /**
     * Two countdown slots that update restarts at random.
     */
    private static int[] cooldowns = new int[2];
    /**
     * All three frame tables are indexed by render's frame value, 0 to 9: mode, or 8 when
     * squeezed, or 9 in state 0.
     */
    private static int[] frameTableA = {42, 43, 44, 45, 46, 47, 48, 49, 73, 72};
    private static int[] frameTableB = {55, 57, 56, 53, 58, 50, 54, 51, 70, 69};
    private static int[] frameTableC = {64, 67, 65, 62, 66, 59, 63, 60, 68, 71};
    public static int[] turnOrder = {2, 1, 4, 3};
    /**
     * Displacement for one full boost step in each direction. The dx and dy tables are indexed by
     * direction, in parallel with angleTable.
     */
    private static int[] dxTable = {0, 0, -550000, 550000};
    private static int[] dyTable = {-550000, 550000, 0, 0};
    public static int[] dirX = {1, -1, 0, 0};
    public static int[] dirY = {0, 0, -1, 1};
    /**
     * Resting angle in whole degrees for each direction; update multiplies it by 65536 to match
     * rotation.
     */
    private static int[] angleTable = {0, 180, 270, 90};
    public static int[][] cellSizes = {{10, 8, 10, 10}, {8, 10, 10, 10}, {10, 10, 10, 8}, {10, 10, 8, 10}};

    public static void loadSprites() {
        SpriteSheet.loadRange(41, 33);
    }

    public static boolean isBoosting() {
        return boostTimer > 0;
    }

    public static void reset() {
        mode = 0;
        state = 3;
        heading = 0;
        lockedTarget = -1;
        lockIndex = -1;
        // A reset restores full energy; render shows this at full brightness.
        energy = maxEnergy;
        GameScreen.respawnTimer = 140;
        elapsed = 10000.0F;
        phase = 0;
        direction = 0;
        // With direction reset to 0, turnRate becomes turnOrder[0], which is 2.
        turnRate = turnOrder[direction];
    }

    public static void update(float delta) {
        // Energy drains and elapsed advances only in state 0; energy never drops below 0.
        if (state == 0) {
            energy = MathUtil.max(0.0F, energy - delta);
            elapsed += delta;
        }
        // Drop the lock once the locked entity is far away from the player
        if (lockIndex != -1 && (EntityState.posX[lockIndex] - EntityState.radius[lockIndex] > EntityState.posX[0] + 2293760
                || EntityState.posX[lockIndex] + EntityState.radius[lockIndex] < EntityState.posX[0] - 2293760
                || EntityState.posY[lockIndex] - EntityState.radius[lockIndex] > EntityState.posY[0] + 2293760
                || EntityState.posY[lockIndex] + EntityState.radius[lockIndex] < EntityState.posY[0] - 2293760)) {
            lockIndex = -1;
        }
        if (boostTimer > 0) {
            // Boost moves entity 0 using at most 65536 (1.0) of boostTimer per update. For
            // example, 98304 gives a full dxTable or dyTable step now, then a half step (32768) on
            // the next update, then stops.
            int step = MathUtil.min(65536, boostTimer);
            EntityState.posX[0] += OverlayPainter.scaleInt(Label.fixedMultiply(dxTable[direction], step));
            EntityState.posY[0] += OverlayPainter.scaleInt(Label.fixedMultiply(dyTable[direction], step));
            boostTimer -= step;
        }
        // With flagP set, entity 0's horizontal movement since the last frame is added to the
        // spin.
        if (Config.flagP) {
            heading += EntityState.posX[0] - EntityState.prevX[0];
        }
        // Damps heading by 57671/65536, about 0.88, on every update, so the spin dies away.
        heading = Label.fixedMultiply(heading, 57671);
        rotation += OverlayPainter.scaleInt(heading);
        // Once heading is within 9830 of zero and state is positive, rotation eases toward the
        // direction's resting angle.
        if (OverlayPainter.isWithin(heading, 9830) && state > 0) {
            int strength = 6225920;
            if (!Config.flagP) {
                strength = 5898240;
            }
            // Subtracting the target and wrapping the offset into plus or minus 180 degrees
            // (11796480) makes the easing take the shorter way round.
            rotation -= angleTable[direction] * 65536;
            if (rotation > 11796480) {
                rotation -= 23592960;
            } else if (rotation < -11796480) {
                rotation += 23592960;
            }
            // Scales the offset by strength / 6553600: 0.95 with flagP, 0.9 without. Example:
            // target 90 and rotation 100 give offset 10, which becomes 9.5, so rotation becomes
            // 99.5 degrees.
            rotation = Label.fixedDivide(Label.fixedMultiply(strength, rotation), 6553600) + angleTable[direction] * 65536;
            heading = 0;
        }
        // 23592960 is a full turn (360 degrees) in 16.16 fixed point
        while (rotation >= 23592960) {
            rotation -= 23592960;
        }
        while (rotation < 0) {
            rotation += 23592960;
        }
        // Each busy slot counts down by delta. An idle slot i restarts at 150 when a random byte
        // mod 150 equals i.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] -= (int) delta;
            } else if (LcgRandom.nextByte() % 150 == i) {
                cooldowns[i] = 150;
            }
        }
    }

    public static void setPositions(int x, int y) {
        // Entity 0 is the centre. Entities 1 to 4 sit cellSize above, below, left and right of it,
        // and 5 to 8 sit half a cellSize away on the diagonals.
        int size = cellSize;
        EntityState.posX[0] = x;
        EntityState.posY[0] = y;
        EntityState.posX[1] = x;
        EntityState.posY[1] = y - size;
        EntityState.posX[2] = x;
        EntityState.posY[2] = y + size;
        EntityState.posX[3] = x - size;
        EntityState.posY[3] = y;
        EntityState.posX[4] = x + size;
        EntityState.posY[4] = y;
        EntityState.posX[5] = x - (size / 2);
        EntityState.posY[5] = y - (size / 2);
        EntityState.posX[6] = x + (size / 2);
        EntityState.posY[6] = y - (size / 2);
        EntityState.posX[7] = x - (size / 2);
        EntityState.posY[7] = y + (size / 2);
        EntityState.posX[8] = x + (size / 2);
        EntityState.posY[8] = y + (size / 2);
        // Setting prev equal to the new position records no movement, so update's heading gains
        // nothing from the jump.
        for (int index = 0; index < 9; index++) {
            EntityState.prevX[index] = EntityState.posX[index];
            EntityState.prevY[index] = EntityState.posY[index];
        }
    }

    public static void unloadSprites() {
        SpriteSheet.unloadRange(41, 33);
    }

    public static void releaseLock() {
        // Tether 28 holds the lock. The tether is switched off and lockedTarget is stored in the
        // end entity's flags. That entity becomes lockIndex, so update can drop it once it leaves
        // range.
        Tether.enabled[28] = false;
        Tether.isFixed[28] = false;
        EntityState.flags[Tether.endIndex[28]] = lockedTarget;
        lockedTarget = -1;
        // endIndex is read here before it is cleared on the next line, so this order matters.
        lockIndex = Tether.endIndex[28];
        Tether.endIndex[28] = -1;
    }

    public static void render() {
        // Drawing is skipped only in state 0 with phase 2.
        if (state != 0 || phase != 2) {
            boolean highDetail = Config.highDetail;
            float screenX = Camera.worldToScreenXExact(EntityState.posX[0], EntityState.posY[0]);
            float screenY = Camera.worldToScreenYExact(EntityState.posX[0], EntityState.posY[0]);
            // Each extent is the distance from the centre to entity 1, 4, 2 or 3, plus entity 1's
            // radius, converted from 16.16 fixed point to float.
            float top = (EntityState.posY[0] - EntityState.posY[1] + EntityState.radius[1]) / 65536.0F;
            float right = (EntityState.posX[4] - EntityState.posX[0] + EntityState.radius[1]) / 65536.0F;
            float bottom = (EntityState.posY[2] - EntityState.posY[0] + EntityState.radius[1]) / 65536.0F;
            float left = (EntityState.posX[0] - EntityState.posX[3] + EntityState.radius[1]) / 65536.0F;
            float fade = 1.0F;
            // In state 0 phase 1, emitter 18 plays twice, the second copy 700 units behind.
            // Meanwhile fade eases from 1.0 to 0.5 over 2000 units.
            if (state == 0 && phase == 1) {
                Emitter.playScaled(18, elapsed, screenX, screenY, 0.0F, 1.5F, 1.5F);
                Emitter.playScaled(18, MathUtil.max(0.0F, elapsed - 700.0F), screenX, screenY, 0.0F, 1.5F, 1.5F);
                fade = ScriptRunner.easeInterpolate(4, 1.0F, 0.5F, elapsed, 2000.0F);
            }
            float scale = fade * (Camera.scale * Camera.maxScale);
            float angle = Camera.getAngle();
            if (state == 0 && phase == 1) {
                // Tint ranges from 1.0 at full energy to 0.2 when empty. The white reset at the
                // end of render keeps later draws from being tinted.
                float brightness = 0.2F + 0.8F * energy / maxEnergy;
                ColorFilter.setColor(brightness, brightness, brightness);
            }
            float topScaled = top * scale;
            float rightScaled = right * scale;
            float bottomScaled = bottom * scale;
            float leftScaled = left * scale;
            // Each quadrant sprite is scaled by its own two extents over 33, so the body stretches
            // separately in each direction. High detail uses sprites 257 to 260; otherwise 253 to
            // 256 are used.
            if (highDetail) {
                Sprite.draw(259, screenX, screenY, false, angle, 1.0F, leftScaled / 33.0F, topScaled / 33.0F);
                Sprite.draw(260, screenX, screenY, false, angle, 1.0F, rightScaled / 33.0F, topScaled / 33.0F);
                Sprite.draw(257, screenX, screenY, false, angle, 1.0F, leftScaled / 33.0F, bottomScaled / 33.0F);
                Sprite.draw(258, screenX, screenY, false, angle, 1.0F, rightScaled / 33.0F, bottomScaled / 33.0F);
            } else {
                Sprite.draw(255, screenX, screenY, false, angle, 1.0F, leftScaled / 33.0F, topScaled / 33.0F);
                Sprite.draw(256, screenX, screenY, false, angle, 1.0F, rightScaled / 33.0F, topScaled / 33.0F);
                Sprite.draw(253, screenX, screenY, false, angle, 1.0F, leftScaled / 33.0F, bottomScaled / 33.0F);
                Sprite.draw(254, screenX, screenY, false, angle, 1.0F, rightScaled / 33.0F, bottomScaled / 33.0F);
            }
            int frame = mode;
            // Either span under 24 counts as squeezed and selects frame 8, unless state 0 has
            // already selected frame 9.
            if (state == 0) {
                frame = 9;
            } else if (left + right < 24.0F || top + bottom < 24.0F) {
                frame = 8;
            }
            // Rotation is stored in fixed-point degrees; dividing by a full turn yields turns
            float spin = rotation / 2.359296E07F + angle;
            // While a lock is held, sprite 41 is drawn at tether 28's end entity in place of the
            // face.
            if (lockedTarget >= 0) {
                int end = Tether.endIndex[28];
                Sprite.draw(41, Camera.worldToScreenXExact(EntityState.posX[end], EntityState.posY[end]),
                        Camera.worldToScreenYExact(EntityState.posX[end], EntityState.posY[end]), false, angle, 1.0F,
                        Camera.scale);
            } else {
                // The face scale rises from 0.1 to 0.7 as the smaller span grows toward 30. The
                // face sits 6 scaled units out, a quarter turn ahead of spin.
                float faceScale = ScriptRunner.easeInterpolate(4, 0.1F, 0.7F, MathUtil.min(left + right, top + bottom), 30.0F);
                float faceAngle = 0.25F + spin;
                int faceOffset = (int) (6.0F * scale);
                float faceX = faceOffset * MathUtil.sin(faceAngle) + screenX;
                float faceY = screenY + MathUtil.cos(faceAngle) * faceOffset;
                Sprite.draw(frameTableA[frame], faceX, faceY, false, spin, 1.0F, Camera.scale * faceScale);
            }
            int partOffset;
            // The two parts sit 20 scaled units out, or 15 in high detail, at spin minus 0.33 and
            // minus 0.17 turns.
            if (!highDetail) {
                partOffset = (int) (scale * 20.0F);
            } else {
                partOffset = (int) (scale * 15.0F);
            }
            float firstAngle = spin - 0.33F;
            float firstX = partOffset * MathUtil.sin(firstAngle) + screenX;
            float firstY = MathUtil.cos(firstAngle) * partOffset + screenY;
            float secondAngle = spin - 0.17F;
            float secondX = screenX + partOffset * MathUtil.sin(secondAngle);
            float secondY = screenY + partOffset * MathUtil.cos(secondAngle);
            Sprite.draw(frameTableB[frame], firstX, firstY, false, spin, 1.0F, Camera.scale);
            Sprite.draw(frameTableC[frame], secondX, secondY, false, spin, 1.0F, Camera.scale);
            ColorFilter.setColor(1.0F, 1.0F, 1.0F);
        }
    }
}
