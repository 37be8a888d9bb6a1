/*
 * Runs one screen of the game: each frame, update advances input, selection, level loading, death
 * and respawn, and the gated world simulation, and renderFrame then draws the world in a fixed
 * layer order. All state lives in static fields and static arrays shared with other classes:
 * Bodies holds per-body position, radius, flags and sprite, SpriteTables holds the extending
 * obstacles, and Obstacles holds their live geometry. update writes
 * Obstacles.centerX/centerY/halfWidth/halfHeight from SpriteTables, and renderFrame reads the same
 * tables, so a frame shows the geometry left by the latest update. The playing flag picks one of
 * two renderers: textured sprites, or flat circles, quads and lines.
 */
package normal.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.effects.Swarm;
import normal.dk.progressivemedia.effects2.Attachments;
import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.DebrisSpawner;
import normal.dk.progressivemedia.effects2.EffectPool;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.Markers;
import normal.dk.progressivemedia.effects2.ObjectUpdater;
import normal.dk.progressivemedia.effects2.Obstacles;
import normal.dk.progressivemedia.effects2.PathManager;
import normal.dk.progressivemedia.effects2.Projectiles;
import normal.dk.progressivemedia.effects2.Regenerators;
import normal.dk.progressivemedia.effects2.Shooter;
import normal.dk.progressivemedia.effects2.SpriteManager;
import normal.dk.progressivemedia.effects2.SpriteTables;
import normal.dk.progressivemedia.effects2.StageSequencer;
import normal.dk.progressivemedia.effects2.Targeting;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.effects2.WaveTrail;
import normal.dk.progressivemedia.effects2.Wobblers;
import normal.dk.progressivemedia.game.screen.LevelEndScreen;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;
import normal.dk.progressivemedia.rflib.timing.VibrationHelper;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.script.ScriptManager;
import normal.dk.progressivemedia.script.ScriptRunner;
import normal.dk.progressivemedia.world.Camera;
import normal.util.MathUtil;
import normal.util.Sprite;

/**
 * Has only static members, so one scene exists per process, and its state carries over between
 * levels unless update or a level load resets it.
 */
public final class GameScene {
    /**
     * Picks the renderer in renderFrame: true draws textured sprites and foreground, false draws
     * flat shapes from the same body and obstacle data.
     */
    private static boolean playing;
    /**
     * A value of -2 means no load is pending. Any value of -1 or more is passed to
     * LevelLoader.loadLevel on the next update, then set back to -2.
     */
    private static int pendingScene;
    /**
     * After the first pending level load, update returns early once so that the rest of that frame
     * is skipped. This flag makes that happen only on the first load.
     */
    private static boolean introShown;
    /**
     * Counts down by one on each update while Walker.lives is 0. The one-time wreck setup runs
     * only on the update when it equals 140, and respawn happens once it reaches 0 or less.
     */
    public static int deathTimer;
    /**
     * Sum of the per-frame delta, each truncated to int before adding, counted only while the
     * simulation is running. It drives the cosine wobble in renderFrame.
     */
    public static int elapsedTime;
    /**
     * Index into the Bodies arrays of a body chosen this frame, or -1 for none. update consumes it
     * and resets it to -1 whether or not it acted on it.
     */
    public static int selectedUnit;
    public static int bonusCount;
    /**
     * When false, update skips CarController and the camera follow. It is cleared on death and set
     * again on respawn and after a level load.
     */
    public static boolean canControl;

    /**
     * Draws layers back to front: scroll, background sprites and background, then one of two
     * renderers. Foreground comes next in sprite mode only, and the sequencer, particles and
     * active script are drawn on top in both modes.
     */
    public static void renderFrame() {
        // Sampled once so both render branches agree on whether Walker is drawn, even if the
        // sequencer changes state while the frame is drawing.
        boolean advanced = StageSequencer.isAdvanced();
        long now = FrameTimeAverager.now();
        Level.drawScroll();
        drawAnimatedSprites(LevelLoader.tileIndicesE, LevelLoader.tileIndicesG, true, 0.0f, true);
        Level.drawBackground();
        Swarm.tick();
        // In shape mode, each body listed in tileIndicesH gets a filled circle plus rings.
        if (!playing) {
            for (int i = 0; i < LevelLoader.tileIndicesH.length; i++) {
                int idx = LevelLoader.tileIndicesH[i];
                ShapeRenderer.setColor(100);
                ShapeRenderer.drawCircle(Bodies.xs[idx], Bodies.ys[idx], Bodies.radii[idx]);
                ShapeRenderer.setColorRgb(255, 255, 255);
                // A body larger than absorbedRadius gets a single ring of that radius instead of
                // rings.
                if (Bodies.radii[idx] > LevelLoader.absorbedRadius) {
                    ShapeRenderer.drawRing(Bodies.xs[idx], Bodies.ys[idx], LevelLoader.absorbedRadius);
                } else {
                    // The rings are spaced a quarter radius apart and shrink over a 700 ms cycle.
                    // For radius 400, step is 100; at now % 700 = 350, offset is 50, so rings are
                    // drawn at radii 350, 250, 150 and 50.
                    int step = Bodies.radii[idx] / 4;
                    int offset = (int) (step * (now % 700)) / 700;
                    for (int k = 0; k < 4; k++) {
                        ShapeRenderer.drawRing(Bodies.xs[idx], Bodies.ys[idx], Bodies.radii[idx] - offset - k * step);
                    }
                }
            }
        }
        int i;
        if (playing) {
            // Draws each extending obstacle as three sprites: a base (373) and a cap (374) at the
            // anchor point, and a middle piece moved out by the current extension intTableE.
            for (i = 0; i < SpriteTables.shortTable.length; i++) {
                short obstacle = SpriteTables.shortTable[i];
                int middleId;
                // The middle sprite depends on the obstacle state in byteTableD: 375 for states 1
                // and 2, and 372 for state 0.
                if (SpriteTables.byteTableD[i] == 1 || SpriteTables.byteTableD[i] == 2) {
                    middleId = 375;
                } else {
                    middleId = 372;
                }
                // Direction 1 extends along y, so the middle piece sits at anchor y minus the
                // extension. Directions 8 and 4 extend along x, to plus and minus the extension,
                // and add or subtract 0.25 from the camera rotation.
                if (SpriteTables.byteTableH[i] == 1) {
                    int cx = Obstacles.centerX[obstacle];
                    int cy = SpriteTables.intTableF[i];
                    float x1 = Camera.toScreenXExact(cx, cy);
                    float y1 = Camera.toScreenYExact(cx, cy);
                    float y2 = Camera.toScreenYExact(cx, cy - SpriteTables.intTableE[i]);
                    float angle = Camera.getRotation();
                    Sprite.drawSprite(373, x1, y1, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(middleId, x1, y2, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(374, x1, y1, false, angle, 1.0f, Camera.zoom);
                } else if (SpriteTables.byteTableH[i] == 8) {
                    int cx = SpriteTables.intTableF[i];
                    int cy = Obstacles.centerY[obstacle];
                    float x1 = Camera.toScreenXExact(cx, cy);
                    float y1 = Camera.toScreenYExact(cx, cy);
                    float x2 = Camera.toScreenXExact(cx + SpriteTables.intTableE[i], cy);
                    float angle = Camera.getRotation() + 0.25f;
                    Sprite.drawSprite(373, x1, y1, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(middleId, x2, y1, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(374, x1, y1, false, angle, 1.0f, Camera.zoom);
                } else if (SpriteTables.byteTableH[i] == 4) {
                    int cx = SpriteTables.intTableF[i];
                    int cy = Obstacles.centerY[obstacle];
                    float x1 = Camera.toScreenXExact(cx, cy);
                    float y1 = Camera.toScreenYExact(cx, cy);
                    float x2 = Camera.toScreenXExact(cx - SpriteTables.intTableE[i], cy);
                    float angle = Camera.getRotation() - 0.25f;
                    Sprite.drawSprite(373, x1, y1, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(middleId, x2, y1, false, angle, 1.0f, Camera.zoom);
                    Sprite.drawSprite(374, x1, y1, false, angle, 1.0f, Camera.zoom);
                }
            }
            drawSpriteFrames(LevelLoader.tileIndicesH, LevelLoader.tileIndicesI, 0.0f);
            for (i = 0; i < Bodies.bodyCount; i++) {
                // A body is drawn only when flag bit 4 is set, it is alive, and bit 8192 is clear.
                // Shooter slot bodies are skipped because Shooter.renderAt draws them.
                if ((Bodies.flags[i] & 4) > 0 && Bodies.alive[i] && (Bodies.flags[i] & 8192) == 0) {
                    if (Shooter.isSlot(i)) {
                        continue;
                    }
                    float x1 = Camera.toScreenXExact(Bodies.xs[i], Bodies.ys[i]);
                    float y1 = Camera.toScreenYExact(Bodies.xs[i], Bodies.ys[i]);
                    // Scales the sprite so its width matches the body's on-screen diameter. A
                    // radius that maps to 20 screen pixels gives a 40 px diameter, so an 80 px
                    // wide sprite is drawn at 0.5.
                    float scale = ((float) Camera.scaleToScreen(Bodies.radii[i] * 2)) / SpriteStore.getWidth(Bodies.spriteIds[i]);
                    Sprite.drawSprite(Bodies.spriteIds[i], x1, y1, false, Bodies.spins[i], 1.0f, scale);
                }
                // Bodies of type 8 with flag bit 32 set also get their EffectPool effect drawn.
                // This check is independent of the visibility test above, so it applies to hidden
                // bodies too.
                if ((Bodies.flags[i] & 32) > 0 && Bodies.types[i] - 10 == -2) {
                    EffectPool.render(i, Bodies.xs[i], Bodies.ys[i]);
                }
            }
            SpriteManager.drawVisible();
            Targeting.draw();
            for (i = 0; i < LevelLoader.movingIndices.length; i++) {
                int id = LevelLoader.movingIndices[i];
                Shooter.renderAt(Bodies.xs[id], Bodies.ys[id], Bodies.types[id] == 11);
            }
            if (advanced) {
                Walker.render();
            }
            Shooter.renderPulse();
            Projectiles.update();
            Attachments.draw();
            Markers.render();
            Obstacles.drawLayer(2, 3355443);
            // The scale passed in is added to the zoom-derived scale, so this layer swells and
            // shrinks by up to 0.04 as elapsedTime advances, with a cosine period of about 12.6 s
            // of elapsedTime.
            drawSpriteFrames(LevelLoader.tileIndicesC, LevelLoader.tileIndicesD, 0.04f * MathUtil.cos(((float) elapsedTime) / 2000.0f));
            drawSpriteFrames(LevelLoader.tileIndicesE, LevelLoader.tileIndicesF, 0.0f);
            Regenerators.render();
            WaveTrail.drawWaves();
        } else {
            // Taken fresh here, so the colour pulse below can differ slightly from the ring timing
            // that used now above.
            long frameTime = FrameTimeAverager.now();
            SpriteManager.drawVisible();
            for (i = 0; i < LevelLoader.movingIndices.length; i++) {
                int id = LevelLoader.movingIndices[i];
                Shooter.renderAt(Bodies.xs[id], Bodies.ys[id], Bodies.types[id] == 11);
            }
            if (advanced) {
                Walker.render();
            }
            Attachments.draw();
            for (i = 0; i < Bodies.bodyCount; i++) {
                // Shape mode also skips bodies with flag bit 8 set. Each remaining body is drawn
                // twice at the same radius, first black and then in the fixed body colour.
                if ((Bodies.flags[i] & 4) > 0 && Bodies.alive[i] && (Bodies.flags[i] & 8192) == 0 && (Bodies.flags[i] & 8) == 0) {
                    if (Shooter.isSlot(i)) {
                        continue;
                    }
                    ShapeRenderer.setColorRgb(0, 0, 0);
                    ShapeRenderer.drawCircle(Bodies.xs[i], Bodies.ys[i], Bodies.radii[i]);
                    ShapeRenderer.setColor(11119017);
                    ShapeRenderer.drawCircle(Bodies.xs[i], Bodies.ys[i], Bodies.radii[i]);
                }
                if ((Bodies.flags[i] & 32) > 0 && Bodies.types[i] - 10 == -2) {
                    EffectPool.render(i, Bodies.xs[i], Bodies.ys[i]);
                }
            }
            Shooter.renderPulse();
            WaveTrail.draw();
            // Each body group is drawn twice, first with colour 0 and then with its own colour.
            // Obstacle layers 8, 16 and 3 go between the two passes of their matching group.
            drawDots(LevelLoader.tileIndicesC, 0);
            drawDots(LevelLoader.tileIndicesC, 9227996);
            drawDots(LevelLoader.tileIndicesE, 0);
            drawDots(LevelLoader.tileIndicesE, LevelLoader.backdropColor);
            // Triangle wave over a 1600 ms period, used to pulse the colour below
            int pulse = Math.abs((int) (frameTime % 1600));
            if (pulse > 800) {
                pulse = 1600 - pulse;
            }
            drawDots(LevelLoader.tileIndicesJ, 0);
            // Each channel is scaled by pulse / 800 and packed as R << 16 | G << 8 | B. At pulse 0
            // this is (152, 36, 16), and at pulse 800 it is (255, 182, 33).
            drawDots(LevelLoader.tileIndicesJ, (((((pulse * 103) / 800) + 152) << 16) + ((((pulse * 146) / 800) + 36) << 8)) + (((pulse * 17) / 800) + 16));
            drawDots(LevelLoader.tileIndicesK, 0);
            Obstacles.drawLayer(8, 16777215);
            drawDots(LevelLoader.tileIndicesK, 16777215);
            drawDots(LevelLoader.tileIndicesL, 0);
            Obstacles.drawLayer(16, 4733713);
            drawDots(LevelLoader.tileIndicesL, 4733713);
            drawDots(LevelLoader.staticIndices, 0);
            Obstacles.drawLayer(3, LevelLoader.staticColor);
            drawDots(LevelLoader.staticIndices, LevelLoader.staticColor);
            drawDots(LevelLoader.tileIndicesA, 0);
            drawDots(LevelLoader.tileIndicesA, 16729344);
            ShapeRenderer.setColorRgb(0, 0, 0);
            // All obstacles are first drawn as black quads at full size. The grey pass below
            // redraws them adjusted by the current extension.
            for (i = 0; i < SpriteTables.shortTable.length; i++) {
                short obstacle = SpriteTables.shortTable[i];
                ShapeRenderer.drawQuad(Obstacles.centerX[obstacle], Obstacles.centerY[obstacle], Obstacles.halfWidth[obstacle], Obstacles.halfHeight[obstacle]);
            }
            ShapeRenderer.setColor(10066329);
            for (i = 0; i < SpriteTables.shortTable.length; i++) {
                short obstacle = SpriteTables.shortTable[i];
                int x1 = Obstacles.centerX[obstacle];
                int y1 = Obstacles.centerY[obstacle];
                int x2 = Obstacles.halfWidth[obstacle];
                int y2 = Obstacles.halfHeight[obstacle];
                // Changes only obstacles with a positive extension E. For direction 1 with E =
                // 1000, the half height and centre y both drop by 1000. Direction 2 raises centre
                // y instead, 4 works on x like 1, and every other value works on x like 2.
                if (SpriteTables.intTableE[i] > 0) {
                    if (SpriteTables.byteTableH[i] == 1) {
                        y2 -= SpriteTables.intTableE[i];
                        y1 -= SpriteTables.intTableE[i];
                    } else if (SpriteTables.byteTableH[i] == 2) {
                        y2 -= SpriteTables.intTableE[i];
                        y1 += SpriteTables.intTableE[i];
                    } else if (SpriteTables.byteTableH[i] == 4) {
                        x2 -= SpriteTables.intTableE[i];
                        x1 -= SpriteTables.intTableE[i];
                    } else {
                        x2 -= SpriteTables.intTableE[i];
                        x1 += SpriteTables.intTableE[i];
                    }
                }
                ShapeRenderer.drawQuad(x1, y1, x2, y2);
            }
            ShapeRenderer.setColorRgb(0, 0, 0);
            // Draws a black line between the two bodies of each live, active projectile. Indices
            // below 16 are never drawn here.
            for (i = 16; i < Projectiles.count; i++) {
                if (Projectiles.alive[i] && Projectiles.active[i]) {
                    ShapeRenderer.drawLine(Bodies.xs[Projectiles.targetA[i]], Bodies.ys[Projectiles.targetA[i]], Bodies.xs[Projectiles.targetB[i]], Bodies.ys[Projectiles.targetB[i]]);
                }
            }
            Markers.render();
            SpriteManager.drawStatic();
        }
        // Foreground and static sprites go above both renderers' output in sprite mode. Shape mode
        // already drew its static sprites at the end of its branch.
        if (playing) {
            Level.drawForeground();
            SpriteManager.drawStatic();
        }
        StageSequencer.draw();
        ParticlePool.updateAll();
        // The first script slot draws its overlay only while no level-end screen is showing, the
        // player has lives left, and a script exists.
        if (!LevelEndScreen.isActive() && Walker.lives > 0 && ScriptManager.activeScripts[0] != null) {
            ScriptManager.activeScripts[0].draw();
        }
    }

    /**
     * Steps run in a fixed order, and several of them return early, which drops the rest of that
     * frame's simulation. Handling a selection, the first level load and opening the level-end
     * screen all return this way.
     */
    public static void update(float delta) {
        Level.update(delta);
        // This key only skips unfinished scroller text. drawHud shows sprite 403 with the same key
        // code under the same condition.
        if (KeyInput.isPressed(-2146435072) && !TextScroller.isFinished()) {
            SoundEffects.playClick();
            TextScroller.reset();
        }
        // A selection is acted on only while the player has lives. A type-8 body becomes the new
        // respawn point, unless it already is, and a type-9 body does nothing. Any other type
        // starts the script numbered by type minus 10, clears flag bit 2, and ends the update
        // early.
        if (selectedUnit >= 0) {
            boolean handled = false;
            if (Walker.lives != 0) {
                int typeOffset = Bodies.types[selectedUnit] - 10;
                if (typeOffset == -2) {
                    if (selectedUnit != LevelLoader.startFlag) {
                        LevelLoader.startX = Bodies.xs[selectedUnit];
                        LevelLoader.startY = Bodies.ys[selectedUnit];
                        LevelLoader.startFlag = selectedUnit;
                        EffectPool.reset();
                    }
                } else if (typeOffset != -1) {
                    ScriptManager.startScriptAt(typeOffset);
                    // ANDing with -3 clears only the bit with value 2, which keeps the body from
                    // starting the same script again through this path.
                    Bodies.flags[selectedUnit] &= -3;
                    handled = true;
                }
            }
            selectedUnit = -1;
            if (handled) {
                return;
            }
        }
        // Loads the pending level and marks nothing pending. A negative levelId after loading
        // skips the stage sequencer to its end.
        if (pendingScene >= -1) {
            LevelLoader.loadLevel(pendingScene, true);
            pendingScene = -2;
            if (LevelLoader.levelId < 0) {
                StageSequencer.skipToEnd();
            }
            canControl = true;
            if (!introShown) {
                introShown = true;
                return;
            }
        }
        if (Walker.lives == 0) {
            // Death sequence: set up the wreck once, then follow it until the timer runs out
            if (deathTimer == 140) {
                VibrationHelper.vibrate(180);
                FlurryAgent.logEvent("Waz Died");
                canControl = false;
                // Phase 2 turns bodies 0 to 8 into visible wreck pieces and kills projectiles 0 to
                // 28 (0 to 28 inclusive). Since + binds tighter than <<, body 0 gets radius 16 <<
                // 15 = 524288 and body 8 gets 24 << 15 = 786432.
                if (Walker.phase == 2) {
                    for (int i = 0; i < 9; i++) {
                        Bodies.radii[i] = i + 16 << 15;
                        Bodies.flags[i] = 7;
                        Bodies.spriteIds[i] = 52;
                    }
                    Bodies.spriteIds[0] = 55;
                    Bodies.spriteIds[1] = 64;
                    for (int i = 0; i < 29; i++) {
                        Projectiles.alive[i] = false;
                    }
                } else {
                    // Any other phase resizes bodies 0 and 2 to 4, and puts body 2 at body 0's x,
                    // offset by 655360 on y.
                    Bodies.radii[0] = 131072;
                    Bodies.radii[2] = 65536;
                    Bodies.radii[3] = 65536;
                    Bodies.radii[4] = 65536;
                    Bodies.flags[2] = 1;
                    Bodies.xs[2] = Bodies.xs[0];
                    Bodies.ys[2] = Bodies.ys[0] + 655360;
                }
                // If Walker holds a target, projectile 28 is killed and Walker.targetId is written
                // into the flags of that projectile's targetB body. That body then becomes
                // Walker.hoverId.
                if (Walker.targetId >= 0) {
                    Projectiles.alive[28] = false;
                    Bodies.flags[Projectiles.targetB[28]] = Walker.targetId;
                    Walker.targetId = -1;
                    Walker.hoverId = Projectiles.targetB[28];
                }
            }
            // Leads the camera by ten times body 0's last per-frame movement. A step of 3 on x
            // aims the camera 30 past the body.
            Camera.moveTo(Bodies.xs[0] + ((Bodies.xs[0] - Bodies.previousXs[0]) * 10), Bodies.ys[0] + ((Bodies.ys[0] - Bodies.previousYs[0]) * 10));
            deathTimer--;
            // Respawns at the last checkpoint (startX, startY): it rebuilds the player bodies and
            // links, resets Walker and unlocks the camera. On a first load it also reloads the
            // current level.
            if (deathTimer <= 0) {
                LevelLoader.addPlayerBodies(LevelLoader.startX, LevelLoader.startY, Walker.tileSize);
                selectedUnit = -1;
                Projectiles.configure(LevelLoader.addPlayerLinks(Walker.tileSize), 0, 0, 4, 65536, 65500, false, false);
                Walker.reset();
                canControl = true;
                Camera.setLocked(false);
                if (LevelLoader.firstLoad) {
                    LevelLoader.loadLevel(LevelLoader.levelId, false);
                }
            }
        }
        SpriteManager.updateSprites(delta);

        if (KeyInput.isPressed(-2146430976)) {
            StageSequencer.speedUp();
        }
        // The same key code is drawn as sprite 405 in drawHud. Pressing it opens the level-end
        // screen and ends the update, so nothing after this runs on that frame.
        if (KeyInput.isPressed(-2147221504)) {
            SoundEffects.playClick();
            LevelEndScreen.start(0);
            return;
        }
        ScriptManager.update();
        ScriptRunner activeScript = ScriptManager.activeScripts[0];
        ParticlePool.ageAll(delta);
        StageSequencer.tick();
        // The world simulation runs only after the sequencer has advanced, and only while there is
        // no active script or the active script is enabled.
        if (StageSequencer.isAdvanced() && (activeScript == null || activeScript.enabled)) {
            Interaction.elapsed += delta;
            Targeting.update(delta);
            Attachments.update(delta);
            Regenerators.update(delta);
            Wobblers.update();
            // Moves each extending obstacle. States are 0 and 1, with state 2 skipped entirely, so
            // it stays frozen. Each tick adds 16384 to the extension (unless this obstacle is
            // LevelLoader.lastIndex), so from 0 it reaches the 196608 cap after 12 ticks.
            for (int i = 0; i < SpriteTables.shortTable.length; i++) {
                if (SpriteTables.byteTableD[i] != 2) {
                    if (SpriteTables.shortTable[i] != LevelLoader.lastIndex) {
                        SpriteTables.intTableE[i] += 16384;
                    }
                    // A negative extension can only come from elsewhere, since this loop only
                    // adds. It is clamped to 0; if the obstacle was in state 0, it goes to state 1
                    // and runs byteTableB's script with a click. A byteTableC of -2 then freezes
                    // it in state 2.
                    if (SpriteTables.intTableE[i] < 0) {
                        SpriteTables.intTableE[i] = 0;
                        if (SpriteTables.byteTableD[i] == 0) {
                            SpriteTables.byteTableD[i] = 1;
                            if (SpriteTables.byteTableB[i] != -1) {
                                ScriptManager.startScriptAt(SpriteTables.byteTableB[i]);
                                SoundEffects.playClick();
                            }
                            if (SpriteTables.byteTableC[i] == -2) {
                                SpriteTables.byteTableD[i] = 2;
                            }
                        }
                    }
                    // Reaching the cap clamps the extension. State 1 returns to state 0 and runs
                    // byteTableC's script, unless that is -1.
                    if (SpriteTables.intTableE[i] > 196608) {
                        SpriteTables.intTableE[i] = 196608;
                        if (SpriteTables.byteTableD[i] == 1) {
                            SpriteTables.byteTableD[i] = 0;
                            if (SpriteTables.byteTableC[i] != -1) {
                                ScriptManager.startScriptAt(SpriteTables.byteTableC[i]);
                            }
                        }
                    }
                    // Writes the live geometry that renderFrame and Obstacles read. Direction 1
                    // moves the centre y to base minus extension and grows the half height; 2
                    // grows the half height only; 4 moves the centre x and grows the half width;
                    // any other value grows the half width only.
                    short obstacle = SpriteTables.shortTable[i];
                    if (SpriteTables.byteTableH[i] == 1) {
                        Obstacles.centerY[obstacle] = SpriteTables.intTableF[i] - SpriteTables.intTableE[i];
                        Obstacles.halfHeight[obstacle] = SpriteTables.intTableG[i] + SpriteTables.intTableE[i];
                    } else if (SpriteTables.byteTableH[i] == 2) {
                        Obstacles.halfHeight[obstacle] = SpriteTables.intTableG[i] + SpriteTables.intTableE[i];
                    } else {
                        if (SpriteTables.byteTableH[i] == 4) {
                            Obstacles.centerX[obstacle] = SpriteTables.intTableF[i] - SpriteTables.intTableE[i];
                        }
                        Obstacles.halfWidth[obstacle] = SpriteTables.intTableG[i] + SpriteTables.intTableE[i];
                    }
                }
            }
            WaveTrail.update(delta);
            EffectPool.update(delta);
            Walker.moveFraction -= delta;
            DebrisSpawner.update(delta);
            ObjectUpdater.update(delta);
            PathManager.updateAll(delta);
            // The int cast drops the fraction of each delta, so with delta 16.7 elapsedTime grows
            // by 16 per frame.
            elapsedTime += (int) delta;
        }
        HudOverlay.update();
        // The player can steer only while control is allowed, the sequencer is finished, and there
        // is no active script or it is running.
        if (canControl && StageSequencer.isFinished() && (activeScript == null || activeScript.running)) {
            CarController.update();
            // Camera looks ahead along the player's velocity
            Camera.follow(Bodies.xs[0] + FixedMath.multiply(SceneDraw.toScaledInt(655360), Bodies.xs[0] - Bodies.previousXs[0]), Bodies.ys[0] + FixedMath.multiply(SceneDraw.toScaledInt(655360), Bodies.ys[0] - Bodies.previousYs[0]), true);
        }
        Shooter.tick();
    }

    /**
     * Draws every body in ids with flag bit 4 set as a circle in one colour. A body is culled
     * unless its bounding box overlaps a box around the camera origin; that box reaches further on
     * the left (20971520) than on the right, top or bottom (13981013 each).
     */
    private static void drawDots(int[] ids, int color) {
        if (ids.length > 0) {
            int originX = Camera.getOriginX();
            int originY = Camera.getOriginY();
            int left = originX - 20971520;
            int right = originX + 13981013;
            int top = originY - 13981013;
            int bottom = originY + 13981013;
            ShapeRenderer.setColor(color);
            for (int j = 0; j < ids.length; j++) {
                if ((Bodies.flags[ids[j]] & 4) > 0) {
                    int x = Bodies.xs[ids[j]];
                    int y = Bodies.ys[ids[j]];
                    int radius = Bodies.radii[ids[j]];
                    if (x + radius > left && y + radius > top && x - radius < right && y - radius < bottom) {
                        ShapeRenderer.drawCircle(x, y, radius);
                    }
                }
            }
        }
    }

    /**
     * Draws bodies with flag bit 4 set, using their current radius. scale is an extra amount added
     * to the zoom-based sprite scale.
     */
    public static void drawSpriteFrames(int[] ids, int[] frames, float scale) {
        drawAnimatedSprites(ids, frames, true, scale, false);
    }

    /**
     * Picks each body's frame by cycling through frames, so 5 ids over 2 frames use frames 0, 1,
     * 0, 1, 0. With useInitialRadius set, every body is drawn whatever its flags, using
     * initialRadii instead of radii.
     */
    private static void drawAnimatedSprites(int[] ids, int[] frames, boolean unused, float scale, boolean useInitialRadius) {
        if (ids.length > 0) {
            // Measures each frame's size once per call, taking the smaller of width and height, so
            // the per-body loop needs no store lookups.
            int[] frameSizes = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                frameSizes[i] = MathUtil.min(SpriteStore.getWidth(frames[i]), SpriteStore.getHeight(frames[i]));
            }
            float zoomScale = scale * Camera.zoom;
            for (int i = 0; i < ids.length; i++) {
                if (useInitialRadius || (Bodies.flags[ids[i]] & 4) > 0) {
                    int frameIndex = i % frames.length;
                    int id = ids[i];
                    int x = Bodies.xs[id];
                    int y = Bodies.ys[id];
                    int radius = Bodies.radii[id];
                    if (useInitialRadius) {
                        radius = Bodies.initialRadii[id];
                    }
                    // The radius-fit scale is added to scale * zoom, not multiplied by it. A 40 px
                    // diameter with a 64 px frame, plus scale 0, gives 0.625.
                    float spriteScale = zoomScale + (((float) Camera.scaleToScreen(radius * 2)) / frameSizes[frameIndex]);
                    Sprite.drawSprite(frames[frameIndex], Camera.toScreenXExact(x, y), Camera.toScreenYExact(x, y), false, Bodies.spins[id], 1.0f, spriteScale);
                }
            }
        }
    }

    /**
     * Draws the two HUD buttons with the key codes that update checks. The second appears while
     * the sequencer is neither finished nor advanced, or while the text scroller is unfinished.
     */
    public static void drawHud() {
        SceneDraw.drawScaledSprite(405, 0, -2147221504, 28.800001f, 30.6f, 1.0f, 1.5f);
        if (!StageSequencer.isFinished() && !StageSequencer.isAdvanced() || !TextScroller.isFinished()) {
            SceneDraw.drawScaledSprite(403, 0, -2146435072, 451.2f, 30.6f, 1.0f, 1.5f);
        }
        HudOverlay.draw();
    }

    static {
        // The starting values follow the sentinels used in update: pendingScene -2 means no load
        // pending, and selectedUnit -1 means no selection.
        playing = true;
        pendingScene = -2;
        introShown = false;
        deathTimer = 70;
        elapsedTime = 0;
        selectedUnit = -1;
        bonusCount = 0;
        canControl = true;
    }
}
