/*
 * Keeps animated sprites in parallel arrays indexed by slot; allocate sizes every array and must
 * run first. Slots are filled by configure (fixed position), setSprite (following a body) or
 * placeObjects (random spots); loadSprite then loads their primary and optional secondary
 * Timelines. updateSprites advances animation, moves followers, and switches a sprite to its
 * secondary look when the player's screen point touches it. Sprites with no secondary look shrink
 * away and are freed instead. drawSprites draws the non-static slots and drawOverlays the static
 * ones, while disposeAll and resetAll unload and reload textures.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.Achievements;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.rflib.util.AngleTable;
import zallavel.render.FixedMath;

public final class SpriteManager {
    /**
     * Per-entry counts read by placeObjects as the number of sprites to place.
     */
    public static int[] activeIndices = new int[0];

    private static int[] posX;
    private static int[] posY;
    private static short[] secondaryIds;
    /**
     * Body followed by the slot, or -1 when the slot keeps its own position.
     */
    private static int[] targetIndex;
    private static short[] spriteIds;
    private static boolean[] isStatic;
    private static boolean[] isMoving;
    private static boolean[] usingSecondary;
    /**
     * Either a shrink counter starting at 65536, or, for body-following slots, the body's radius
     * at setup time.
     */
    private static float[] fadeTimes;
    /**
     * Rotation as a fraction of a full turn, as stored by configure.
     */
    private static float[] angles;
    private static Timeline[] primaryModels;
    private static Timeline[] secondaryModels;

    /**
     * Calls unloadTextures on every loaded timeline. resetAll is the matching loadTextures pass.
     */
    public static void disposeAll() {
        int index = 0;
        while (index < posX.length) {
            if (primaryModels[index] != null) {
                primaryModels[index].unloadTextures();
            }

            if (secondaryModels[index] != null) {
                secondaryModels[index].unloadTextures();
            }

            ++index;
        }
    }

    public static void updateSprites(float delta) {
        int playerX = Camera.worldToScreenX(BodyState.posX[0], BodyState.posY[0]);
        int playerY = Camera.worldToScreenY(BodyState.posX[0], BodyState.posY[0]);
        for (int index = 0; index < posX.length; index++) {
            Timeline model = primaryModels[index];
            if (usingSecondary[index] && secondaryModels[index] != null) {
                model = secondaryModels[index];
            }

            if (model != null) {
                // Delta is cast to int, so fractions are dropped and a delta below 1 advances
                // nothing.
                model.advance((int) delta);
                if (targetIndex[index] != -1) {
                    posX[index] = BodyState.posX[targetIndex[index]];
                    posY[index] = BodyState.posY[targetIndex[index]];
                }

                if (isMoving[index]) {
                    int screenX = Camera.worldToScreenX(posX[index], posY[index]);
                    int screenY = Camera.worldToScreenY(posX[index], posY[index]);
                    // The primary model's bounds are shifted from model space to screen space
                    // before the player's screen point is tested.
                    int[] bounds = primaryModels[index].getBounds();
                    bounds[0] = screenX + bounds[0];
                    bounds[1] += screenY;
                    // The player touched the sprite: switch to its secondary look.
                    if (GameUtil.containsPoint(bounds, playerX, playerY)) {
                        isMoving[index] = false;
                        usingSecondary[index] = true;
                        fadeTimes[index] = 65536f;
                        // Sprite id 7566 also triggers a sound, a counter increase, a level flag,
                        // an achievement check and particle effect 16.
                        if (spriteIds[index] == 7566) {
                            SoundPlayer.playWarning();
                            GameScene.spareCounter++;
                            EntityFlags.setVisible(LevelLoader.currentLevelId);
                            Achievements.checkAll();
                            ParticlePool.spawn(16, posX[index], posY[index], 1f);
                        }
                    }
                } else if (usingSecondary[index] && secondaryModels[index] == null) {
                    if (fadeTimes[index] <= 0f) {
                        primaryModels[index].unloadTextures();
                        primaryModels[index] = null;
                        usingSecondary[index] = false;
                    }

                    fadeTimes[index] -= 5000f;
                }
            }
        }
    }

    public static void allocate(int size) {
        primaryModels = new Timeline[size];
        secondaryModels = new Timeline[size];
        spriteIds = new short[size];
        secondaryIds = new short[size];
        isStatic = new boolean[size];
        isMoving = new boolean[size];
        usingSecondary = new boolean[size];
        fadeTimes = new float[size];
        posX = new int[size];
        posY = new int[size];
        targetIndex = new int[size];
        angles = new float[size];
    }

    /**
     * Places activeIndices[index] sprites into consecutive slots from startIndex. Each attempt
     * flips a coin between standing on top of a random zone and sitting on the rim of a random
     * solid tile.
     */
    public static void placeObjects(int index, int startIndex) {
        int remaining = activeIndices[index];
        int slot = startIndex;
        while (remaining > 0) {
            // Retry up to 100 times while the chosen spot is occupied.
            int attemptsLeft = 100;
            while (true) {
                boolean blocked;
                if (GameUtil.randomRange(0, 1) == 0) {
                    int zoneCount = ZoneCollider.count;
                    if (zoneCount > 0) {
                        int zone = GameUtil.randomRange(0, zoneCount - 1);
                        // Zones with layer flag 0x20 are never used; the attempt counts as
                        // blocked.
                        if ((ZoneCollider.layerFlags[zone] & 0x20) > 0) {
                            blocked = true;
                        } else {
                            int offsetX = GameUtil.randomRange(-ZoneCollider.halfWidths[zone] >> 16, ZoneCollider.halfWidths[zone] >> 16);
                            // Zone top edge, at a random whole-unit x offset within the zone's
                            // half width.
                            int y = ZoneCollider.centersY[zone] - ZoneCollider.halfHeights[zone];
                            int x = (offsetX << 16) + ZoneCollider.centersX[zone];
                            blocked = isPositionFree(false, zone, x, y, slot, startIndex);
                            if (!blocked) {
                                spawnAt(x, y, slot, 0);
                            }
                        }
                    } else {
                        // With no zones (or no tiles below), the attempt ends unblocked without
                        // spawning, and the slot is passed over.
                        blocked = false;
                    }
                } else {
                    int tileCount = LevelLoader.tilesSolid.length;
                    if (tileCount > 0) {
                        int tile = GameUtil.randomRange(0, tileCount - 1);
                        // A point on the tile's circle between angles 200 and 340; the sprite is
                        // turned 90 further, so 270 gives 360, a full turn.
                        int angle = GameUtil.randomRange(200, 340);
                        int x = BodyState.posX[LevelLoader.tilesSolid[tile]] + FixedMath.fixedMul(BodyState.radius[LevelLoader.tilesSolid[tile]], AngleTable.sin(angle));
                        int y = BodyState.posY[LevelLoader.tilesSolid[tile]] + FixedMath.fixedMul(BodyState.radius[LevelLoader.tilesSolid[tile]], AngleTable.cos(angle));
                        blocked = isPositionFree(true, tile, x, y, slot, startIndex);
                        if (!blocked) {
                            angle += 90;
                            spawnAt(x, y, slot, angle);
                        }
                    } else {
                        blocked = false;
                    }
                }

                --attemptsLeft;
                // After the counter goes negative, the slot is passed over unplaced, and the loop
                // moves on to the next one.
                if (attemptsLeft < 0 || !blocked) {
                    --remaining;
                    ++slot;
                    break;
                }
            }
        }
    }

    private static void spawnAt(int x, int y, int slot, int angle) {
        configure(slot, ((short[]) null)[GameUtil.randomRange(0, ((Object[]) null).length - 1)], false, false, (short) 0, x, y, angle);
        loadSprite(slot);
    }

    public static void setSprite(int index, short spriteId, int bodyIndex) {
        spriteIds[index] = spriteId;
        posX[index] = BodyState.posX[bodyIndex];
        posY[index] = BodyState.posY[bodyIndex];
        isStatic[index] = false;
        targetIndex[index] = bodyIndex;
        isMoving[index] = false;
        usingSecondary[index] = false;
        // Draw scale becomes the current radius over this starting radius, so a body whose radius
        // doubles draws its sprite twice as large.
        fadeTimes[index] = ((float) BodyState.radius[bodyIndex]);
        angles[index] = 0f;
    }

    public static void configure(int index, short spriteId, boolean isStatic_, boolean isMoving_, short secondaryId, int x, int y, int rotationDegrees) {
        spriteIds[index] = spriteId;
        posX[index] = x;
        posY[index] = y;
        SpriteManager.isStatic[index] = isStatic_;
        secondaryIds[index] = secondaryId;
        targetIndex[index] = -1;
        isMoving[index] = isMoving_;
        usingSecondary[index] = false;
        fadeTimes[index] = 65536f;
        // Example: 270 degrees is stored as 0.75.
        angles[index] = rotationDegrees / 360f;
    }

    /**
     * Returns true when (x, y) is occupied, that is, inside another zone's box, inside another
     * solid tile's bounding square, or within 30 units on both axes of a slot already placed in
     * this run.
     */
    private static boolean isPositionFree(boolean tileCheck, int skipIndex, int x, int y, int endIndex, int startIndex) {
        int zoneCount = ZoneCollider.count;
        int tileCount = LevelLoader.tilesSolid.length;
        boolean found = false;

        for (int i = 0; i < zoneCount; ++i) {
            // The zone or tile being spawned on is skipped by index, so the point on its own edge
            // does not count against it.
            if (!tileCheck && i == skipIndex) {
                continue;
            }
            if (x >= ZoneCollider.centersX[i] - ZoneCollider.halfWidths[i] && x <= ZoneCollider.centersX[i] + ZoneCollider.halfWidths[i] && y >= ZoneCollider.centersY[i] - ZoneCollider.halfHeights[i] && y <= ZoneCollider.centersY[i] + ZoneCollider.halfHeights[i]) {
                found = true;
                break;
            }
        }

        if (!found) {
            for (int i = 0; i < tileCount; ++i) {
                if (tileCheck && i == skipIndex) {
                    continue;
                }
                int solidIdx = LevelLoader.tilesSolid[i];
                if (x < BodyState.posX[solidIdx] + BodyState.radius[solidIdx] && x > BodyState.posX[solidIdx] - BodyState.radius[solidIdx] && y < BodyState.posY[solidIdx] + BodyState.radius[solidIdx] && y > BodyState.posY[solidIdx] - BodyState.radius[solidIdx]) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            // Only slots startIndex to endIndex - 1 are compared, which are the ones placed
            // earlier in the same placeObjects call.
            for (int i = 0; i < endIndex - startIndex; ++i) {
                if (x < posX[startIndex + i] + 0x1E0000 && x > posX[startIndex + i] - 0x1E0000 && y < posY[startIndex + i] + 0x1E0000 && y > posY[startIndex + i] - 0x1E0000) {
                    return true;
                }
            }
        }

        return found;
    }

    public static void resetAll() {
        int index = 0;
        while (index < posX.length) {
            if (primaryModels[index] != null) {
                primaryModels[index].loadTextures();
            }

            if (secondaryModels[index] != null) {
                secondaryModels[index].loadTextures();
            }

            ++index;
        }
    }

    public static void activateSecondary(int index) {
        // Ignored without a loaded secondary model, since a flagged slot with no secondary would
        // start shrinking in updateSprites.
        if (secondaryModels[index] != null) {
            usingSecondary[index] = true;
        }
    }

    public static void loadAll() {
        int index = 0;
        while (index < posX.length) {
            loadSprite(index);
            ++index;
        }
    }

    /**
     * Does nothing for id 0 or a slot already loaded. The secondary model is only loaded alongside
     * a fresh primary load, and only for a nonzero secondaryId.
     */
    private static void loadSprite(int index) {
        if (spriteIds[index] == 0) {
            return;
        }

        if (primaryModels[index] != null) {
            return;
        }

        primaryModels[index] = Timeline.load(spriteIds[index]);
        if (primaryModels[index] != null) {
            primaryModels[index].loadTextures();
        }

        if (secondaryIds[index] == 0) {
            return;
        }

        secondaryModels[index] = Timeline.load(secondaryIds[index]);
        if (secondaryModels[index] != null) {
            secondaryModels[index].loadTextures();
        }
    }

    public static void drawSprites() {
        for (int index = 0; index < posX.length; index++) {
            float alpha;
            // Sprite 7566 is drawn half transparent while levelFlagS is set.
            if (LevelLoader.levelFlagS && spriteIds[index] == 7566) {
                alpha = 0.5f;
            }
            else {
                alpha = 1f;
            }
            Timeline model = primaryModels[index];
            if (usingSecondary[index] && secondaryModels[index] != null) {
                model = secondaryModels[index];
            }
            if (model != null && !isStatic[index]) {
                float screenX = Camera.worldToScreenXFloat(posX[index], posY[index]);
                float screenY = Camera.worldToScreenYFloat(posX[index], posY[index]);
                // Scale comes from the followed body's radius ratio, from the shrink counter after
                // a touch, or from the camera alone.
                if (targetIndex[index] != -1) {
                    float scale = BodyState.radius[targetIndex[index]] / fadeTimes[index];
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, scale * Camera.scale);
                }
                else if (usingSecondary[index]) {
                    float fadeScale = fadeTimes[index] / 65536f;
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, fadeScale * Camera.scale);
                }
                else {
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, Camera.scale);
                }
            }
        }
    }

    /**
     * Same drawing rules as drawSprites, but only for static slots, so the caller can draw them in
     * a separate pass.
     */
    public static void drawOverlays() {
        for (int index = 0; index < posX.length; index++) {
            float alpha;
            if (LevelLoader.levelFlagS && spriteIds[index] == 7566) {
                alpha = 0.5f;
            }
            else {
                alpha = 1f;
            }
            Timeline model = primaryModels[index];
            if (usingSecondary[index] && secondaryModels[index] != null) {
                model = secondaryModels[index];
            }
            if (model != null && isStatic[index]) {
                float screenX = Camera.worldToScreenXFloat(posX[index], posY[index]);
                float screenY = Camera.worldToScreenYFloat(posX[index], posY[index]);
                if (targetIndex[index] != -1) {
                    float scale = BodyState.radius[targetIndex[index]] / fadeTimes[index];
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, scale * Camera.scale);
                }
                else if (usingSecondary[index]) {
                    float fadeScale = fadeTimes[index] / 65536f;
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, fadeScale * Camera.scale);
                }
                else {
                    model.drawScaled(screenX, screenY, angles[index] + Camera.getZoomVelocity(), alpha, Camera.scale);
                }
            }
        }
    }
}
