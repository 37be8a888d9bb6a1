/*
 * Draws and advances one game screen each frame from static, index-parallel tables of entities,
 * obstacles and extenders held in other classes. render picks one of two drawing paths by
 * fullRender: sprites placed through Sprite and Camera, or flat glows, beams and lines through
 * Renderer with tint colours. Both paths end with StageController, particles and the first script
 * runner. update handles a pending unit selection, a pending level load and the death-and-respawn
 * countdown while Spinner.state is 0. Then, past the second stage and when scripts allow, it steps
 * effects, extenders and entities before reading input and moving the camera. The static fields
 * carry state between calls: selectedUnit and pendingLevel are read once by update and then
 * cleared, and respawnTimer counts down the death sequence.
 */
package large.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.effects.BubbleEffect;
import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.effects2.Bomb;
import large.dk.progressivemedia.effects2.BurstEffects;
import large.dk.progressivemedia.effects2.Bounce;
import large.dk.progressivemedia.effects2.ByteTables;
import large.dk.progressivemedia.effects2.EffectPool;
import large.dk.progressivemedia.effects2.EntityState;
import large.dk.progressivemedia.effects2.EntityUpdater;
import large.dk.progressivemedia.effects2.Flash;
import large.dk.progressivemedia.effects2.FxManager;
import large.dk.progressivemedia.effects2.Homing;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.effects2.Marker;
import large.dk.progressivemedia.effects2.Obstacle;
import large.dk.progressivemedia.effects2.Spawner;
import large.dk.progressivemedia.effects2.Spinner;
import large.dk.progressivemedia.effects2.StageController;
import large.dk.progressivemedia.effects2.Tether;
import large.dk.progressivemedia.effects2.TrackManager;
import large.dk.progressivemedia.effects2.WaveEffect;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.ScriptQueue;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.engine.TimeKeeper;
import large.dk.progressivemedia.rflib.engine.Vibration;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.scene.Camera;
import large.dk.progressivemedia.scene2.LevelFlow;

public final class GameScreen {

    /**
     * Chooses the render path: true draws scaled sprites through Sprite and Camera, false draws
     * flat Renderer glows, beams and tinted outlines.
     */
    private static boolean fullRender = true;
    /**
     * Level id to load on the next update when it is -1 or greater; -2 means nothing is pending,
     * and -1 is passed to Config.loadLevel like any other id.
     */
    private static int pendingLevel = -2;
    /**
     * Set by the first pending-level load, which makes that update return early and skip the rest
     * of its frame; later loads continue through the frame.
     */
    private static boolean firstFrameDone = false;

    /**
     * Decremented on each update while Spinner.state is 0; the death setup runs on the update
     * where it equals 140, and respawn happens once it reaches 0 or below.
     */
    public static int respawnTimer = 70;
    /**
     * Adds up the integer part of each gameplay dt; render uses it to drive the cosine wobble of
     * the flag8192 sprite scale.
     */
    public static int elapsedTicks = 0;

    /**
     * Entity index waiting to be acted on, or -1; update handles it once and then sets it back to
     * -1.
     */
    public static int selectedUnit = -1;
    public static int frameCounter = 0;

    /**
     * Gates PlayerInput and camera follow in update; it is cleared on the first death frame and
     * set again after respawn or a pending level load.
     */
    public static boolean controlsEnabled = true;

    /**
     * The order of calls is the draw order, so later calls paint over earlier ones. Both paths
     * first draw the scroll, the first flag256 pass and the level frame, and both end with
     * StageController, particles and the script runner.
     */
    public static void render() {
        boolean pastSecondStage = StageController.isPastSecondStage();
        long now = TimeKeeper.now();
        LevelRenderer.drawScroll();
        // With showHidden set, every flag256 entity is drawn at its maxRadius with altTileIdsB
        // frames, whether or not it has visibility bit 4.
        drawSpriteFrames(Config.flag256Indices, Config.altTileIdsB, true, 0.0f, true);
        LevelRenderer.drawFrame();
        BubbleEffect.update();
        // On the flat path each flag16 entity gets a filled glow, then white rings. If its radius
        // exceeds Config.pendingCount, a single ring of that size replaces the animated set.
        if (!fullRender) {
            for (int i = 0; i < Config.flag16Indices.length; i++) {
                int id = Config.flag16Indices[i];
                Renderer.setColor(100);
                Renderer.drawGlow(EntityState.posX[id], EntityState.posY[id], EntityState.radius[id]);
                Renderer.setRgb(255, 255, 255);
                if (EntityState.radius[id] > Config.pendingCount) {
                    Renderer.drawGlowFast(EntityState.posX[id], EntityState.posY[id], Config.pendingCount);
                } else {
                    // Four concentric rings shrinking over a 700-tick cycle
                    int step = EntityState.radius[id] / 4;
                    // With radius 400 the step is 100; at now % 700 = 350 the offset is 50, so the
                    // rings are 350, 250, 150 and 50. The offset stays below one step, so the
                    // innermost ring stays positive.
                    int offset = (int) (step * (now % 700)) / 700;
                    for (int k = 0; k < 4; k++) {
                        int radius = EntityState.radius[id] - offset - k * step;
                        Renderer.drawGlowFast(EntityState.posX[id], EntityState.posY[id], radius);
                    }
                }
            }
        }
        if (fullRender) {
            // Each extender draws a base sprite, a cap and a second base sprite. The cap is offset
            // from the base point by its extension intTableA[i]: toward smaller Y for direction 1,
            // toward larger X for 8 and toward smaller X for 4. Any other direction code draws
            // nothing on this path.
            for (int i = 0; i < ByteTables.shortTable.length; i++) {
                short ov = ByteTables.shortTable[i];
                int cap = ByteTables.byteTableC[i] == 1 || ByteTables.byteTableC[i] == 2 ? 375 : 372;
                if (ByteTables.byteTableD[i] == 1) {
                    int baseX = Obstacle.centerX[ov];
                    int baseY = ByteTables.intTableB[i];
                    float scx = Camera.worldToScreenXExact(baseX, baseY);
                    float scy = Camera.worldToScreenYExact(baseX, baseY);
                    float scb = Camera.worldToScreenYExact(baseX, baseY - ByteTables.intTableA[i]);
                    float angle = Camera.getAngle();
                    Sprite.draw(373, scx, scy, false, angle, 1f, Camera.scale);
                    Sprite.draw(cap, scx, scb, false, angle, 1f, Camera.scale);
                    Sprite.draw(374, scx, scy, false, angle, 1f, Camera.scale);
                } else if (ByteTables.byteTableD[i] == 8) {
                    int fx = ByteTables.intTableB[i];
                    int fy = Obstacle.centerY[ov];
                    float scx = Camera.worldToScreenXExact(fx, fy);
                    float scy = Camera.worldToScreenYExact(fx, fy);
                    float scm = Camera.worldToScreenXExact(fx + ByteTables.intTableA[i], fy);
                    // The horizontal variants add or subtract 0.25 from the camera angle so that
                    // the sprites turn with their axis.
                    float angle = Camera.getAngle() + 0.25f;
                    Sprite.draw(373, scx, scy, false, angle, 1f, Camera.scale);
                    Sprite.draw(cap, scm, scy, false, angle, 1f, Camera.scale);
                    Sprite.draw(374, scx, scy, false, angle, 1f, Camera.scale);
                } else if (ByteTables.byteTableD[i] == 4) {
                    int fx = ByteTables.intTableB[i];
                    int fy = Obstacle.centerY[ov];
                    float scx = Camera.worldToScreenXExact(fx, fy);
                    float scy = Camera.worldToScreenYExact(fx, fy);
                    float scm = Camera.worldToScreenXExact(fx - ByteTables.intTableA[i], fy);
                    float angle = Camera.getAngle() - 0.25f;
                    Sprite.draw(373, scx, scy, false, angle, 1f, Camera.scale);
                    Sprite.draw(cap, scm, scy, false, angle, 1f, Camera.scale);
                    Sprite.draw(374, scx, scy, false, angle, 1f, Camera.scale);
                }
            }
            drawSpriteSet(Config.flag16Indices, Config.tileId175Indices, 0.0f);
            for (int i = 0; i < EntityState.count; i++) {
                // Only entities that are visible (bit 4), alive and without bit 8192 are drawn;
                // those for which Bomb.isActive holds are skipped.
                if ((EntityState.flags[i] & 4) > 0 && EntityState.alive[i] && (EntityState.flags[i] & 8192) == 0) {
                    if (Bomb.isActive(i)) {
                        continue;
                    }
                    float scx = Camera.worldToScreenXExact(EntityState.posX[i], EntityState.posY[i]);
                    float scy = Camera.worldToScreenYExact(EntityState.posX[i], EntityState.posY[i]);
                    // The scale makes the sprite width match the on-screen diameter: if
                    // Camera.scaleLength(2r) gives 48 and the sprite is 32 wide, the scale is 1.5.
                    float scs = (float) Camera.scaleLength(EntityState.radius[i] * 2) / (float) SpriteSheet.getWidth(EntityState.spriteIds[i]);
                    Sprite.draw(EntityState.spriteIds[i], scx, scy, false, EntityState.interpolation[i], 1f, scs);
                }
                // Kind 8 (kinds - 10 == -2) with bit 32 spawns an FxManager effect at the entity
                // on every render call, whether or not the entity was drawn.
                if ((EntityState.flags[i] & 32) > 0 && EntityState.kinds[i] - 10 == -2) {
                    FxManager.spawnAt(i, EntityState.posX[i], EntityState.posY[i]);
                }
            }
            EffectPool.drawNormal();
            Homing.draw();
            for (int i = 0; i < Config.flag128Indices.length; i++) {
                int id = Config.flag128Indices[i];
                Bomb.render(EntityState.posX[id], EntityState.posY[id], EntityState.kinds[id] == 11);
            }
            if (pastSecondStage) {
                Spinner.render();
            }
            Bomb.renderPulse();
            Tether.applyForces();
            BurstEffects.render();
            Marker.draw();
            Obstacle.drawLayer(2, 3355443);
            // The scale bias follows the cosine of elapsedTicks / 2000 and swings between -0.04
            // and +0.04; drawSpriteFrames multiplies it by Camera.scale.
            drawSpriteSet(Config.flag8192Indices, Config.tileId369Indices, 0.04f * MathUtil.cos(elapsedTicks / 2000.0f));
            drawSpriteSet(Config.flag256Indices, Config.altTileIdsA, 0.0f);
            Flash.draw();
            WaveEffect.draw();
        } else {
            long frameNow = TimeKeeper.now();
            EffectPool.drawNormal();
            for (int i = 0; i < Config.flag128Indices.length; i++) {
                int id = Config.flag128Indices[i];
                Bomb.render(EntityState.posX[id], EntityState.posY[id], EntityState.kinds[id] == 11);
            }
            if (pastSecondStage) {
                Spinner.render();
            }
            BurstEffects.render();
            for (int i = 0; i < EntityState.count; i++) {
                // Unlike the full path, this path also skips entities with bit 8. Each remaining
                // entity gets a glow set with RGB 0, 0, 0 and then a second glow of the same
                // radius in colour 11119017.
                if ((EntityState.flags[i] & 4) > 0 && EntityState.alive[i] && (EntityState.flags[i] & 8192) == 0 && (EntityState.flags[i] & 8) == 0) {
                    if (Bomb.isActive(i)) {
                        continue;
                    }
                    Renderer.setRgb(0, 0, 0);
                    Renderer.drawGlow(EntityState.posX[i], EntityState.posY[i], EntityState.radius[i]);
                    Renderer.setColor(11119017);
                    Renderer.drawGlow(EntityState.posX[i], EntityState.posY[i], EntityState.radius[i]);
                }
                if ((EntityState.flags[i] & 32) > 0 && EntityState.kinds[i] - 10 == -2) {
                    FxManager.spawnAt(i, EntityState.posX[i], EntityState.posY[i]);
                }
            }
            Bomb.renderPulse();
            WaveEffect.render();
            drawClippedSprites(Config.flag8192Indices, 0);
            drawClippedSprites(Config.flag8192Indices, 9227996);
            drawClippedSprites(Config.flag256Indices, 0);
            drawClippedSprites(Config.flag256Indices, Config.flag256Color);
            // Triangle wave over a 1600-tick period drives the pulsing colour
            int abs = Math.abs((int) (frameNow % 1600));
            if (abs > 800) {
                abs = 1600 - abs;
            }
            drawClippedSprites(Config.flag8Indices, 0);
            // Each channel moves linearly from (152, 36, 16) at abs 0 to (255, 182, 33) at abs
            // 800, and the shifts pack them as red, green and blue bytes. At abs 400 the colour is
            // (203, 109, 24).
            drawClippedSprites(Config.flag8Indices, (152 + (abs * 103) / 800) << 16 | (36 + (abs * 146) / 800) << 8 | (16 + (abs * 17) / 800));
            drawClippedSprites(Config.flag2048Indices, 0);
            Obstacle.drawLayer(8, 16777215);
            drawClippedSprites(Config.flag2048Indices, 16777215);
            drawClippedSprites(Config.flag1024Indices, 0);
            Obstacle.drawLayer(16, 4733713);
            drawClippedSprites(Config.flag1024Indices, 4733713);
            drawClippedSprites(Config.selectableIndices, 0);
            Obstacle.drawLayer(3, Config.selectableColor);
            drawClippedSprites(Config.selectableIndices, Config.selectableColor);
            drawClippedSprites(Config.flag16384Indices, 0);
            drawClippedSprites(Config.flag16384Indices, 16729344);
            Renderer.setRgb(0, 0, 0);
            // The first pass fills each extender's whole obstacle rectangle with RGB 0, 0, 0.
            for (int i = 0; i < ByteTables.shortTable.length; i++) {
                short ov = ByteTables.shortTable[i];
                Renderer.drawBeam(Obstacle.centerX[ov], Obstacle.centerY[ov], Obstacle.halfWidth[ov], Obstacle.halfHeight[ov]);
            }
            Renderer.setColor(10066329);
            // The second pass redraws each extender's rectangle in colour 10066329, shrunk by the
            // extension on the side its direction code names. Direction 1 with extension 3,
            // halfHeight 10 and centerY 50 gives halfHeight 7 and centerY 47. Any code other than
            // 1, 2 or 4 is handled like toward larger X.
            for (int i = 0; i < ByteTables.shortTable.length; i++) {
                short ov = ByteTables.shortTable[i];
                int cx = Obstacle.centerX[ov];
                int cy = Obstacle.centerY[ov];
                int hw = Obstacle.halfWidth[ov];
                int hh = Obstacle.halfHeight[ov];
                if (ByteTables.intTableA[i] > 0) {
                    if (ByteTables.byteTableD[i] == 1) {
                        hh -= ByteTables.intTableA[i];
                        cy -= ByteTables.intTableA[i];
                    } else if (ByteTables.byteTableD[i] == 2) {
                        hh -= ByteTables.intTableA[i];
                        cy += ByteTables.intTableA[i];
                    } else if (ByteTables.byteTableD[i] == 4) {
                        hw -= ByteTables.intTableA[i];
                        cx -= ByteTables.intTableA[i];
                    } else {
                        hw -= ByteTables.intTableA[i];
                        cx += ByteTables.intTableA[i];
                    }
                }
                Renderer.drawBeam(cx, cy, hw, hh);
            }
            Renderer.setRgb(0, 0, 0);
            // Tethers from index 16 up that are both enabled and fixed are drawn as lines between
            // their start and end entities; indices 0 to 15 are never drawn here.
            for (int i = 16; i < Tether.count; i++) {
                if (Tether.enabled[i] && Tether.isFixed[i]) {
                    Renderer.drawLine(EntityState.posX[Tether.startIndex[i]], EntityState.posY[Tether.startIndex[i]], EntityState.posX[Tether.endIndex[i]], EntityState.posY[Tether.endIndex[i]]);
                }
            }
            Marker.draw();
            EffectPool.drawOverlay();
        }
        // Overlay pass for the full path; the flat path has already called EffectPool.drawOverlay
        // at the end of its own branch.
        if (fullRender) {
            LevelRenderer.drawOverlay();
            EffectPool.drawOverlay();
        }
        StageController.render();
        ParticlePool.updateAll();
        // The first script runner draws only while LevelFlow is not running and Spinner.state is
        // positive.
        if (!LevelFlow.isRunning() && Spinner.state > 0 && ScriptQueue.runners[0] != null) {
            ScriptQueue.runners[0].render();
        }
    }

    /**
     * Advances one frame by dt. Three early returns end the frame: a script started by the
     * selected unit, the first pending-level load, and the key that restarts LevelFlow.
     * Bomb.update at the end runs only when none of these fire.
     */
    public static void update(float dt) {
        LevelRenderer.update(dt);
        // While TextScroller is unfinished, pressing this key fires the burst effect and resets
        // the scroller.
        if (KeyState.isPressed(-2146435072) && !TextScroller.isFinished()) {
            EffectTriggers.triggerBurst14();
            TextScroller.reset();
        }
        // A selection is acted on only while Spinner.state is nonzero. Kind 8 moves the Config
        // camera point to the entity and resets FxManager, unless it is already lastTileIndex.
        // Kind 9 does nothing. Any other kind starts script kinds - 10 (kinds 13 starts script 3)
        // and clears flag bit 2, and that ends this update.
        if (selectedUnit >= 0) {
            int selected = selectedUnit;
            int result;
            if (Spinner.state != 0) {
                int kind = EntityState.kinds[selected] - 10;
                if (kind == -2) {
                    if (selected != Config.lastTileIndex) {
                        Config.cameraX = EntityState.posX[selected];
                        Config.cameraY = EntityState.posY[selected];
                        Config.lastTileIndex = selected;
                        FxManager.reset();
                    }
                    result = 0;
                } else if (kind != -1) {
                    ScriptQueue.startScriptAt(kind);
                    EntityState.flags[selected] &= -3;
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
            selectedUnit = -1;
            if (result != 0) {
                return;
            }
        }
        if (pendingLevel >= -1) {
            Config.loadLevel(pendingLevel, true);
            pendingLevel = -2;
            // A negative currentLevelId after loading sends the stage controller to its final
            // stage.
            if (Config.currentLevelId < 0) {
                StageController.jumpToFinal();
            }
            controlsEnabled = true;
            if (!firstFrameDone) {
                firstFrameDone = true;
                return;
            }
        }
        if (Spinner.state == 0) {
            // First frame of the death sequence
            if (respawnTimer == 140) {
                Vibration.vibrate(180);
                FlurryAgent.logEvent("Waz Died");
                controlsEnabled = false;
                if (Spinner.phase == 2) {
                    for (int i = 0; i < 9; i++) {
                        // In phase 2, entities 0 to 8 get radius (i + 16) << 15, so entity 0 gets
                        // 524288 and entity 8 gets 786432. They also get flags 7 and sprite 52,
                        // except that entities 0 and 1 are then given sprites 55 and 64. Tethers 0
                        // to 28 are disabled.
                        EntityState.radius[i] = (i + 16) << 15;
                        EntityState.flags[i] = 7;
                        EntityState.spriteIds[i] = 52;
                    }
                    EntityState.spriteIds[0] = 55;
                    EntityState.spriteIds[1] = 64;
                    for (int i = 0; i < 29; i++) {
                        Tether.enabled[i] = false;
                    }
                } else {
                    // In other phases entity 0 gets double the 65536 radius given to entities 2 to
                    // 4. Entity 2 gets flags 1 and is placed 655360 past entity 0 in Y.
                    EntityState.radius[0] = 131072;
                    EntityState.radius[2] = 65536;
                    EntityState.radius[3] = 65536;
                    EntityState.radius[4] = 65536;
                    EntityState.flags[2] = 1;
                    EntityState.posX[2] = EntityState.posX[0];
                    EntityState.posY[2] = EntityState.posY[0] + 655360;
                }
                // A locked target is handed over: tether 28 is disabled, the target value is
                // written into the flags of that tether's end entity, and that entity becomes
                // Spinner.lockIndex.
                if (Spinner.lockedTarget >= 0) {
                    Tether.enabled[28] = false;
                    EntityState.flags[Tether.endIndex[28]] = Spinner.lockedTarget;
                    Spinner.lockedTarget = -1;
                    Spinner.lockIndex = Tether.endIndex[28];
                }
            }
            // The camera leads entity 0 by ten times its last per-update movement: a move of 2
            // units in X aims the camera 20 units ahead.
            Camera.moveTo(EntityState.posX[0] + 10 * (EntityState.posX[0] - EntityState.prevX[0]), EntityState.posY[0] + 10 * (EntityState.posY[0] - EntityState.prevY[0]));
            respawnTimer--;
            // Respawn rebuilds boundary flags and tile types around the Config camera point. It
            // links tether 0 from the result, resets the spinner, re-enables controls and unlocks
            // the camera, and reloads the current level if Config.needsRedraw is set.
            if (respawnTimer <= 0) {
                Config.defineBoundaryFlags(Config.cameraX, Config.cameraY, Spinner.cellSize);
                selectedUnit = -1;
                Tether.setLink(Config.defineTileTypes(Spinner.cellSize), 0, 0, 4, 65536, 65500, false, false);
                Spinner.reset();
                controlsEnabled = true;
                Camera.setLocked(false);
                if (Config.needsRedraw) {
                    Config.loadLevel(Config.currentLevelId, false);
                }
            }
        }
        EffectPool.update(dt);
        if (KeyState.isPressed(-2146430976)) {
            StageController.requestSkip();
        }
        // This key restarts LevelFlow at 0 and returns, skipping scripts, particles, gameplay,
        // input and Bomb.update for this frame.
        if (KeyState.isPressed(-2147221504)) {
            EffectTriggers.triggerBurst14();
            LevelFlow.start(0);
            return;
        }
        ScriptQueue.advance();
        ScriptRunner runner = ScriptQueue.runners[0];
        ParticlePool.advanceAll(dt);
        StageController.tick();
        // Gameplay steps only past the second stage, and only when there is no runner or the
        // runner has skipWait set.
        if (StageController.isPastSecondStage() && (runner == null || runner.skipWait)) {
            Interactions.lastTime += dt;
            Homing.update(dt);
            BurstEffects.update(dt);
            Flash.update(dt);
            Bounce.step();
            // Extenders not in state 2 grow by 16384 per update and are clamped to the range 0 to
            // 196608. From 0 the extension reaches 196608 after 12 updates, and the state change
            // fires on the 13th, when the sum first exceeds the cap.
            for (int i = 0; i < ByteTables.shortTable.length; i++) {
                if (ByteTables.byteTableC[i] != 2) {
                    // The extender whose obstacle equals Config.lastIndex does not grow this
                    // update.
                    if (ByteTables.shortTable[i] != Config.lastIndex) {
                        ByteTables.intTableA[i] += 16384;
                    }
                    // Dropping below 0 in state 0 moves to state 1 and starts script byteTableA
                    // with a burst, unless byteTableA is -1; if byteTableB is -2, the extender
                    // stays in state 2 and stops growing.
                    if (ByteTables.intTableA[i] < 0) {
                        ByteTables.intTableA[i] = 0;
                        if (ByteTables.byteTableC[i] == 0) {
                            ByteTables.byteTableC[i] = 1;
                            if (ByteTables.byteTableA[i] != -1) {
                                ScriptQueue.startScriptAt(ByteTables.byteTableA[i]);
                                EffectTriggers.triggerBurst14();
                            }
                            if (ByteTables.byteTableB[i] == -2) {
                                ByteTables.byteTableC[i] = 2;
                            }
                        }
                    }
                    // Going over the cap in state 1 returns to state 0 and starts script
                    // byteTableB, unless byteTableB is -1.
                    if (ByteTables.intTableA[i] > 196608) {
                        ByteTables.intTableA[i] = 196608;
                        if (ByteTables.byteTableC[i] == 1) {
                            ByteTables.byteTableC[i] = 0;
                            if (ByteTables.byteTableB[i] != -1) {
                                ScriptQueue.startScriptAt(ByteTables.byteTableB[i]);
                            }
                        }
                    }
                    short ov = ByteTables.shortTable[i];
                    // The obstacle is rebuilt from the base values each update. Direction 1 with
                    // intTableB 100, intTableC 20 and extension 5 gives centerY 95 and halfHeight
                    // 25. Direction 2 grows halfHeight only, 4 also moves centerX, and any other
                    // code grows halfWidth only.
                    if (ByteTables.byteTableD[i] == 1) {
                        Obstacle.centerY[ov] = ByteTables.intTableB[i] - ByteTables.intTableA[i];
                        Obstacle.halfHeight[ov] = ByteTables.intTableC[i] + ByteTables.intTableA[i];
                    } else if (ByteTables.byteTableD[i] == 2) {
                        Obstacle.halfHeight[ov] = ByteTables.intTableC[i] + ByteTables.intTableA[i];
                    } else {
                        if (ByteTables.byteTableD[i] == 4) {
                            Obstacle.centerX[ov] = ByteTables.intTableB[i] - ByteTables.intTableA[i];
                        }
                        Obstacle.halfWidth[ov] = ByteTables.intTableC[i] + ByteTables.intTableA[i];
                    }
                }
            }
            WaveEffect.update(dt);
            FxManager.update(dt);
            Spinner.wobble -= dt;
            Spawner.update(dt);
            EntityUpdater.update(dt);
            TrackManager.update(dt);
            // dt is truncated to int, so a dt below 1 adds nothing here, while
            // Interactions.lastTime keeps the fraction.
            elapsedTicks = elapsedTicks + (int) dt;
        }
        // AnimationTimer advances on every frame that gets this far, even while gameplay stepping
        // is held back.
        AnimationTimer.update();
        // Input and camera follow need enabled controls, a finished StageController and a runner
        // that is absent or enabled. The camera target leads entity 0 by its last movement, scaled
        // through Label.fixedMultiply.
        if (controlsEnabled && StageController.isFinished() && (runner == null || runner.enabled)) {
            PlayerInput.handleInput();
            int sx = EntityState.posX[0] + Label.fixedMultiply(OverlayPainter.scaleInt(655360), EntityState.posX[0] - EntityState.prevX[0]);
            int sy = EntityState.posY[0] + Label.fixedMultiply(OverlayPainter.scaleInt(655360), EntityState.posY[0] - EntityState.prevY[0]);
            Camera.approach(sx, sy, true);
        }
        Bomb.update();
    }

    /**
     * Draws a glow in the given tint for each visible (bit 4) entity whose bounding square
     * overlaps a box around the camera's fixed-point position. The box reaches 34952533 to the
     * left but 20971520 to the right, top and bottom. An empty set returns before the colour is
     * set.
     */
    private static void drawClippedSprites(final int[] set, final int tint) {
        if (set.length <= 0) {
            return;
        }
        int fx = Camera.getFixedX();
        int fy = Camera.getFixedY();
        int left = fx - 34952533;
        int right = fx + 20971520;
        int top = fy - 20971520;
        int bottom = fy + 20971520;
        Renderer.setColor(tint);
        for (int i = 0; i < set.length; i++) {
            if ((EntityState.flags[set[i]] & 4) > 0) {
                int x = EntityState.posX[set[i]];
                int y = EntityState.posY[set[i]];
                int r = EntityState.radius[set[i]];
                if (x + r > left && y + r > top && x - r < right && y - r < bottom) {
                    Renderer.drawGlow(x, y, r);
                }
            }
        }
    }

    /**
     * Draws only entities with visibility bit 4, at their current radius, cycling frames by
     * position in the set.
     */
    public static void drawSpriteSet(final int[] set, final int[] frames, final float scaleBias) {
        drawSpriteFrames(set, frames, true, scaleBias, false);
    }

    /**
     * Each sprite is scaled so its smaller side matches the on-screen diameter, plus scaleBias
     * times Camera.scale. Entry i uses frames[i % frames.length], so with 3 frames, entries 0, 3
     * and 6 share the first frame. showHidden draws every entry at maxRadius whatever its bit 4.
     */
    private static void drawSpriteFrames(final int[] set, final int[] frames, final boolean wrap, final float scaleBias, final boolean showHidden) {
        if (set.length <= 0) {
            return;
        }
        // Frame sizes are computed once per call, before the entity loop.
        int[] frameScales = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            frameScales[i] = MathUtil.min(SpriteSheet.getWidth(frames[i]), SpriteSheet.getHeight(frames[i]));
        }
        float baseScale = scaleBias * Camera.scale;
        for (int i = 0; i < set.length; i++) {
            if (showHidden || (EntityState.flags[set[i]] & 4) > 0) {
                int frame = i % frames.length;
                int id = set[i];
                int x = EntityState.posX[id];
                int y = EntityState.posY[id];
                int r = EntityState.radius[id];
                if (showHidden) {
                    r = EntityState.maxRadius[id];
                }
                float scale = baseScale + (float) Camera.scaleLength(r * 2) / (float) frameScales[frame];
                Sprite.draw(frames[frame], Camera.worldToScreenXExact(x, y), Camera.worldToScreenYExact(x, y), false, EntityState.interpolation[id], 1f, scale);
            }
        }
    }

    /**
     * Icon 405 is always drawn. Its third argument is the same constant that update tests for the
     * LevelFlow restart key, and icon 403 takes the constant used by the TextScroller key.
     */
    public static void drawHud() {
        OverlayPainter.drawScaledSprite(405, 0, -2147221504, 43.2f, 45.600002f, 1f, 1.5f);
        // Icon 403 shows before the finished and past-second stages, or whenever TextScroller
        // is not finished.
        if ((!StageController.isFinished() && !StageController.isPastSecondStage()) || !TextScroller.isFinished()) {
            OverlayPainter.drawScaledSprite(403, 0, -2146435072, 756.8f, 45.600002f, 1f, 1.5f);
        }
        AnimationTimer.draw();
    }
}
