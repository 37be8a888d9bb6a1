/*
 * Draws and advances the main play scene through static methods that share state held in the
 * static arrays of PhysicsWorld, ResourceTables, Objects and LevelLoader. update runs first in
 * each step: it handles a pending selection, a queued level load, the death-and-respawn countdown,
 * the growth of extending blocks, physics and the camera. render then draws the positions update
 * wrote, back to front, so a later call paints over an earlier one. render has a sprite path and a
 * flat shape path, picked by useNewRenderer, and drawOverlays adds two corner sprites and the HUD
 * on top.
 */
package xlarge.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.effects.particles.ParticlePool;
import xlarge.dk.progressivemedia.effects.particles.SparkleField;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.script.ScriptQueue;
import xlarge.dk.progressivemedia.script.ScriptRunner;
import xlarge.dk.progressivemedia.game.progress.LevelFlow;
import xlarge.dk.progressivemedia.entity.Aura;
import xlarge.dk.progressivemedia.entity.Blinker;
import xlarge.dk.progressivemedia.entity.Bodies;
import xlarge.dk.progressivemedia.entity.EffectRenderer;
import xlarge.dk.progressivemedia.entity.Effects;
import xlarge.dk.progressivemedia.entity.Emitter;
import xlarge.dk.progressivemedia.entity.HomingTracker;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.entity.Marker;
import xlarge.dk.progressivemedia.entity.Objects;
import xlarge.dk.progressivemedia.entity.PathMover;
import xlarge.dk.progressivemedia.entity.PhysicsStep;
import xlarge.dk.progressivemedia.entity.PhysicsWorld;
import xlarge.dk.progressivemedia.entity.ResourceTables;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.entity.SpriteManager;
import xlarge.dk.progressivemedia.entity.StageSequencer;
import xlarge.dk.progressivemedia.entity.Trails;
import xlarge.dk.progressivemedia.entity.Tracker;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FrameClock;
import xlarge.dk.progressivemedia.rflib.timing.VibrationService;

/**
 * All members are static, so the scene state is global and shared with every caller rather than
 * held per instance.
 */
public final class GameScene {

    /**
     * Picks the sprite path when true and the shape path when false. render reads it three times:
     * to skip the ring drawing, to choose the layer block and to add the overlay.
     */
    private static boolean useNewRenderer = true;
    /**
     * -2 means no load is queued. update loads any value of -1 or more on its next call and sets
     * it back to -2, so each queued load runs once.
     */
    private static int pendingLevel = -2;
    /**
     * The first queued load sets this and ends that update early, so nothing else in the scene
     * moves on the call where the first level arrives.
     */
    private static boolean introShown = false;
    /**
     * Counts down while Spinner.state is 0. The update where it equals 140 runs the one-time death
     * setup. When the decrement reaches 0 or below, the player respawns, so a countdown of 140
     * gives 140 updates from death to respawn.
     */
    public static int countdown = 70;
    /**
     * Adds up the integer part of each delta while the world is simulated, and render uses it to
     * pulse one sprite layer. The cast drops the fraction, so a delta of 16.7 adds 16.
     */
    public static int frameTime = 0;
    /**
     * A PhysicsWorld index set from outside this class, or -1 for none. update consumes it on its
     * next call and always resets it to -1, whatever the outcome.
     */
    public static int selectedIndex = -1;
    public static int cameraOffset = 0;
    /**
     * Cleared by the death setup and set again on a level load or a respawn. While false, update
     * skips player steering and the camera follow.
     */
    public static boolean inputEnabled = true;

    public static void render() {
        // Captured once before any drawing and used by both paths to decide whether the spinner
        // layer is drawn.
        boolean afterIntro = StageSequencer.isAfterIntro();
        long now = FrameClock.now();
        SceneRenderer.animateScroll();
        // Drawn before the backdrop with baseRadius and without the flag-4 visibility check, so
        // every tile in the list appears at its unchanged size.
        drawSpritesEx(LevelLoader.flaggedTilesC, LevelLoader.blueIds, true, 0.0F, true);
        SceneRenderer.drawBackdrop();
        SparkleField.update();
        if (!useNewRenderer) {
            for (int i = 0; i < LevelLoader.flag16Tiles.length; ++i) {
                int tile = LevelLoader.flag16Tiles[i];
                ShapeRenderer.setColor(100);
                ShapeRenderer.drawCircle(PhysicsWorld.posX[tile], PhysicsWorld.posY[tile], PhysicsWorld.radius[tile]);
                ShapeRenderer.setColorRgb(255, 255, 255);
                // A tile larger than absorbedRadius gets one extra circle of that radius. A tile
                // that is smaller or equal gets the four moving rings instead.
                if (PhysicsWorld.radius[tile] > LevelLoader.absorbedRadius) {
                    ShapeRenderer.drawCircleFast(PhysicsWorld.posX[tile], PhysicsWorld.posY[tile], LevelLoader.absorbedRadius);
                } else {
                    // Four shrinking rings that move inwards over a 700 tick cycle
                    int ringGap = PhysicsWorld.radius[tile] / 4;
                    // Example: radius 400 gives ringGap 100. At now % 700 = 350 the shift is 50,
                    // so rings are drawn at radii 350, 250, 150 and 50, and each ring reaches the
                    // next ring's radius at the end of the cycle.
                    int ringShift = (int) ((long) ringGap * (now % 700L)) / 700;

                    for (int ring = 0; ring < 4; ++ring) {
                        ShapeRenderer.drawCircleFast(PhysicsWorld.posX[tile], PhysicsWorld.posY[tile], PhysicsWorld.radius[tile] - ringShift - ring * ringGap);
                    }
                }
            }
        }

        if (useNewRenderer) {
            // Each shortTable entry names an Objects block that the update loop stretches.
            // byteTableH gives its direction, intTableF the coordinate that loop offsets and
            // intTableE the current extension. Sprites 373 and 374 go at that coordinate and the
            // middle sprite goes at the extended point.
            for (int i = 0; i < ResourceTables.shortTable.length; ++i) {
                int objectIndex = ResourceTables.shortTable[i];
                int middleSprite = 372;
                // The middle sprite becomes 375 while byteTableD is 1 or 2, the states the update
                // loop sets once the extension drops below zero. State 0 keeps 372.
                if (ResourceTables.byteTableD[i] == 1 || ResourceTables.byteTableD[i] == 2) {
                    middleSprite = 375;
                }

                // Direction 1 extends toward negative y. Direction 8 extends toward positive x
                // with 0.25 added to the rotation, and direction 4 toward negative x with 0.25
                // subtracted. Entries with any other direction, 2 included, draw nothing in this
                // loop.
                if (ResourceTables.byteTableH[i] == 1) {
                    int x = Objects.centerX[objectIndex];
                    int y = ResourceTables.intTableF[i];
                    float screenX = Camera.toScreenXf(x, y);
                    float screenY = Camera.toScreenYf(x, y);
                    float extendedY = Camera.toScreenYf(x, y - ResourceTables.intTableE[i]);
                    float rotation = Camera.getRotation();
                    SpriteRenderer.drawSpriteMirrored(373, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(middleSprite, screenX, extendedY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(374, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                } else if (ResourceTables.byteTableH[i] == 8) {
                    int x = ResourceTables.intTableF[i];
                    int y = Objects.centerY[objectIndex];
                    float screenX = Camera.toScreenXf(x, y);
                    float screenY = Camera.toScreenYf(x, y);
                    float extendedX = Camera.toScreenXf(x + ResourceTables.intTableE[i], y);
                    float rotation = Camera.getRotation() + 0.25F;
                    SpriteRenderer.drawSpriteMirrored(373, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(middleSprite, extendedX, screenY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(374, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                } else if (ResourceTables.byteTableH[i] == 4) {
                    int x = ResourceTables.intTableF[i];
                    int y = Objects.centerY[objectIndex];
                    float screenX = Camera.toScreenXf(x, y);
                    float screenY = Camera.toScreenYf(x, y);
                    float extendedX = Camera.toScreenXf(x - ResourceTables.intTableE[i], y);
                    float rotation = Camera.getRotation() - 0.25F;
                    SpriteRenderer.drawSpriteMirrored(373, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(middleSprite, extendedX, screenY, false, rotation, 1.0F, Camera.scale);
                    SpriteRenderer.drawSpriteMirrored(374, screenX, screenY, false, rotation, 1.0F, Camera.scale);
                }
            }

            drawSpritesScaled(LevelLoader.flag16Tiles, LevelLoader.id175Tiles, 0.0F);

            // Bodies that are visible (flag 4), active and without flag 8192 are drawn so that the
            // texture width equals the on-screen diameter. The body Aura reports as current is
            // skipped, and the continue also skips the Effects check below for that body.
            for (int i = 0; i < PhysicsWorld.count; ++i) {
                if ((PhysicsWorld.flags[i] & 4) > 0 && PhysicsWorld.active[i] && (PhysicsWorld.flags[i] & 8192) == 0) {
                    if (Aura.isCurrent(i)) {
                        continue;
                    }

                    float screenX = Camera.toScreenXf(PhysicsWorld.posX[i], PhysicsWorld.posY[i]);
                    float screenY = Camera.toScreenYf(PhysicsWorld.posX[i], PhysicsWorld.posY[i]);
                    // Example: an on-screen diameter of 64 with a texture 128 wide gives a scale
                    // of 0.5.
                    float spriteScale = (float) Camera.scaleToScreen(PhysicsWorld.radius[i] * 2) / (float) TextureManager.getWidth(PhysicsWorld.spriteIndex[i]);
                    SpriteRenderer.drawSpriteMirrored(PhysicsWorld.spriteIndex[i], screenX, screenY, false, PhysicsWorld.phase[i], 1.0F, spriteScale);
                }

                // A kind minus 10 of -2 means kind 8, the same kind that update turns into the new
                // start point when it is selected.
                if ((PhysicsWorld.flags[i] & 32) > 0 && PhysicsWorld.kind[i] - 10 == -2) {
                    Effects.draw(i, PhysicsWorld.posX[i], PhysicsWorld.posY[i]);
                }
            }

            SpriteManager.drawAll();
            HomingTracker.draw();

            for (int i = 0; i < LevelLoader.flag128Tiles.length; ++i) {
                int tile = LevelLoader.flag128Tiles[i];
                // Each flag-128 tile gets an aura at its position. The flag passed is true only
                // for kind 11.
                Aura.render(PhysicsWorld.posX[tile], PhysicsWorld.posY[tile], PhysicsWorld.kind[tile] == 11);
            }

            if (afterIntro) {
                Spinner.render();
            }

            Aura.drawAura();
            // On this path, collision resolution runs inside render, between the aura and tracker
            // layers.
            Bodies.resolveCollisions();
            Tracker.render();
            EffectRenderer.drawEffects();
            Objects.drawLayer(2, 3355443);
            // The extra scale is 0.04 times cosTurns of frameTime / 2000, and drawSpritesEx
            // multiplies it by Camera.scale. These sprites therefore swell and shrink a little
            // around their radius-based size as frameTime grows.
            drawSpritesScaled(LevelLoader.flaggedTilesB, LevelLoader.flaggedTilesBSpriteIds, 0.04F * MathUtil.cosTurns((float) frameTime / 2000.0F));
            drawSpritesScaled(LevelLoader.flaggedTilesC, LevelLoader.greenIds, 0.0F);
            Marker.render();
            Trails.render();
        } else {
            long pulseTime = FrameClock.now();
            SpriteManager.drawAll();

            for (int i = 0; i < LevelLoader.flag128Tiles.length; ++i) {
                int tile = LevelLoader.flag128Tiles[i];
                Aura.render(PhysicsWorld.posX[tile], PhysicsWorld.posY[tile], PhysicsWorld.kind[tile] == 11);
            }

            if (afterIntro) {
                Spinner.render();
            }

            Tracker.render();

            // The shape path also skips bodies with flag 8. Each body is drawn twice, first in
            // black and then in a second colour on top.
            for (int i = 0; i < PhysicsWorld.count; ++i) {
                if ((PhysicsWorld.flags[i] & 4) > 0 && PhysicsWorld.active[i] && (PhysicsWorld.flags[i] & 8192) == 0 && (PhysicsWorld.flags[i] & 8) == 0) {
                    if (Aura.isCurrent(i)) {
                        continue;
                    }

                    ShapeRenderer.setColorRgb(0, 0, 0);
                    ShapeRenderer.drawCircle(PhysicsWorld.posX[i], PhysicsWorld.posY[i], PhysicsWorld.radius[i]);
                    ShapeRenderer.setColor(11119017);
                    ShapeRenderer.drawCircle(PhysicsWorld.posX[i], PhysicsWorld.posY[i], PhysicsWorld.radius[i]);
                }

                if ((PhysicsWorld.flags[i] & 32) > 0 && PhysicsWorld.kind[i] - 10 == -2) {
                    Effects.draw(i, PhysicsWorld.posX[i], PhysicsWorld.posY[i]);
                }
            }

            Aura.drawAura();
            Trails.reset();
            // Each tile list is drawn twice, once in colour 0 and then in its own colour over it.
            // flaggedTilesC and flag4Tiles take their colour from LevelLoader.bonusCount.
            drawSprites(LevelLoader.flaggedTilesB, 0);
            drawSprites(LevelLoader.flaggedTilesB, 9227996);
            drawSprites(LevelLoader.flaggedTilesC, 0);
            drawSprites(LevelLoader.flaggedTilesC, LevelLoader.bonusCount);
            // Triangle wave over a 1600 tick cycle drives the pulsing colour
            int pulse = Math.abs((int) (pulseTime % 1600L));
            // Folds the 0..1599 phase into a triangle: 1200 becomes 400, so the value climbs to
            // 800 and falls back.
            if (pulse > 800) {
                pulse = 1600 - pulse;
            }

            drawSprites(LevelLoader.flaggedTilesD, 0);
            // Addition binds tighter than the shifts, so each sum is shifted whole into its own
            // byte. At pulse 0 the three bytes are 152, 36 and 16. At pulse 800 they are 255, 182
            // and 33, and they change linearly in between.
            drawSprites(LevelLoader.flaggedTilesD, (152 + pulse * 103 / 800 << 16) + (36 + pulse * 146 / 800 << 8) + 16 + pulse * 17 / 800);
            drawSprites(LevelLoader.flaggedTilesE, 0);
            // Each Objects layer is drawn between the colour-0 pass and the coloured pass of a
            // tile list, so it sits above the first pass and below the second.
            Objects.drawLayer(8, 16777215);
            drawSprites(LevelLoader.flaggedTilesE, 16777215);
            drawSprites(LevelLoader.flaggedTilesF, 0);
            Objects.drawLayer(16, 4733713);
            drawSprites(LevelLoader.flaggedTilesF, 4733713);
            drawSprites(LevelLoader.flag4Tiles, 0);
            Objects.drawLayer(3, LevelLoader.bonusCount);
            drawSprites(LevelLoader.flag4Tiles, LevelLoader.bonusCount);
            drawSprites(LevelLoader.flaggedTilesA, 0);
            drawSprites(LevelLoader.flaggedTilesA, 16729344);
            ShapeRenderer.setColorRgb(0, 0, 0);

            // Draws every block as a black quad at its full Objects bounds first. The second
            // colour then covers only a shrunk copy, so part of each extended block stays black.
            for (int i = 0; i < ResourceTables.shortTable.length; ++i) {
                int objectIndex = ResourceTables.shortTable[i];
                ShapeRenderer.drawQuad(Objects.centerX[objectIndex], Objects.centerY[objectIndex], Objects.halfWidth[objectIndex], Objects.halfHeight[objectIndex]);
            }

            ShapeRenderer.setColor(10066329);

            for (int i = 0; i < ResourceTables.shortTable.length; ++i) {
                int objectIndex = ResourceTables.shortTable[i];
                int x = Objects.centerX[objectIndex];
                int y = Objects.centerY[objectIndex];
                int halfWidth = Objects.halfWidth[objectIndex];
                int halfHeight = Objects.halfHeight[objectIndex];
                // Blocks with a positive extension lose E from one half-size and have their centre
                // moved by E toward the extended side. Example for direction 1: the update loop
                // sets centre F - E and half-height G + E, so the inner quad gets centre F - 2E
                // and half-height G.
                if (ResourceTables.intTableE[i] > 0) {
                    if (ResourceTables.byteTableH[i] == 1) {
                        halfHeight -= ResourceTables.intTableE[i];
                        y -= ResourceTables.intTableE[i];
                    } else if (ResourceTables.byteTableH[i] == 2) {
                        halfHeight -= ResourceTables.intTableE[i];
                        y += ResourceTables.intTableE[i];
                    } else if (ResourceTables.byteTableH[i] == 4) {
                        halfWidth -= ResourceTables.intTableE[i];
                        x -= ResourceTables.intTableE[i];
                    } else {
                        halfWidth -= ResourceTables.intTableE[i];
                        x += ResourceTables.intTableE[i];
                    }
                }

                ShapeRenderer.drawQuad(x, y, halfWidth, halfHeight);
            }

            ShapeRenderer.setColorRgb(0, 0, 0);

            // Draws each active, alive body from index 16 onward as a line between its two
            // PhysicsWorld endpoints. Bodies 0 to 15 get no line.
            for (int i = 16; i < Bodies.count; ++i) {
                if (Bodies.active[i] && Bodies.alive[i]) {
                    ShapeRenderer.drawLine(PhysicsWorld.posX[Bodies.spriteA[i]], PhysicsWorld.posY[Bodies.spriteA[i]], PhysicsWorld.posX[Bodies.spriteB[i]], PhysicsWorld.posY[Bodies.spriteB[i]]);
                }
            }

            EffectRenderer.drawEffects();
            SpriteManager.drawPaused();
        }

        // The shape path drew its paused sprites at the end of its own block, so only the sprite
        // path adds them here, after the overlay.
        if (useNewRenderer) {
            SceneRenderer.drawOverlay();
            SpriteManager.drawPaused();
        }

        StageSequencer.draw();
        ParticlePool.updateAll();
        // The first script runner draws only when no LevelFlow is active, the spinner state is
        // positive and a runner exists.
        if (!LevelFlow.isActive() && Spinner.state > 0 && ScriptQueue.runners[0] != null) {
            ScriptQueue.runners[0].draw();
        }

    }

    /**
     * Several steps end this method early: a selection that queues a script, the first level load,
     * and the key that starts LevelFlow, which skips everything after SpriteManager.update for
     * that call.
     */
    public static void update(float delta) {
        SceneRenderer.update(delta);
        // Pressing this key while text is still scrolling stops the voice and resets the scroller.
        if (KeyState.isPressed(-2146435072) && !TextScroller.isFinished()) {
            SoundEffects.stopVoice();
            TextScroller.reset();
        }

        if (GameScene.selectedIndex >= 0) {
            boolean handled = false;
            // A selection acts only while Spinner.state is non-zero. Otherwise it is dropped and
            // update carries on.
            if (Spinner.state != 0) {
                handled = true;
                // Kind 8 makes the selected object the start point unless it already is, and kind
                // 9 does nothing; both let update continue. Any other kind queues scripts[kind -
                // 10], so kind 12 queues scripts[2], and kind must be 10 or more. That branch
                // clears the flag bit of value 2 and ends this update.
                switch (PhysicsWorld.kind[GameScene.selectedIndex] - 10) {
                    case -2:
                        handled = false;
                        if (GameScene.selectedIndex != LevelLoader.startIndex) {
                            LevelLoader.startX = PhysicsWorld.posX[GameScene.selectedIndex];
                            LevelLoader.startY = PhysicsWorld.posY[GameScene.selectedIndex];
                            LevelLoader.startIndex = GameScene.selectedIndex;
                            Effects.refresh();
                        }
                        break;
                    case -1:
                        handled = false;
                        break;
                    default:
                        ScriptQueue.enqueue(ScriptQueue.scripts[PhysicsWorld.kind[GameScene.selectedIndex] - 10]);
                        PhysicsWorld.flags[GameScene.selectedIndex] &= -3;
                }
            }

            GameScene.selectedIndex = -1;
            if (handled) {
                return;
            }
        }

        if (pendingLevel >= -1) {
            LevelLoader.loadLevel(pendingLevel, true);
            pendingLevel = -2;
            // A negative currentLevel after the load sends the sequencer straight to its end.
            if (LevelLoader.currentLevel < 0) {
                StageSequencer.jumpToEnd();
            }

            inputEnabled = true;
            if (!introShown) {
                introShown = true;
                return;
            }
        }

        if (Spinner.state == 0) {
            if (countdown == 140) {
                VibrationService.vibrate(180);
                FlurryAgent.logEvent("Waz Died");
                inputEnabled = false;
                if (Spinner.mode == 2) {
                    for (int i = 0; i < 9; ++i) {
                        // Radius grows evenly with the index: entry 0 gets 524288 and entry 8 gets
                        // 786432.
                        PhysicsWorld.radius[i] = 32768 * (i + 16);
                        PhysicsWorld.flags[i] = 7;
                        PhysicsWorld.spriteIndex[i] = 52;
                    }

                    PhysicsWorld.spriteIndex[0] = 55;
                    PhysicsWorld.spriteIndex[1] = 64;

                    // Bodies 0 to 28 are switched off, which includes body 28 used just below.
                    for (int i = 0; i < 29; ++i) {
                        Bodies.active[i] = false;
                    }
                } else {
                    PhysicsWorld.radius[0] = 131072;
                    PhysicsWorld.radius[2] = 65536;
                    PhysicsWorld.radius[3] = 65536;
                    PhysicsWorld.radius[4] = 65536;
                    PhysicsWorld.flags[2] = 1;
                    // Entry 2 is placed at entry 0's x and at entry 0's y plus 655360.
                    PhysicsWorld.posX[2] = PhysicsWorld.posX[0];
                    PhysicsWorld.posY[2] = PhysicsWorld.posY[0] + 655360;
                }

                // Writes the stored value back as the flags of body 28's second endpoint and
                // remembers that endpoint in lastTarget. -1 marks that nothing is pending.
                if (Spinner.pendingTarget >= 0) {
                    Bodies.active[28] = false;
                    PhysicsWorld.flags[Bodies.spriteB[28]] = Spinner.pendingTarget;
                    Spinner.pendingTarget = -1;
                    Spinner.lastTarget = Bodies.spriteB[28];
                }
            }

            // During the countdown the camera aims ten frames' worth of the last displacement
            // ahead of the player. Moving 3 in x since the last step puts the target 30 ahead.
            Camera.scrollTo(PhysicsWorld.posX[0] + (PhysicsWorld.posX[0] - PhysicsWorld.prevX[0]) * 10, PhysicsWorld.posY[0] + (PhysicsWorld.posY[0] - PhysicsWorld.prevY[0]) * 10);
            // Respawn rebuilds sprites around the stored start point, resets the spinner, clears
            // any selection and unlocks the camera. On a first load the current level is then
            // reloaded with false as its second argument.
            if (--countdown <= 0) {
                LevelLoader.addSpritesAround(LevelLoader.startX, LevelLoader.startY, Spinner.cellSize);
                GameScene.selectedIndex = -1;
                Bodies.setBody(LevelLoader.initSprites(Spinner.cellSize), 0, 0, 4, 65536, 65500, false, false);
                Spinner.reset();
                inputEnabled = true;
                Camera.setLocked(false);
                if (LevelLoader.firstLoad) {
                    LevelLoader.loadLevel(LevelLoader.currentLevel, false);
                }
            }
        }

        SpriteManager.update(delta);
        if (KeyState.isPressed(-2146430976)) {
            StageSequencer.requestSkip();
        }

        if (KeyState.isPressed(-2147221504)) {
            SoundEffects.stopVoice();
            LevelFlow.start(0);
        } else {
            ScriptQueue.update();
            ScriptRunner runner = ScriptQueue.runners[0];
            ParticlePool.ageAll(delta);
            StageSequencer.update();
            // The world advances only after the intro, and only while there is no script runner or
            // the first one is locked. Otherwise block extension, physics and frameTime all hold
            // still.
            if (StageSequencer.isAfterIntro() && (runner == null || runner.locked)) {
                CombatResolver.impactTime += delta;
                HomingTracker.update(delta);
                Tracker.updateAll(delta);
                Marker.update(delta);
                Blinker.tick();

                // Each entry's E value is clamped to 0..196608 and rises by 16384 per update.
                // Starting from 0 it reaches 196608 after 12 updates, and it crosses the cap on
                // the 13th. Entries in state 2 are frozen and skipped. The entry whose shortTable
                // value equals LevelLoader.contactZone does not grow.
                for (int i = 0; i < ResourceTables.shortTable.length; ++i) {
                    if (ResourceTables.byteTableD[i] != 2) {
                        if (ResourceTables.shortTable[i] != LevelLoader.contactZone) {
                            ResourceTables.intTableE[i] += 16384;
                        }

                        // Falling below zero turns state 0 into 1 and starts script B unless B is
                        // -1. If C is -2, the entry then moves to state 2, and this loop skips it
                        // from then on.
                        if (ResourceTables.intTableE[i] < 0) {
                            ResourceTables.intTableE[i] = 0;
                            if (ResourceTables.byteTableD[i] == 0) {
                                ResourceTables.byteTableD[i] = 1;
                                if (ResourceTables.byteTableB[i] != -1) {
                                    ScriptQueue.startScript(ResourceTables.byteTableB[i]);
                                    SoundEffects.stopVoice();
                                }

                                if (ResourceTables.byteTableC[i] == -2) {
                                    ResourceTables.byteTableD[i] = 2;
                                }
                            }
                        }

                        // Passing the cap turns state 1 back into 0 and starts script C unless C
                        // is -1, so B and C alternate as the entry swings between its limits.
                        if (ResourceTables.intTableE[i] > 196608) {
                            ResourceTables.intTableE[i] = 196608;
                            if (ResourceTables.byteTableD[i] == 1) {
                                ResourceTables.byteTableD[i] = 0;
                                if (ResourceTables.byteTableC[i] != -1) {
                                    ScriptQueue.startScript(ResourceTables.byteTableC[i]);
                                }
                            }
                        }

                        // Directions 1 and 4 move the centre back by E while the half-size grows
                        // by E, which keeps one edge fixed. With direction 1, centerY + halfHeight
                        // always equals F + G. Direction 2 and any other value change only the
                        // half-size, so both edges move.
                        int objectIndex = ResourceTables.shortTable[i];
                        if (ResourceTables.byteTableH[i] == 1) {
                            Objects.centerY[objectIndex] = ResourceTables.intTableF[i] - ResourceTables.intTableE[i];
                            Objects.halfHeight[objectIndex] = ResourceTables.intTableG[i] + ResourceTables.intTableE[i];
                        } else if (ResourceTables.byteTableH[i] == 2) {
                            Objects.halfHeight[objectIndex] = ResourceTables.intTableG[i] + ResourceTables.intTableE[i];
                        } else if (ResourceTables.byteTableH[i] == 4) {
                            Objects.centerX[objectIndex] = ResourceTables.intTableF[i] - ResourceTables.intTableE[i];
                            Objects.halfWidth[objectIndex] = ResourceTables.intTableG[i] + ResourceTables.intTableE[i];
                        } else {
                            Objects.halfWidth[objectIndex] = ResourceTables.intTableG[i] + ResourceTables.intTableE[i];
                        }
                    }
                }

                Trails.advance(delta);
                Effects.setLevel(delta);
                Spinner.spin -= delta;
                Emitter.update(delta);
                PhysicsStep.step(delta);
                PathMover.updateAll(delta);
                frameTime += (int) delta;
            }

            HudAnimator.update();
            // Steering and camera follow need input enabled, a finished sequencer, and either no
            // runner or an active one.
            if (inputEnabled && StageSequencer.isFinished() && (runner == null || runner.active)) {
                PlayerController.updateSteering();
                // Camera leads the player along its current velocity
                int targetX = PhysicsWorld.posX[0] + FixedMath.multiply(BackgroundTiler.toScaledInt(655360), PhysicsWorld.posX[0] - PhysicsWorld.prevX[0]);
                int playerY = PhysicsWorld.posY[0];
                // This follow uses scrollTowards with a FixedMath factor taken from
                // BackgroundTiler, where the countdown uses scrollTo with a plain factor of 10.
                Camera.scrollTowards(targetX, FixedMath.multiply(BackgroundTiler.toScaledInt(655360), PhysicsWorld.posY[0] - PhysicsWorld.prevY[0]) + playerY, true);
            }

            Aura.update();
        }
    }

    /**
     * Draws visible (flag 4) tiles as circles in one colour. A tile is skipped when its bounding
     * square lies wholly outside a box around the camera origin that reaches 55924053 to the left
     * and 32855381 in the other three directions. An empty list returns before the colour is set.
     */
    private static void drawSprites(int[] tiles, int color) {
        if (tiles.length > 0) {
            int originX = Camera.getOriginX();
            int originY = Camera.getOriginY();
            int left = originX - 55924053;
            int right = originX + 32855381;
            int top = originY - 32855381;
            int bottom = originY + 32855381;
            ShapeRenderer.setColor(color);

            for (int i = 0; i < tiles.length; ++i) {
                if ((PhysicsWorld.flags[tiles[i]] & 4) > 0) {
                    int x = PhysicsWorld.posX[tiles[i]];
                    int y = PhysicsWorld.posY[tiles[i]];
                    int radius = PhysicsWorld.radius[tiles[i]];
                    if (x + radius > left && y + radius > top && x - radius < right && y - radius < bottom) {
                        ShapeRenderer.drawCircle(x, y, radius);
                    }
                }
            }
        }

    }

    /**
     * Unlike the first call in render, this wrapper keeps the flag-4 visibility check and uses
     * each tile's current radius.
     */
    public static void drawSpritesScaled(int[] tiles, int[] spriteIds, float extraScale) {
        drawSpritesEx(tiles, spriteIds, true, extraScale, false);
    }

    private static void drawSpritesEx(int[] tiles, int[] spriteIds, boolean scaled, float extraScale, boolean useBaseRadius) {
        if (tiles.length > 0) {
            // Texture sizes are looked up on every call. Using the shorter side means a non-square
            // sprite matches the diameter with that side.
            int[] spriteSizes = new int[spriteIds.length];

            for (int i = 0; i < spriteIds.length; ++i) {
                spriteSizes[i] = MathUtil.minInt(TextureManager.getWidth(spriteIds[i]), TextureManager.getHeight(spriteIds[i]));
            }

            extraScale *= Camera.scale;

            for (int i = 0; i < tiles.length; ++i) {
                if (useBaseRadius || (PhysicsWorld.flags[tiles[i]] & 4) > 0) {
                    // Sprites are handed out round-robin: with three ids, tiles 0, 3 and 6 share
                    // the first. spriteIds must be non-empty whenever tiles is, because a modulo
                    // by zero throws ArithmeticException.
                    int spriteSlot = i % spriteIds.length;
                    int tile = tiles[i];
                    int x = PhysicsWorld.posX[tile];
                    int y = PhysicsWorld.posY[tile];
                    int radius = PhysicsWorld.radius[tile];
                    if (useBaseRadius) {
                        radius = PhysicsWorld.baseRadius[tile];
                    }

                    // Example: an on-screen diameter of 64 with a shorter side of 32 gives 2.0,
                    // plus the extra scale already multiplied by Camera.scale.
                    float spriteScale = extraScale + (float) Camera.scaleToScreen(radius * 2) / (float) spriteSizes[spriteSlot];
                    SpriteRenderer.drawSpriteMirrored(spriteIds[spriteSlot], Camera.toScreenXf(x, y), Camera.toScreenYf(x, y), false, PhysicsWorld.phase[tile], 1.0F, spriteScale);
                }
            }

        }
    }

    public static void drawOverlays() {
        BackgroundTiler.drawSpriteScaled(405, 0, -2147221504, 57.600002F, 60.600002F, 1.0F, 1.5F);
        // && binds tighter than ||, so sprite 403 shows while the sequencer is neither finished
        // nor past the intro, or while text is still scrolling. Its third argument equals the key
        // value update checks before it skips the scrolling text.
        if (!StageSequencer.isFinished() && !StageSequencer.isAfterIntro() || !TextScroller.isFinished()) {
            BackgroundTiler.drawSpriteScaled(403, 0, -2146435072, 1222.4F, 60.600002F, 1.0F, 1.5F);
        }

        HudAnimator.draw();
    }
}
