/*
 * Keeps a fixed-size pool of animated sprite slots in parallel arrays, each slot with a main and
 * an optional alternate Timeline, a world position in the same units as BodyState and a heading.
 * allocate sizes every array and must run before anything else; initSlot or initSlotFull fills a
 * slot, loadSlot or loadAll loads its timelines, update advances them each frame, and drawAll and
 * drawOverlay draw the non-fixed and the fixed slots. A slot either follows a body, waits for the
 * player to touch it and then plays its alternate or fades out, or stays where it was put. scatter
 * fills a run of slots at random free points on obstacle edges and around climb bodies.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.Achievements;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.GameScreen;

public final class SpriteManager {
    private static int[] spriteX;
    private static int[] spriteY;
    private static short[] altSpriteId;
    /**
     * Body whose position the slot copies on every update, or -1 for a slot placed at a set point
     * by initSlotFull.
     */
    private static int[] targetIndex;
    private static short[] spriteId;
    /**
     * Selects the draw pass: slots with true are drawn only by drawOverlay, slots with false only
     * by drawAll.
     */
    private static boolean[] fixed;
    /**
     * True while the slot waits for the player's screen point to enter its bounds; update clears
     * it on contact.
     */
    private static boolean[] moving;
    private static boolean[] useAlt;
    /**
     * Two uses: a body-following slot keeps the body's radius from initSlot here as the divisor of
     * its draw scale; any other slot starts at 65536, read as scale 1.0, and counts down by 5000
     * per update once fading.
     */
    private static float[] fadeTimer;
    /**
     * Fraction of a full turn, added to the camera angle when drawing.
     */
    private static float[] heading;
    private static qhd.dk.progressivemedia.tween.Timeline[] sprites;
    private static qhd.dk.progressivemedia.tween.Timeline[] altSprites;
    /**
     * Per-slot counts read by scatter; it starts empty and is filled from outside this class.
     */
    public static int[] indices;

    static {
        indices = new int[0];
    }

    /**
     * Calls applyForward on both timelines of each slot, skipping whichever are not loaded.
     */
    public static void stopAll() {
        for (int k = 0; k < spriteX.length; ++k) {
            if (sprites[k] != null) {
                sprites[k].applyForward();
            }
            if (altSprites[k] != null) {
                altSprites[k].applyForward();
            }
        }
    }

    public static void update(float dt) {
        // The player position is taken once per call, in screen space, because the contact test
        // below works on screen bounds.
        int playerX = qhd.dk.progressivemedia.camera.Camera.worldToScreenX(BodyState.posX[0], BodyState.posY[0]);
        int playerY = qhd.dk.progressivemedia.camera.Camera.worldToScreenY(BodyState.posX[0], BodyState.posY[0]);
        for (int k = 0; k < spriteX.length; ++k) {
            qhd.dk.progressivemedia.tween.Timeline timeline = sprites[k];
            // The alternate takes over only when it was requested and is loaded; otherwise the
            // main timeline plays.
            if (useAlt[k] && altSprites[k] != null) {
                timeline = altSprites[k];
            }
            if (timeline == null) {
                continue;
            }
            // dt is cut to an int, so 16.7 advances the timeline by 16.
            timeline.update((int) dt);
            if (targetIndex[k] != -1) {
                spriteX[k] = BodyState.posX[targetIndex[k]];
                spriteY[k] = BodyState.posY[targetIndex[k]];
            }
            if (moving[k]) {
                int tx = qhd.dk.progressivemedia.camera.Camera.worldToScreenX(spriteX[k], spriteY[k]);
                int ty = qhd.dk.progressivemedia.camera.Camera.worldToScreenY(spriteX[k], spriteY[k]);
                // Bounds always come from the main timeline, even while the alternate plays; the
                // first two entries are moved by the slot's screen position before the point test.
                int[] bounds = sprites[k].getBounds();
                bounds[0] = tx + bounds[0];
                bounds[1] += ty;
                if (!qhd.dk.progressivemedia.game.GameMath.containsPoint(bounds, playerX, playerY)) {
                    continue;
                }
                // On contact the slot switches to its alternate and the fade value restarts at
                // 65536; with no alternate loaded, this begins the fade-out handled below.
                moving[k] = false;
                useAlt[k] = true;
                fadeTimer[k] = 65536.0F;
                // The extra contact effects below run only for spriteId 7566.
                if (spriteId[k] != 7566) {
                    continue;
                }
                SoundEffects.playSlotSeven();
                ++GameScreen.extraCount;
                qhd.dk.progressivemedia.game.ObjectFlags.activate(LevelLoader.levelIndex);
                Achievements.checkProgress();
                qhd.dk.progressivemedia.effect.ParticlePool.spawn(16, spriteX[k], spriteY[k], 1.0F);
                continue;
            }
            // Only slots switched to the alternate that have no alternate timeline reach the fade;
            // they shrink in drawAll and are then dropped.
            if (!useAlt[k] || altSprites[k] != null) {
                continue;
            }
            // From 65536, 5000 is taken per update, reaching -4464 after 14 steps, so the 15th
            // update after contact finishes and frees the main timeline; the slot then stops
            // updating and drawing until loadSlot loads it again.
            if (fadeTimer[k] <= 0.0F) {
                sprites[k].applyForward();
                sprites[k] = null;
                useAlt[k] = false;
            }
            // The step is per call and does not scale with dt.
            fadeTimer[k] -= 5000.0F;
        }
    }

    /**
     * Replaces every per-slot array, so all loaded timelines and slot data are dropped; indices is
     * left unchanged.
     */
    public static void allocate(int capacity) {
        sprites = new qhd.dk.progressivemedia.tween.Timeline[capacity];
        altSprites = new qhd.dk.progressivemedia.tween.Timeline[capacity];
        spriteId = new short[capacity];
        altSpriteId = new short[capacity];
        fixed = new boolean[capacity];
        moving = new boolean[capacity];
        useAlt = new boolean[capacity];
        fadeTimer = new float[capacity];
        spriteX = new int[capacity];
        spriteY = new int[capacity];
        targetIndex = new int[capacity];
        heading = new float[capacity];
    }

    /**
     * Fills indices[slot] consecutive slots from startSlot. The local placed is true when a
     * candidate is rejected: each slot gets up to 101 tries, and a slot with no accepted try is
     * skipped unfilled but still used up.
     */
    public static void scatter(int slot, int startSlot) {
        int remaining = indices[slot];
        int currentSlot = startSlot;
        while (remaining > 0) {
            int attempts = 100;
            while (true) {
                boolean placed = false;
                // A coin flip chooses between a point on an obstacle edge and a point around a
                // climb body.
                if (qhd.dk.progressivemedia.game.GameMath.randomInRange(0, 1) == 0) {
                    int obstacleCount = Obstacles.count;
                    // With no obstacles here, or no climb bodies in the other branch, placed stays
                    // false and this slot's tries end at once without filling it.
                    if (obstacleCount > 0) {
                        int obstacleIndex = qhd.dk.progressivemedia.game.GameMath.randomInRange(0, obstacleCount - 1);
                        // Obstacles whose kind has bit 0x20 are never used; picking one counts as
                        // a rejected try.
                        if ((Obstacles.kinds[obstacleIndex] & 0x20) > 0) {
                            placed = true;
                        } else {
                            // The offset is drawn in whole units within the half-width and shifted
                            // back to fixed point; with a half-width of 4 << 16 it falls in -4..4.
                            // y sits on the centerY minus halfHeight edge.
                            int offsetX = qhd.dk.progressivemedia.game.GameMath.randomInRange(-Obstacles.halfWidths[obstacleIndex] >> 16, Obstacles.halfWidths[obstacleIndex] >> 16);
                            int y = Obstacles.centerY[obstacleIndex] - Obstacles.halfHeights[obstacleIndex];
                            int x = (offsetX << 16) + Obstacles.centerX[obstacleIndex];
                            // The chosen obstacle is passed as self so that its own inclusive
                            // edge, where the point lies, does not reject it.
                            placed = isPositionFree(false, obstacleIndex, x, y, currentSlot, startSlot);
                            if (!placed) {
                                spawnSlot(x, y, currentSlot, 0);
                            }
                        }
                    }
                } else {
                    int climbLength = LevelLoader.freeFlag4Bodies.length;
                    if (climbLength > 0) {
                        int climbIndex = qhd.dk.progressivemedia.game.GameMath.randomInRange(0, climbLength - 1);
                        // The point lies at the body's radius along (sin, cos) of an angle from
                        // 200 to 340, and angle plus 90 becomes the sprite heading.
                        int angle = qhd.dk.progressivemedia.game.GameMath.randomInRange(200, 340);
                        int x = BodyState.posX[LevelLoader.freeFlag4Bodies[climbIndex]] + qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(BodyState.radius[LevelLoader.freeFlag4Bodies[climbIndex]], qhd.dk.progressivemedia.rflib.util.SinTable.sin(angle));
                        int y = BodyState.posY[LevelLoader.freeFlag4Bodies[climbIndex]] + qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(BodyState.radius[LevelLoader.freeFlag4Bodies[climbIndex]], qhd.dk.progressivemedia.rflib.util.SinTable.cos(angle));
                        // ignoreSelf true skips this climb body, on whose edge the point lies.
                        placed = isPositionFree(true, climbIndex, x, y, currentSlot, startSlot);
                        if (!placed) {
                            angle += 90;
                            spawnSlot(x, y, currentSlot, angle);
                        }
                    }
                }
                // attempts starts at 100 and retries continue while it is at least 0, so a
                // rejected slot gets 101 tries in all.
                attempts += -1;
                if (attempts >= 0 && placed) {
                    continue;
                }
                break;
            }
            --remaining;
            ++currentSlot;
        }
    }

    /**
     * Sets up the slot as a stationary, non-fixed, non-moving sprite with no alternate at (x, y),
     * then loads it.
     */
    private static void spawnSlot(int x, int y, int slot, int headingDeg) {
        initSlotFull(slot, ((short[])null)[qhd.dk.progressivemedia.game.GameMath.randomInRange(0, ((Object[])null).length - 1)], false, false, (short) 0, x, y, headingDeg);
        loadSlot(slot);
    }

    /**
     * Sets up a body-following slot at the body's current position. The radius saved in fadeTimer
     * makes drawing scale by current radius over initial radius: a radius growing from 2 to 3
     * units draws at 1.5. altSpriteId keeps its earlier value.
     */
    public static void initSlot(int slot, short id, int targetIdx) {
        spriteId[slot] = id;
        spriteX[slot] = BodyState.posX[targetIdx];
        spriteY[slot] = BodyState.posY[targetIdx];
        fixed[slot] = false;
        targetIndex[slot] = targetIdx;
        moving[slot] = false;
        useAlt[slot] = false;
        fadeTimer[slot] = BodyState.radius[targetIdx];
        heading[slot] = 0.0F;
    }

    /**
     * Sets up a stationary slot at (x, y); headingDeg 290 becomes a heading of about 0.806 of a
     * turn.
     */
    public static void initSlotFull(int slot, short id, boolean isFixed, boolean isMoving, short altId, int x, int y, int headingDeg) {
        spriteId[slot] = id;
        spriteX[slot] = x;
        spriteY[slot] = y;
        fixed[slot] = isFixed;
        altSpriteId[slot] = altId;
        targetIndex[slot] = -1;
        moving[slot] = isMoving;
        useAlt[slot] = false;
        fadeTimer[slot] = 65536.0F;
        heading[slot] = (float) headingDeg / 360.0F;
    }

    // Returns true when the point overlaps an obstacle, a climb body or a slot placed earlier in this run.
    private static boolean isPositionFree(boolean ignoreSelf, int selfIndex, int x, int y, int currentSlot, int startSlot) {
        int obstacleCount = Obstacles.count;
        int climbLength = LevelLoader.freeFlag4Bodies.length;
        boolean blocked = false;
        int k = 0;
        while (true) {
            if (k >= obstacleCount) {
                break;
            }
            // Obstacle rectangles include their edges; the obstacle at selfIndex is skipped only
            // when ignoreSelf is false.
            if ((ignoreSelf || k != selfIndex) && x >= Obstacles.centerX[k] - Obstacles.halfWidths[k] && x <= Obstacles.centerX[k] + Obstacles.halfWidths[k] && y >= Obstacles.centerY[k] - Obstacles.halfHeights[k] && y <= Obstacles.centerY[k] + Obstacles.halfHeights[k]) {
                blocked = true;
                break;
            }
            ++k;
        }
        if (!blocked) {
            for (int c = 0; c < climbLength; ++c) {
                int idx = LevelLoader.freeFlag4Bodies[c];
                // With ignoreSelf true, selfIndex is a freeFlag4Bodies position and that body is
                // skipped. The test uses a square of half-side radius with strict edges.
                if ((ignoreSelf && c == selfIndex) || x >= BodyState.posX[idx] + BodyState.radius[idx] || x <= BodyState.posX[idx] - BodyState.radius[idx] || y >= BodyState.posY[idx] + BodyState.radius[idx] || y <= BodyState.posY[idx] - BodyState.radius[idx]) {
                    continue;
                }
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            // Only slots filled earlier in this scatter run count; 1966080 is 30 whole units in
            // 16.16, so a point less than 30 units from one of them on both axes is rejected.
            for (int c = 0; c < currentSlot - startSlot; ++c) {
                if (x >= spriteX[startSlot + c] + 1966080 || x <= spriteX[startSlot + c] - 1966080 || y >= spriteY[startSlot + c] + 1966080 || y <= spriteY[startSlot + c] - 1966080) {
                    continue;
                }
                return true;
            }
        }
        return blocked;
    }

    /**
     * Rewinds every loaded timeline of each slot to 0.
     */
    public static void resetAll() {
        for (int k = 0; k < spriteX.length; ++k) {
            if (sprites[k] != null) {
                sprites[k].reset(0);
            }
            if (altSprites[k] != null) {
                altSprites[k].reset(0);
            }
        }
    }

    /**
     * Does nothing when the slot has no alternate loaded, so it never starts the fade-out that
     * update runs.
     */
    public static void switchToAlt(int slot) {
        if (altSprites[slot] != null) {
            useAlt[slot] = true;
        }
    }

    public static void loadAll() {
        for (int k = 0; k < spriteX.length; ++k) {
            loadSlot(k);
        }
    }

    private static void loadSlot(int slot) {
        // spriteId 0 marks an empty slot. A slot whose main timeline is already loaded keeps it
        // even if spriteId changed, and the alternate is loaded only together with a new main
        // load.
        if (spriteId[slot] == 0 || sprites[slot] != null) {
            return;
        }
        // load may return null; the slot then draws nothing, and a later loadSlot call tries
        // again.
        sprites[slot] = qhd.dk.progressivemedia.tween.Timeline.load(spriteId[slot]);
        if (sprites[slot] != null) {
            sprites[slot].reset(0);
        }
        if (altSpriteId[slot] != 0) {
            altSprites[slot] = qhd.dk.progressivemedia.tween.Timeline.load(altSpriteId[slot]);
            if (altSprites[slot] != null) {
                altSprites[slot].reset(0);
            }
        }
    }

    public static void drawAll() {
        for (int k = 0; k < spriteX.length; ++k) {
            float scale;
            // The half scale for spriteId 7566 applies only once a level is loaded.
            if (LevelLoader.levelLoaded && spriteId[k] == 7566) {
                scale = 0.5F;
            } else {
                scale = 1.0F;
            }
            qhd.dk.progressivemedia.tween.Timeline timeline = sprites[k];
            if (useAlt[k] && altSprites[k] != null) {
                timeline = altSprites[k];
            }
            // Fixed slots are left to drawOverlay.
            if (timeline == null || fixed[k]) {
                continue;
            }
            float screenX = qhd.dk.progressivemedia.camera.Camera.worldToScreenXf(spriteX[k], spriteY[k]);
            float screenY = qhd.dk.progressivemedia.camera.Camera.worldToScreenYf(spriteX[k], spriteY[k]);
            if (targetIndex[k] != -1) {
                // A followed body whose radius has doubled since initSlot draws at twice the zoom
                // scale.
                float ratio = BodyState.radius[targetIndex[k]] / fadeTimer[k];
                timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, ratio * qhd.dk.progressivemedia.camera.Camera.zoom);
                continue;
            }
            if (useAlt[k]) {
                // After 4 fade steps the ratio is (65536 - 20000) / 65536, about 0.69.
                float ratio = fadeTimer[k] / 65536.0F;
                timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, ratio * qhd.dk.progressivemedia.camera.Camera.zoom);
                continue;
            }
            timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, qhd.dk.progressivemedia.camera.Camera.zoom);
        }
    }

    /**
     * Same choice of timeline, position and scale as drawAll, but only for fixed slots.
     */
    public static void drawOverlay() {
        for (int k = 0; k < spriteX.length; ++k) {
            float scale;
            if (LevelLoader.levelLoaded && spriteId[k] == 7566) {
                scale = 0.5F;
            } else {
                scale = 1.0F;
            }
            qhd.dk.progressivemedia.tween.Timeline timeline = sprites[k];
            if (useAlt[k] && altSprites[k] != null) {
                timeline = altSprites[k];
            }
            if (timeline == null || !fixed[k]) {
                continue;
            }
            float screenX = qhd.dk.progressivemedia.camera.Camera.worldToScreenXf(spriteX[k], spriteY[k]);
            float screenY = qhd.dk.progressivemedia.camera.Camera.worldToScreenYf(spriteX[k], spriteY[k]);
            if (targetIndex[k] != -1) {
                float ratio = BodyState.radius[targetIndex[k]] / fadeTimer[k];
                timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, ratio * qhd.dk.progressivemedia.camera.Camera.zoom);
                continue;
            }
            if (useAlt[k]) {
                float ratio = fadeTimer[k] / 65536.0F;
                timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, ratio * qhd.dk.progressivemedia.camera.Camera.zoom);
                continue;
            }
            timeline.drawAt(screenX, screenY, heading[k] + qhd.dk.progressivemedia.camera.Camera.getAngle(), scale, qhd.dk.progressivemedia.camera.Camera.zoom);
        }
    }
}
