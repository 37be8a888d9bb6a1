/*
 * Keeps a pool of sprite effects in parallel static arrays indexed by slot. allocate must run
 * before any other method, and it sizes every per-slot array except repeatCounts. Slots are filled
 * by setup (following an entity), configure (at a fixed point) or spawnEffects, and loadSprites
 * then builds a primary and an optional secondary Timeline from the stored ids. Each update
 * advances the slot's current sprite, copies its source entity's position and tests moving slots
 * against entity 0's screen position. A hit switches the slot to its secondary sprite or, without
 * one, shrinks it out over later updates; drawNormal and drawOverlay split the slots by the
 * overlay flag.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.game.AchievementManager;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.tables.TrigTable;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.timeline.Timeline;

public final class EffectPool {
    /**
     * Primary sprite per slot; the secondary array below takes its place in update and drawing
     * once the slot's switched flag is set and a secondary exists.
     */
    private static Timeline[] primarySprites;
    private static Timeline[] secondarySprites;
    /**
     * A value of 0 marks an empty slot that loadSprites skips; 7566 gets the extra events in
     * update and half draw scale on bonus levels.
     */
    private static short[] spriteIds;
    private static short[] altSpriteIds;
    private static boolean[] overlayFlags;
    private static int[] xs;
    private static int[] ys;
    /**
     * Entity whose position the slot copies on each update, or -1 for a slot placed at a fixed
     * point by configure.
     */
    private static int[] sourceIndex;
    private static boolean[] movingFlags;
    private static boolean[] switchedFlags;
    /**
     * Dual use: for an entity-bound slot, the entity's radius at setup time, which divides the
     * draw scale; otherwise a 16.16 scale where 65536 is full size, counted down after a hit.
     */
    private static float[] timers;
    /**
     * Rotation as a fraction of a full turn, so 90 degrees is stored as 0.25.
     */
    private static float[] angles;
    /**
     * Number of effects spawnEffects places per category; allocate does not touch it.
     */
    public static int[] repeatCounts;

    /**
     * Releases textures but keeps the Timeline objects, so resetSprites can bring the same sprites
     * back.
     */
    public static void unloadSprites() {
        for (int i = 0; i < xs.length; i++) {
            if (primarySprites[i] != null) {
                primarySprites[i].releaseTextures();
            }
            if (secondarySprites[i] != null) {
                secondarySprites[i].releaseTextures();
            }
        }
    }

    public static void update(float dt) {
        // The hit target is entity 0's screen position, taken once before the loop.
        int targetScreenX = Camera.worldToScreenX(EntityState.posX[0], EntityState.posY[0]);
        int targetScreenY = Camera.worldToScreenY(EntityState.posX[0], EntityState.posY[0]);
        for (int i = 0; i < xs.length; i++) {
            Timeline sprite = primarySprites[i];
            if (switchedFlags[i] && secondarySprites[i] != null) {
                sprite = secondarySprites[i];
            }
            if (sprite == null) {
                continue;
            }
            // The frame time is truncated to a whole number before advancing.
            sprite.advance((int) dt);
            if (sourceIndex[i] != -1) {
                xs[i] = EntityState.posX[sourceIndex[i]];
                ys[i] = EntityState.posY[sourceIndex[i]];
            }
            if (movingFlags[i]) {
                int screenX = Camera.worldToScreenX(xs[i], ys[i]);
                int screenY = Camera.worldToScreenY(xs[i], ys[i]);
                // The hit box is the primary sprite's bounds, moved to the effect's screen
                // position.
                int[] bounds = primarySprites[i].getBounds();
                bounds[0] += screenX;
                bounds[1] += screenY;
                if (OverlayPainter.containsPoint(bounds, targetScreenX, targetScreenY)) {
                    // On a hit the slot stops moving and switches sprites; the timer restarts at
                    // full scale for the shrink-out below.
                    movingFlags[i] = false;
                    switchedFlags[i] = true;
                    timers[i] = 65536.0f;
                    // Id 7566 also fires the burst trigger, bumps GameScreen.frameCounter, marks
                    // the current level, rechecks achievements and spawns particles at the effect.
                    if (spriteIds[i] == 7566) {
                        EffectTriggers.triggerBurst7();
                        GameScreen.frameCounter++;
                        UnitFlags.mark(Config.currentLevelId);
                        AchievementManager.checkAll();
                        ParticlePool.spawn(16, xs[i], ys[i], 1.0f);
                    }
                }
                // A moving slot skips the shrink step on every update in which it is tested.
                continue;
            }
            // Shrinks by 5000 per update; from 65536 the check first finds a value at or below
            // zero on the 15th update after the hit (65536 - 14 × 5000 = -3464), when the primary
            // is released. spriteIds is kept, so loadSprites or loadAll would load it again.
            if (switchedFlags[i] && secondarySprites[i] == null) {
                if (timers[i] <= 0.0f) {
                    primarySprites[i].releaseTextures();
                    primarySprites[i] = null;
                    switchedFlags[i] = false;
                }
                timers[i] -= 5000.0f;
            }
        }
    }

    /**
     * Replaces each per-slot array with a new one of length count, so every slot starts with id 0
     * and no sprites.
     */
    public static void allocate(int count) {
        primarySprites = new Timeline[count];
        secondarySprites = new Timeline[count];
        spriteIds = new short[count];
        altSpriteIds = new short[count];
        overlayFlags = new boolean[count];
        movingFlags = new boolean[count];
        switchedFlags = new boolean[count];
        timers = new float[count];
        xs = new int[count];
        ys = new int[count];
        sourceIndex = new int[count];
        angles = new float[count];
    }

    /**
     * Places repeatCounts[category] effects in consecutive slots from startSlot. Each attempt
     * picks at random either a point on an obstacle's edge or a point around a selectable entity;
     * the slot advances once a point is free or the attempts run out, so a slot can be left
     * without a new effect.
     */
    public static void spawnEffects(int category, int startSlot) {
        int remaining = repeatCounts[category];
        int slot = startSlot;
        while (remaining > 0) {
            int retries = 100;
            while (true) {
                boolean blocked;
                if (OverlayPainter.randomRange(0, 1) == 0) {
                    int obstacleCount = Obstacle.count;
                    // No obstacles counts as unblocked, which ends the attempts for this effect
                    // without placing anything; the entity branch below does the same.
                    if (obstacleCount <= 0) {
                        blocked = false;
                    } else {
                        int obsIdx = OverlayPainter.randomRange(0, obstacleCount - 1);
                        // Obstacles with flag 0x20 are rejected as spawn bases.
                        if ((Obstacle.flags[obsIdx] & 0x20) > 0) {
                            blocked = true;
                        } else {
                            // Offset is drawn in whole units across the obstacle's width, then
                            // shifted back to 16.16. For example, halfWidth 10 units gives
                            // -10..10, and offset 3 puts x 3 units right of center at y = centerY
                            // - halfHeight.
                            int offset = OverlayPainter.randomRange(
                                    -Obstacle.halfWidth[obsIdx] >> 16,
                                    Obstacle.halfWidth[obsIdx] >> 16);
                            int startY = Obstacle.centerY[obsIdx] - Obstacle.halfHeight[obsIdx];
                            int startX = (offset << 16) + Obstacle.centerX[obsIdx];
                            // Passing slot and startSlot limits the spacing check to effects
                            // already placed in this batch.
                            blocked = isOccupied(false, obsIdx, startX, startY, slot, startSlot);
                            if (!blocked) {
                                spawnAt(startX, startY, slot, 0);
                            }
                        }
                    }
                } else {
                    int selectableCount = Config.selectableIndices.length;
                    if (selectableCount <= 0) {
                        blocked = false;
                    } else {
                        int tIdx = OverlayPainter.randomRange(0, selectableCount - 1);
                        // The point lies at the entity's radius at a random angle in 200..340,
                        // scaled with the 16.16 fixedMultiply; the effect's rotation is that angle
                        // plus 90.
                        int angle = OverlayPainter.randomRange(200, 340);
                        int startX = EntityState.posX[Config.selectableIndices[tIdx]]
                                + Label.fixedMultiply(EntityState.radius[Config.selectableIndices[tIdx]],
                                        TrigTable.sin(angle));
                        int startY = EntityState.posY[Config.selectableIndices[tIdx]]
                                + Label.fixedMultiply(EntityState.radius[Config.selectableIndices[tIdx]],
                                        TrigTable.cos(angle));
                        blocked = isOccupied(true, tIdx, startX, startY, slot, startSlot);
                        if (!blocked) {
                            angle += 90;
                            spawnAt(startX, startY, slot, angle);
                        }
                    }
                }
                // retries starts at 100 and the loop ends once it drops below zero, so each effect
                // gets at most 101 attempts.
                retries--;
                if (retries < 0 || !blocked) {
                    remaining--;
                    slot++;
                    break;
                }
            }
        }
    }

    private static void spawnAt(int x, int y, int slot, int angleDegrees) {
        configure(slot, ((short[]) null)[OverlayPainter.randomRange(0, ((Object[]) null).length - 1)],
                false, false, (short) 0, x, y, angleDegrees);
        loadSprites(slot);
    }

    /**
     * Binds a slot to an entity: update copies its position, and the draw scale becomes current
     * radius divided by radius at setup, e.g. 2.0 after the radius doubles. altSpriteIds is left
     * as it was.
     */
    public static void setup(int slot, short spriteId, int entityIndex) {
        spriteIds[slot] = spriteId;
        xs[slot] = EntityState.posX[entityIndex];
        ys[slot] = EntityState.posY[entityIndex];
        overlayFlags[slot] = false;
        sourceIndex[slot] = entityIndex;
        movingFlags[slot] = false;
        switchedFlags[slot] = false;
        timers[slot] = EntityState.radius[entityIndex];
        angles[slot] = 0.0f;
    }

    /**
     * Places an effect at a fixed 16.16 point with no source entity, full timer scale and the
     * angle turned into a fraction of a turn; sprites are loaded separately.
     */
    public static void configure(int slot, short spriteId, boolean isOverlay, boolean isMoving,
            short altSpriteId, int x, int y, int angleDegrees) {
        spriteIds[slot] = spriteId;
        xs[slot] = x;
        ys[slot] = y;
        overlayFlags[slot] = isOverlay;
        altSpriteIds[slot] = altSpriteId;
        sourceIndex[slot] = -1;
        movingFlags[slot] = isMoving;
        switchedFlags[slot] = false;
        timers[slot] = 65536.0f;
        angles[slot] = angleDegrees / 360.0f;
    }

    /**
     * True if the point lies in an obstacle box (edges included), in a selectable entity's square
     * of half-side radius (edges excluded), or near an effect in slots slotMin..slotMax-1. An
     * obstacle source is skipped only in the obstacle loop, and an entity source, indexed into
     * Config.selectableIndices, only in the entity loop.
     */
    private static boolean isOccupied(boolean isTowerSource, int sourceIdx, int x, int y,
            int slotMax, int slotMin) {
        int obstacleCount = Obstacle.count;
        int towerCount = Config.selectableIndices.length;
        boolean occupied = false;
        for (int i = 0; i < obstacleCount; i++) {
            if (isTowerSource || i != sourceIdx) {
                if (x >= Obstacle.centerX[i] - Obstacle.halfWidth[i]
                        && x <= Obstacle.centerX[i] + Obstacle.halfWidth[i]
                        && y >= Obstacle.centerY[i] - Obstacle.halfHeight[i]
                        && y <= Obstacle.centerY[i] + Obstacle.halfHeight[i]) {
                    occupied = true;
                    break;
                }
            }
        }
        if (!occupied) {
            for (int i = 0; i < towerCount; i++) {
                if (isTowerSource && i == sourceIdx) {
                    continue;
                }
                if (x < EntityState.posX[Config.selectableIndices[i]]
                        + EntityState.radius[Config.selectableIndices[i]]
                        && x > EntityState.posX[Config.selectableIndices[i]]
                                - EntityState.radius[Config.selectableIndices[i]]
                        && y < EntityState.posY[Config.selectableIndices[i]]
                                + EntityState.radius[Config.selectableIndices[i]]
                        && y > EntityState.posY[Config.selectableIndices[i]]
                                - EntityState.radius[Config.selectableIndices[i]]) {
                    occupied = true;
                    break;
                }
            }
        }
        if (!occupied) {
            // Effects spawned in this batch keep 30 units (16.16 fixed point) apart.
            int rangeCount = slotMax - slotMin;
            for (int i = 0; i < rangeCount; i++) {
                // For example, an effect at x 100 units blocks x 129 but not x 130; both axes must
                // be within range to block.
                if (x < xs[slotMin + i] + 1966080
                        && x > xs[slotMin + i] - 1966080
                        && y < ys[slotMin + i] + 1966080
                        && y > ys[slotMin + i] - 1966080) {
                    return true;
                }
            }
        }
        return occupied;
    }

    /**
     * Re-creates textures for sprites still held after unloadSprites.
     */
    public static void resetSprites() {
        for (int i = 0; i < xs.length; i++) {
            if (primarySprites[i] != null) {
                primarySprites[i].ensureTextures();
            }
            if (secondarySprites[i] != null) {
                secondarySprites[i].ensureTextures();
            }
        }
    }

    /**
     * Switches only when a secondary exists, so this never starts the shrink-out that update
     * applies to a switched slot without one.
     */
    public static void markAlternate(int slot) {
        if (secondarySprites[slot] != null) {
            switchedFlags[slot] = true;
        }
    }

    public static void loadAll() {
        for (int i = 0; i < xs.length; i++) {
            loadSprites(i);
        }
    }

    /**
     * Loads only for a slot with an id and no primary yet. The secondary is tried only alongside a
     * primary load, even one that returned null, so a slot that already has a primary is left
     * unchanged.
     */
    private static void loadSprites(int slot) {
        if (spriteIds[slot] == 0) {
            return;
        }
        if (primarySprites[slot] == null) {
            primarySprites[slot] = Timeline.load(spriteIds[slot]);
            if (primarySprites[slot] != null) {
                primarySprites[slot].ensureTextures();
            }
            if (altSpriteIds[slot] != 0) {
                secondarySprites[slot] = Timeline.load(altSpriteIds[slot]);
                if (secondarySprites[slot] != null) {
                    secondarySprites[slot].ensureTextures();
                }
            }
        }
    }

    /**
     * Draws non-overlay slots, picking the sprite as update does. Entity-bound slots scale by
     * current radius over radius at setup, switched fixed slots by timer / 65536 (0.5 at 32768),
     * and others by the camera scale alone; the camera angle is added to the rotation.
     */
    public static void drawNormal() {
        for (int i = 0; i < xs.length; i++) {
            float drawScale;
            Timeline sprite;
            float screenX;
            float screenY;
            if (Config.isBonusLevel && spriteIds[i] == 7566) {
                drawScale = 0.5f;
            } else {
                drawScale = 1.0f;
            }
            sprite = primarySprites[i];
            if (switchedFlags[i] && secondarySprites[i] != null) {
                sprite = secondarySprites[i];
            }
            if (sprite == null || overlayFlags[i]) {
                continue;
            }
            screenX = Camera.worldToScreenXExact(xs[i], ys[i]);
            screenY = Camera.worldToScreenYExact(xs[i], ys[i]);
            if (sourceIndex[i] != -1) {
                float scaleFactor = EntityState.radius[sourceIndex[i]] / timers[i];
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale,
                        scaleFactor * Camera.scale);
            } else if (switchedFlags[i]) {
                float scaleFactor = timers[i] / 65536.0f;
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale,
                        scaleFactor * Camera.scale);
            } else {
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale, Camera.scale);
            }
        }
    }

    /**
     * Same as drawNormal for slots with the overlay flag set, so each slot with a sprite is drawn
     * by exactly one of the two.
     */
    public static void drawOverlay() {
        for (int i = 0; i < xs.length; i++) {
            float drawScale;
            Timeline sprite;
            float screenX;
            float screenY;
            if (Config.isBonusLevel && spriteIds[i] == 7566) {
                drawScale = 0.5f;
            } else {
                drawScale = 1.0f;
            }
            sprite = primarySprites[i];
            if (switchedFlags[i] && secondarySprites[i] != null) {
                sprite = secondarySprites[i];
            }
            if (sprite == null || !overlayFlags[i]) {
                continue;
            }
            screenX = Camera.worldToScreenXExact(xs[i], ys[i]);
            screenY = Camera.worldToScreenYExact(xs[i], ys[i]);
            if (sourceIndex[i] != -1) {
                float scaleFactor = EntityState.radius[sourceIndex[i]] / timers[i];
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale,
                        scaleFactor * Camera.scale);
            } else if (switchedFlags[i]) {
                float scaleFactor = timers[i] / 65536.0f;
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale,
                        scaleFactor * Camera.scale);
            } else {
                sprite.draw(screenX, screenY, angles[i] + Camera.getAngle(), drawScale, Camera.scale);
            }
        }
    }

    static {
        // Starts empty; the array is public, and spawnEffects reads it by category.
        repeatCounts = new int[0];
    }
}
