/*
 * Runs one gameplay screen. update handles in turn: the scroller key, a pending body trigger, a
 * pending level load, the death-and-respawn countdown, the simulation with the obstacle extension
 * table, and a camera that leads body 0 along its motion. drawFrame reads the same static arrays
 * (BodyState, LevelTables, Obstacles) and paints them in layered passes, either as sprites or as
 * plain shapes depending on spriteMode. drawHud paints the buttons. The public static fields
 * (selectedUnit, deathTimer, enabled, elapsedTime) are the state shared between update and the
 * other classes. A level load waits until levelChangeAction is -1 or more, and it happens at the
 * start of the next update.
 */
package qhd.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import qhd.game.Renderer;
import qhd.game.MathUtil;
import qhd.dk.progressivemedia.effect.ParticlePool;
import qhd.dk.progressivemedia.effect.RainEffect;
import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.script.ScriptRunner;
import qhd.dk.progressivemedia.script.ScriptManager;
import qhd.dk.progressivemedia.screen.LevelCompleteScreen;
import qhd.dk.progressivemedia.game2.Animator;
import qhd.dk.progressivemedia.game2.Bodies;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.KeyframeAnimator;
import qhd.dk.progressivemedia.game2.Layers;
import qhd.dk.progressivemedia.game2.LevelTables;
import qhd.dk.progressivemedia.game2.MarkerRenderer;
import qhd.dk.progressivemedia.game2.Obstacles;
import qhd.dk.progressivemedia.game2.ParticleEmitter;
import qhd.dk.progressivemedia.game2.PhaseSequencer;
import qhd.dk.progressivemedia.game2.Player;
import qhd.dk.progressivemedia.game2.SpriteManager;
import qhd.dk.progressivemedia.game2.Stun;
import qhd.dk.progressivemedia.game2.SimulationStep;
import qhd.dk.progressivemedia.game2.BodyState;
import qhd.dk.progressivemedia.game2.EffectSystem;
import qhd.dk.progressivemedia.game2.EntityManager;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.game2.TargetTracker;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.engine.FrameTimer;
import qhd.dk.progressivemedia.rflib.engine.Vibration;

/**
 * Every member is static, so there is exactly one shared screen state, and drawFrame and update
 * must run on the same thread to see consistent arrays.
 */
public final class GameScreen
{

    // Draws the level with sprites when true, with plain shapes when false.
    private static boolean spriteMode = true;

    /** Countdown before the player respawns; the death effects start at 140. */
    public static int  deathTimer    = 2 * 35;

    /** Gameplay time accumulated while the game is running. */
    public static int  elapsedTime;

    /**
     * Any value of -1 or more makes the next update call loadLevel with it and then reset it to
     * -2, so -1 is itself a valid request.
     */
    private static int  levelChangeAction = -2; // level to load next; -2 = none pending

    /**
     * Set by the first level load. That first load returns from update at once, which skips the
     * death, simulation and camera work for that frame.
     */
    private static boolean initialized    = false;

    /** Body whose trigger is handled on the next update. -1 = nothing. */
    public static int  selectedUnit   = -1;

    public static int  extraCount     = 0;

    /** Whether player movement and the camera follow are updated. */
    public static boolean enabled     = true;

    /**
     * Draws one frame of the level.
     */
    public static void drawFrame()
    {
        // Read once before any pass, so Kart is drawn or skipped consistently in whichever branch
        // runs this frame.
        boolean cutsceneActive = PhaseSequencer.isPastIntro();

        // Timestamp used for the frame's animations.
        final long frameTime = FrameTimer.now();

        // PASS 1 — paint the scrolling background (sits behind everything).
        SceneRenderer.drawScroll();

        // PASS 2 — draw the switch bodies at their base radius, whatever their flags.
        drawSpritesWithOptions( LevelLoader.bodiesWithFlag256, LevelLoader.fixedIds364,
                true, 0, true );
        SceneRenderer.drawBackground();
        // PASS 3 — in shape mode, water bodies are drawn as circles with rings
        //          that shrink on a loop.
        RainEffect.update();
        if ( !spriteMode )
        {
            for ( int i = 0; i < LevelLoader.bodiesWithFlag16.length; i++ )
            {
                int bi = LevelLoader.bodiesWithFlag16[ i ];
                ShapeDrawer.setColor( 100 );
                ShapeDrawer.drawCircle( BodyState.posX[ bi ], BodyState.posY[ bi ], BodyState.radius[ bi ] );
                ShapeDrawer.setColorRgb( 255, 255, 255 );
                // A body larger than absorbedRadius gets a single dot at that radius instead of the rings.
                if ( BodyState.radius[ bi ] > LevelLoader.absorbedRadius )
                    ShapeDrawer.drawDot( BodyState.posX[ bi ], BodyState.posY[ bi ], LevelLoader.absorbedRadius );
                else
                {
                    // k is the spacing between rings, a quarter of the radius, so four rings cover
                    // the whole body.
                    final int k = BodyState.radius[ bi ] / 4;
                    // j cycles from 0 up to k-1 every 700 ticks of FrameTimer. For example, radius
                    // 400 gives k 100, and frameTime%700 = 350 gives j 50, so the rings sit at
                    // 350, 250, 150 and 50; this slides every ring inward until it wraps back.
                    final int j = (int)( k * ( frameTime % 700 ) ) / 700;
                    for ( int v = 0; v < 4; v++ )
                        ShapeDrawer.drawDot( BodyState.posX[ bi ], BodyState.posY[ bi ],
                                BodyState.radius[ bi ] - j - v * k );
                }
            }
        }
        // PASS 4 — sprite mode: moving blocks, bodies and overlays.
        if ( spriteMode )
        {
            // Each extending entry gets three sprites: 373 and 374 at the obstacle's base, and
            // frame j at the tip, extension away from the base. Only direction values 1, 8 and 4
            // are drawn here; any other value draws nothing in sprite mode.
            for ( int i = 0; i < LevelTables.obstacle.length; i++ )
            {
                short k = LevelTables.obstacle[ i ];
                // Entries whose state is 1 or 2 use frame 375, and all others use 372.
                int j = LevelTables.state[ i ] == 1 || LevelTables.state[ i ] == 2 ? 375 : 372;
                if ( LevelTables.direction[ i ] == 1 )
                {
                    int cx = Obstacles.centerX[ k ];
                    // For direction 1, baseCenter holds a y value, and the tip is extension
                    // smaller in y.
                    int cy = LevelTables.baseCenter[ i ];
                    float x1 = Camera.worldToScreenXf( cx, cy );
                    float y1 = Camera.worldToScreenYf( cx, cy );
                    float y2 = Camera.worldToScreenYf( cx, cy - LevelTables.extension[ i ] );
                    final float angle = Camera.getAngle();
                    Renderer.drawSprite( 373, x1, y1, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( j, x1, y2, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( 374, x1, y1, false, angle, 1.0f,
                            Camera.zoom );
                }
                else if ( LevelTables.direction[ i ] == 8 )
                {
                    // For directions 8 and 4, baseCenter holds an x value. The tip is placed
                    // extension to the positive side for 8 and to the negative side for 4, and the
                    // angle is offset by +0.25 and -0.25 respectively from the camera angle.
                    int cx = LevelTables.baseCenter[ i ];
                    int cy = Obstacles.centerY[ k ];
                    float x1 = Camera.worldToScreenXf( cx, cy );
                    float y1 = Camera.worldToScreenYf( cx, cy );
                    float x2 = Camera.worldToScreenXf( cx + LevelTables.extension[ i ], cy );
                    final float angle = Camera.getAngle() + 0.25f;
                    Renderer.drawSprite( 373, x1, y1, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( j, x2, y1, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( 374, x1, y1, false, angle, 1.0f,
                            Camera.zoom );
                }
                else if ( LevelTables.direction[ i ] == 4 )
                {
                    int cx = LevelTables.baseCenter[ i ];
                    int cy = Obstacles.centerY[ k ];
                    float x1 = Camera.worldToScreenXf( cx, cy );
                    float y1 = Camera.worldToScreenYf( cx, cy );
                    float x2 = Camera.worldToScreenXf( cx - LevelTables.extension[ i ], cy );
                    final float angle = Camera.getAngle() - 0.25f;
                    Renderer.drawSprite( 373, x1, y1, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( j, x2, y1, false, angle, 1.0f, Camera.zoom );
                    Renderer.drawSprite( 374, x1, y1, false, angle, 1.0f,
                            Camera.zoom );
                }
            }
            // Bodies in the flag-16 list, the same set that shape mode draws as ringed circles in
            // pass 3.
            drawSprites( LevelLoader.bodiesWithFlag16, LevelLoader.fixedIds175, 0 );
            for ( int i = 0; i < BodyState.count; i++ )
            {
                // Flag 8192 bodies are left out here because they are drawn later with their own
                // frames and a pulsing scale. Selected bodies are skipped entirely.
                if ( ( BodyState.flags[ i ] & 4 ) > 0 && BodyState.active[ i ] && ( BodyState.flags[ i ] & 8192 ) == 0 )
                {
                    if ( Player.isSelected( i ) )
                        continue;
                    float sx = Camera.worldToScreenXf( BodyState.posX[ i ], BodyState.posY[ i ] );
                    float sy = Camera.worldToScreenYf( BodyState.posX[ i ], BodyState.posY[ i ] );
                    // The scale makes the sprite's width match the body's on-screen diameter. For
                    // example, a 64-pixel diameter with a 128-wide texture gives 0.5.
                    float scale = (float) Camera.toScreenScale( BodyState.radius[ i ] * 2 )
                                  / TextureManager.getWidth( BodyState.frameId[ i ] );
                    Renderer.drawSprite( BodyState.frameId[ i ], sx, sy, false, BodyState.spin[ i ], 1.0f,
                            scale );
                }
                // kind - 10 == -2 means kind 8, the same kind that update treats as a
                // respawn-point trigger.
                if ( ( BodyState.flags[ i ] & 32 ) > 0 && BodyState.kind[ i ] - 10 == -2 )
                    Layers.drawLayer( i, BodyState.posX[ i ], BodyState.posY[ i ] );
            }
            SpriteManager.drawAll();
            TargetTracker.render();
            for ( int i = 0; i < LevelLoader.bodiesWithFlag128.length; i++ )
            {
                int bi = LevelLoader.bodiesWithFlag128[ i ];
                // The boolean passed is whether the body's kind is 11.
                Player.drawAim( BodyState.posX[ bi ], BodyState.posY[ bi ], BodyState.kind[ bi ] == 11 );
            }
            if ( cutsceneActive )
                Kart.render();
            Player.drawCharge();
            Bodies.drawContacts();
            EntityManager.renderAll();
            MarkerRenderer.drawMarkers();
            Obstacles.drawObstacles( 2, 3355443 );
            // The extra scale is 0.04 * cosTurns(elapsedTime / 2000). It swings between -0.04 and
            // +0.04, once every 2000 units of elapsedTime, before drawSpritesWithOptions
            // multiplies it by the camera zoom.
            drawSprites( LevelLoader.bodiesWithFlag8192, LevelLoader.fixedIds369, 0.04f * MathUtil.cosTurns( elapsedTime / 2000.0f ) );
            // The flag-256 bodies are drawn a second time, now at their current radius and only
            // when flag 4 is set, over the base-radius pass drawn with the 364 frames earlier.
            drawSprites( LevelLoader.bodiesWithFlag256, LevelLoader.fixedIds363, 0 );
            Stun.drawStuns();
            EffectSystem.draw();
        }
        else
        {
            // Sampled again for the colour pulse of the flag-8 bodies further down.
            long pulseTime = FrameTimer.now();
            SpriteManager.drawAll();
            for ( int i = 0; i < LevelLoader.bodiesWithFlag128.length; i++ )
            {
                int bi = LevelLoader.bodiesWithFlag128[ i ];
                Player.drawAim( BodyState.posX[ bi ], BodyState.posY[ bi ], BodyState.kind[ bi ] == 11 );
            }
            if ( cutsceneActive )
                Kart.render();
            EntityManager.renderAll();
            // i is declared outside the loops because it is reused as the pulse value and as the
            // counter of the later loops.
            int i;
            for ( i = 0; i < BodyState.count; i++ )
            {
                // Shape mode also skips flag-8 bodies here, since they get their own pulsing
                // circles below.
                if ( ( BodyState.flags[ i ] & 4 ) > 0 && BodyState.active[ i ] && ( BodyState.flags[ i ] & 8192 ) == 0
                        && ( BodyState.flags[ i ] & 8 ) == 0 )
                {
                    if ( Player.isSelected( i ) )
                        continue;
                    // Each body is drawn twice, first in black and then in colour. The drawCircles
                    // calls below use the same pairing for each group.
                    ShapeDrawer.setColorRgb( 0, 0, 0 );
                    ShapeDrawer.drawCircle( BodyState.posX[ i ], BodyState.posY[ i ], BodyState.radius[ i ] );
                    ShapeDrawer.setColor( 11119017 );
                    ShapeDrawer.drawCircle( BodyState.posX[ i ], BodyState.posY[ i ], BodyState.radius[ i ] );
                }
                if ( ( BodyState.flags[ i ] & 32 ) > 0 && BodyState.kind[ i ] - 10 == -2 )
                    Layers.drawLayer( i, BodyState.posX[ i ], BodyState.posY[ i ] );
            }
            Player.drawCharge();
            EffectSystem.render();
            // Groups are drawn in pairs, black first and then colour. Where an obstacle group
            // shares the colour, Obstacles.drawObstacles sits between the two calls, so the order
            // of these lines is the stacking order.
            drawCircles( LevelLoader.bodiesWithFlag8192, 0 );
            drawCircles( LevelLoader.bodiesWithFlag8192, 9227996 );
            drawCircles( LevelLoader.bodiesWithFlag256, 0 );
            drawCircles( LevelLoader.bodiesWithFlag256, LevelLoader.breakableColor );
            // This builds a triangle wave: i climbs from 0 to 800 and back to 0 over every 1600
            // ticks. Math.abs keeps the value non-negative if the remainder is negative. For
            // example, pulseTime 2000 gives 400.
            i = Math.abs( (int)( pulseTime % 1600 ) );
            if ( i > 800 )
                i = 1600 - i;
            drawCircles( LevelLoader.bodiesWithFlag8, 0 );
            // Each channel blends linearly with i and is packed as red<<16 | green<<8 | blue. i =
            // 0 gives (152, 36, 16), i = 400 gives (203, 109, 24), and i = 800 gives (255, 182,
            // 33).
            drawCircles( LevelLoader.bodiesWithFlag8, ( ( 103 * i / 800 + 152 ) << 16 ) + ( ( 146 * i / 800 + 36 ) << 8 )
                    + ( 17 * i / 800 + 16 ) );
            drawCircles( LevelLoader.bodiesWithFlag2048, 0 );
            Obstacles.drawObstacles( 8, 16777215 );
            drawCircles( LevelLoader.bodiesWithFlag2048, 16777215 );
            drawCircles( LevelLoader.bodiesWithFlag1024, 0 );
            Obstacles.drawObstacles( 16, 4733713 );
            drawCircles( LevelLoader.bodiesWithFlag1024, 4733713 );
            drawCircles( LevelLoader.freeFlag4Bodies, 0 );
            Obstacles.drawObstacles( 3, LevelLoader.solidColor );
            drawCircles( LevelLoader.freeFlag4Bodies, LevelLoader.solidColor );
            drawCircles( LevelLoader.bodiesWithFlag16384, 0 );
            drawCircles( LevelLoader.bodiesWithFlag16384, 16729344 );
            ShapeDrawer.setColorRgb( 0, 0, 0 );
            // Every obstacle is first drawn black at its full extended size. The next loop draws a
            // grey inner quad over it, so the black left showing depends on the extension.
            for ( i = 0; i < LevelTables.obstacle.length; i++ )
            {
                short k = LevelTables.obstacle[ i ];
                ShapeDrawer.drawQuad( Obstacles.centerX[ k ], Obstacles.centerY[ k ], Obstacles.halfWidths[ k ],
                        Obstacles.halfHeights[ k ] );
            }
            ShapeDrawer.setColor( 10066329 );
            for ( i = 0; i < LevelTables.obstacle.length; i++ )
            {
                short k = LevelTables.obstacle[ i ];
                int x2 = Obstacles.centerX[ k ];
                int y2 = Obstacles.centerY[ k ];
                int w2 = Obstacles.halfWidths[ k ];
                int h2 = Obstacles.halfHeights[ k ];
                // The inner quad removes the extension from the side named by direction. The
                // final else covers every other direction value.
                if ( LevelTables.extension[ i ] > 0 )
                {
                    // For example, with extension 16384 and direction 1, the inner quad's
                    // half-height shrinks by 16384 and its centre moves 16384 lower in y.
                    if ( LevelTables.direction[ i ] == 1 )
                    {
                        h2 -= LevelTables.extension[ i ];
                        y2 -= LevelTables.extension[ i ];
                    }
                    else if ( LevelTables.direction[ i ] == 2 )
                    {
                        h2 -= LevelTables.extension[ i ];
                        y2 += LevelTables.extension[ i ];
                    }
                    else if ( LevelTables.direction[ i ] == 4 )
                    {
                        w2 -= LevelTables.extension[ i ];
                        x2 -= LevelTables.extension[ i ];
                    }
                    else
                    {
                        w2 -= LevelTables.extension[ i ];
                        x2 += LevelTables.extension[ i ];
                    }
                }
                ShapeDrawer.drawQuad( x2, y2, w2, h2 );
            }
            ShapeDrawer.setColorRgb( 0, 0, 0 );
            // Only Bodies entries from index 16 upward are drawn, each as a black line between its
            // two target bodies, and only while it is both active and alive.
            for ( i = 16; i < Bodies.bodyCount; i++ )
                if ( Bodies.active[ i ] && Bodies.alive[ i ] )
                    ShapeDrawer.drawLine( BodyState.posX[ Bodies.targetIdA[ i ] ], BodyState.posY[ Bodies.targetIdA[ i ] ],
                            BodyState.posX[ Bodies.targetIdB[ i ] ], BodyState.posY[ Bodies.targetIdB[ i ] ] );
            MarkerRenderer.drawMarkers();
            SpriteManager.drawOverlay();
        }
        // In sprite mode the overlay frame and overlay go on top of everything. Shape mode already
        // drew its overlay at the end of its own branch.
        if ( spriteMode )
        {
            SceneRenderer.drawOverlayFrame();
            SpriteManager.drawOverlay();
        }
    // These run in both modes, after the level passes, so phase, particle and script-runner
    // drawing sits above the level.
    PhaseSequencer.render();
        ParticlePool.updateAll();
        // The condition short-circuits, so runners[0] is read only when the earlier tests pass.
        ScriptRunner sc;
        // Runner 0 is read only once the earlier conditions pass. It is drawn while Kart.state
        // is positive and the level-complete screen is not showing.
        if ( !LevelCompleteScreen.isActive()
                && Kart.state > 0 && ( sc = ScriptManager.runners[ 0 ] ) != null )
            sc.draw();
    }

    /**
     * Advances the game by one frame: input, triggers, level changes, the death
     * sequence, simulation and the camera that follows the player.
     */
    public static void update( float dt )
    {
        SceneRenderer.update( dt );
        // The key constant tested here is the same one drawHud passes for its second button. While
        // the scroller is still running, it plays a sound and resets the scroller.
        if ( KeyState.isPressed( -2146435072 ) && !TextScroller.isFinished() )
        {
            SoundEffects.playSlotFourteen();
            TextScroller.reset();
        }
        // A pending trigger is consumed exactly once: selectedUnit is cleared whether or not
        // anything ran, and nothing happens while Kart.state is 0.
        if ( selectedUnit >= 0 )
        {
            int i = selectedUnit;
            boolean handled = false;
            if ( Kart.state != 0 )
            {
                // k is used directly as the script index. Kind 8 (k = -2) sets the respawn point,
                // kind 9 (k = -1) does nothing, and, for example, kind 13 queues scripts[3].
                int k = BodyState.kind[ i ] - 10;
                if ( k == -2 )
                {
                    // Triggering the already-tracked body again keeps the spawn point and does not
                    // reset the layers a second time.
                    if ( i != LevelLoader.trackedIndex )
                    {
                        LevelLoader.spawnX = BodyState.posX[ i ];
                        LevelLoader.spawnY = BodyState.posY[ i ];
                        LevelLoader.trackedIndex = i;
                        Layers.resetLayers();
                    }
                }
                else if ( k != -1 )
                {
                    ScriptManager.add( ScriptManager.scripts[ k ] );
                    handled = true;
                    // -3 has every bit set except the value 2, so only that flag bit is cleared on
                    // the triggering body.
                    BodyState.flags[ i ] &= -3;
                }
            }
            selectedUnit = -1;
            // When a script was queued, the rest of this update is skipped, including level
            // changes, simulation and camera.
            if ( handled )
                return;
        }
        if ( levelChangeAction >= -1 )
        {
            // The second argument is true here. The respawn path below reloads the current level
            // with false.
            LevelLoader.loadLevel( levelChangeAction, true );
            levelChangeAction = -2;
            // If the load leaves levelIndex negative, the phase sequencer is sent straight to its
            // end.
            if ( LevelLoader.levelIndex < 0 )
                PhaseSequencer.jumpToEnd();
            enabled = true;
            if ( !initialized )
            {
                initialized = true;
                return;
            }
        }
        // Kart.state 0 is the death state. The camera pans, the countdown runs, and at zero the
        // player is rebuilt.
        if ( Kart.state == 0 )
        {
            // The one-shot effects fire only on the frame the countdown equals 4 * 35 = 140. The
            // decrement further down moves it off that value, so they cannot repeat within the
            // same countdown.
            if ( deathTimer == 4 * 35 )
            {
                Vibration.vibrate( 180 );
                FlurryAgent.logEvent( "Waz Died" );
                enabled = false;
                if ( Kart.phase == 2 )
                {
                    // Bodies 0 to 8 get radius (i + 16) << 15, so body 0 has 524288 and body 8 has
                    // 786432, each 32768 larger than the one before, all with flags 7. Bodies 0
                    // and 1 then take their own frames, and Bodies entries 0 to 28 are
                    // deactivated.
                    for ( int i = 0; i < 9; i++ )
                    {
                        BodyState.radius[ i ] = ( i + 16 ) << 15;
                        BodyState.flags[ i ] = 7;
                        BodyState.frameId[ i ] = 52;
                    }
                    BodyState.frameId[ 0 ] = 55;
                    BodyState.frameId[ 1 ] = 64;
                    for ( int i = 0; i < 29; i++ )
                        Bodies.active[ i ] = false;
                }
                else
                {
                    // In any other phase, body 0's radius becomes 131072 and bodies 2 to 4 become
                    // 65536. Body 2 gets flags 1 and is placed at body 0's x, 655360 greater in y.
                    BodyState.radius[ 0 ] = 131072;
                    BodyState.radius[ 2 ] = 65536;
                    BodyState.radius[ 3 ] = 65536;
                    BodyState.radius[ 4 ] = 65536;
                    BodyState.flags[ 2 ] = 1;
                    BodyState.posX[ 2 ] = BodyState.posX[ 0 ];
                    BodyState.posY[ 2 ] = BodyState.posY[ 0 ] + 655360;
                }
                // A saved lastTarget is written back as the flags of Bodies entry 28's second
                // target, that entry is deactivated, and the target becomes Kart.targetIndex, so
                // the restore happens once.
                if ( Kart.lastTarget >= 0 )
                {
                    Bodies.active[ 28 ] = false;
                    BodyState.flags[ Bodies.targetIdB[ 28 ] ] = Kart.lastTarget;
                    Kart.lastTarget = -1;
                    Kart.targetIndex = Bodies.targetIdB[ 28 ];
                }
            }
            // The pan target leads body 0 by ten times its movement since the previous frame. For
            // example, a step of 3000 in x aims 30000 further ahead.
            Camera.pan( BodyState.posX[ 0 ] + ( BodyState.posX[ 0 ] - BodyState.prevX[ 0 ] ) * 10,
                    BodyState.posY[ 0 ] + ( BodyState.posY[ 0 ] - BodyState.prevY[ 0 ] ) * 10 );
            // The pre-decrement means the respawn runs on the frame the timer reaches 0. It
            // rebuilds at the spawnX and spawnY saved from the last kind-8 trigger.
            if ( --deathTimer <= 0 )
            {
                // Blocks are registered at the saved spawn point before body 0 is rebuilt from
                // registerTiles' result. selectedUnit is cleared so a trigger queued during death
                // does not fire after respawn.
                LevelLoader.registerBlocks( LevelLoader.spawnX, LevelLoader.spawnY, Kart.offset );
                selectedUnit = -1;
                Bodies.setBody( LevelLoader.registerTiles( Kart.offset ), 0, 0, 4, 65536, 65500, false, false );
                Kart.reset();
                enabled = true;
                Camera.setLocked( false );
                // When the level is still starting, the current level is reloaded as well, with
                // false as the second argument.
                if ( LevelLoader.levelStarting )
                    LevelLoader.loadLevel( LevelLoader.levelIndex, false );
            }
        }
        SpriteManager.update( dt );
        if ( KeyState.isPressed( -2146430976 ) )
            PhaseSequencer.enableRepeat();
        // This is the same key constant drawHud passes for its first button. It opens the
        // level-complete screen and returns, so scripts and simulation do not advance this frame.
        if ( KeyState.isPressed( -2147221504 ) )
        {
            SoundEffects.playSlotFourteen();
            LevelCompleteScreen.start( 0 );
            return;
        }
        ScriptManager.update();
        // Read after ScriptManager.update so that both the simulation gate and the controls gate
        // below see this frame's runner 0.
        ScriptRunner sc = ScriptManager.runners[ 0 ];
        ParticlePool.advanceTimers( dt );
        PhaseSequencer.update();
        // The simulation advances only past the intro, and only while script runner 0 is absent or
        // simulating.
        if ( PhaseSequencer.isPastIntro() && ( sc == null || sc.simulating ) )
        {
            UnitCollision.currentTime += dt;
            TargetTracker.update( dt );
            EntityManager.updateAll( dt );
            Stun.tick( dt );
            Animator.tick();
            // Each entry drives its obstacle through its extension. Entries whose
            // state is 2 are frozen and skipped. Every other entry grows by 16384 per frame
            // while its obstacle index differs from groundObstacle, a fixed step that does not scale
            // with dt.
            for ( int i = 0; i < LevelTables.obstacle.length; i++ )
            {
                if ( LevelTables.state[ i ] == 2 )
                    continue;
                if ( LevelTables.obstacle[ i ] != LevelLoader.groundObstacle )
                    LevelTables.extension[ i ] += 16384;
                // When an entry falls below zero it is clamped to 0. If state was 0, it
                // becomes 1 and its pressScript starts, unless that is -1. A releaseScript of
                // -2 then sets state to 2, which freezes the entry for good.
                if ( LevelTables.extension[ i ] < 0 )
                {
                    LevelTables.extension[ i ] = 0;
                    if ( LevelTables.state[ i ] == 0 )
                    {
                        LevelTables.state[ i ] = 1;
                        if ( LevelTables.pressScript[ i ] != -1 )
                        {
                            ScriptManager.startScript( LevelTables.pressScript[ i ] );
                            SoundEffects.playSlotFourteen();
                        }
                        if ( LevelTables.releaseScript[ i ] == -2 )
                            LevelTables.state[ i ] = 2;
                    }
                }
                // 196608 is 12 * 16384, so a growing entry takes 12 frames to reach the cap.
                // Reaching the cap while state is 1 sets it back to 0 and starts the
                // releaseScript, unless that is -1.
                if ( LevelTables.extension[ i ] > 196608 )
                {
                    LevelTables.extension[ i ] = 196608;
                    if ( LevelTables.state[ i ] == 1 )
                    {
                        LevelTables.state[ i ] = 0;
                        if ( LevelTables.releaseScript[ i ] != -1 )
                            ScriptManager.startScript( LevelTables.releaseScript[ i ] );
                    }
                }
                int k = LevelTables.obstacle[ i ];
                // The extension is applied per direction. For 1, the centre moves up and
                // the half-height grows. For 2, only the half-height grows. For 4, the centre
                // moves left and the half-width grows. Any other value only widens.
                if ( LevelTables.direction[ i ] == 1 )
                {
                    // For example, baseCenter 1000000 with a full extension of 196608 puts centerY
                    // at 803392 and adds 196608 to the base half-height.
                    Obstacles.centerY[ k ] = LevelTables.baseCenter[ i ] - LevelTables.extension[ i ];
                    Obstacles.halfHeights[ k ] = LevelTables.baseHalfSize[ i ] + LevelTables.extension[ i ];
                }
                else if ( LevelTables.direction[ i ] == 2 )
                    Obstacles.halfHeights[ k ] = LevelTables.baseHalfSize[ i ] + LevelTables.extension[ i ];
                else
                {
                    if ( LevelTables.direction[ i ] == 4 )
                        Obstacles.centerX[ k ] = LevelTables.baseCenter[ i ] - LevelTables.extension[ i ];
                    Obstacles.halfWidths[ k ] = LevelTables.baseHalfSize[ i ] + LevelTables.extension[ i ];
                }
            }
            EffectSystem.update( dt );
            Layers.setLayerOpacity( dt );
            // The cooldown is only decremented here, with no clamp, so it keeps falling below zero
            // until something else sets it.
            Kart.hurtCooldown -= dt;
            ParticleEmitter.updateEmitters( dt );
            SimulationStep.step( dt );
            KeyframeAnimator.updateAll( dt );
            // dt is truncated before it is added, so a dt of 16.7 adds 16 to elapsedTime but the
            // full 16.7 to UnitCollision.currentTime.
            elapsedTime += (int) dt;
        }
        // This runs every frame, even while the simulation is held by the intro or by runner 0.
        EffectTimer.update();
        // The camera follows only while enabled is true, which the death sequence turns off until
        // respawn, while the phase sequencer is finished, and while runner 0 is absent or allows
        // controls.
        if ( enabled && PhaseSequencer.isFinished() && ( sc == null || sc.controlsEnabled ) )
        {
            PlayerController.updateMovement();
            // The lead here is body 0's last-frame displacement times scaleByTime(655360), using
            // fixed-point multiply. It replaces the constant factor of 10 that the death pan uses.
            int targetX = BodyState.posX[ 0 ] + FixedMath.multiply( GameMath.scaleByTime( 655360 ), BodyState.posX[ 0 ] - BodyState.prevX[ 0 ] );
            int targetY = BodyState.posY[ 0 ] + FixedMath.multiply( GameMath.scaleByTime( 655360 ), BodyState.posY[ 0 ] - BodyState.prevY[ 0 ] );
            Camera.moveTowards( targetX, targetY, true );
        }
        // Runs every frame, whatever the gates above decided.
        Player.updateCharge();
    }

    /**
     * Draws the visible bodies near the camera as circles in one colour.
     */
    private static void drawCircles( int[] bodies, int col )
    {
        // Only flag-4 bodies whose bounding square overlaps a box around the camera are drawn. The
        // box reaches 40 * 1048576 = 41943040 to the left and 15 * 1572864 = 23592960 on each of
        // the other three sides.
        if ( bodies.length > 0 )
        {
            int cx = Camera.getCameraX();
            int cy = Camera.getCameraY();
            int left = cx - 40 * 1048576;
            int right = cx + 15 * 1572864;
            int top = cy - 15 * 1572864;
            int bottom = cy + 15 * 1572864;
            ShapeDrawer.setColor( col );
            int k = 0;
            while ( k < bodies.length )
            {
                if ( ( BodyState.flags[ bodies[ k ] ] & 4 ) > 0 )
                {
                    int x0 = BodyState.posX[ bodies[ k ] ];
                    int y0 = BodyState.posY[ bodies[ k ] ];
                    int r0 = BodyState.radius[ bodies[ k ] ];
                    if ( x0 + r0 > left && y0 + r0 > top && x0 - r0 < right && y0 - r0 < bottom )
                        ShapeDrawer.drawCircle( x0, y0, r0 );
                }
            k++;
            }
        }
    }

    /**
     * Draws sprites for the bodies whose visible flag is set.
     */
    public static void drawSprites( int[] bodies, int[] items, float signOffset )
    {
        // This draws only bodies with flag 4 set, at their current radius.
        drawSpritesWithOptions( bodies, items, true, signOffset, false );
    }

    /**
     * Draws one sprite per body, cycling through the given frames. With useAngle set,
     * every body is drawn at its base radius regardless of its flags.
     */
    private static void drawSpritesWithOptions( int[] bodies, int[] options, boolean flag, float offset,
            boolean useAngle )
    {
        // An empty body list draws nothing. Otherwise options must be non-empty, because i %
        // options.length picks the frame.
        if ( bodies.length > 0 )
        {
            // Each frame's size is the smaller of its texture width and height, recomputed on
            // every call.
            int[] optionSizes = new int[ options.length ];
            for ( int i = 0; i < options.length; i++ )
            {
                optionSizes[ i ] = MathUtil.min( TextureManager.getWidth( options[ i ] ),
                        TextureManager.getHeight( options[ i ] ) );
            }
            offset *= Camera.zoom;
            for ( int i = 0; i < bodies.length; i++ )
            {
                if ( useAngle || ( BodyState.flags[ bodies[ i ] ] & 4 ) > 0 )
                {
                    // Frames cycle by position in the body list. With three frames, the body at
                    // list index 4 uses frame 1.
                    int j = i % options.length;
                    int b = bodies[ i ];
                    int tx = BodyState.posX[ b ];
                    int ty = BodyState.posY[ b ];
                    int radius = BodyState.radius[ b ];
                    if ( useAngle )
                        radius = BodyState.baseRadius[ b ];
                    // The scale is the zoomed offset plus the on-screen diameter divided by the
                    // frame's smaller side, so a non-zero offset grows or shrinks every sprite by
                    // the same amount.
                    float scl = offset
                            + (float) Camera.toScreenScale( radius * 2 ) / optionSizes[ j ];
                    Renderer.drawSprite( options[ j ], Camera.worldToScreenXf( tx, ty ),
                            Camera.worldToScreenYf( tx, ty ), false, BodyState.spin[ b ], 1.0f, scl );
                }
            }
        }
    }

    /**
     * Draws the HUD buttons. The second button is hidden once the intro is over
     * and the text scroller has finished.
     */
    public static void drawHud()
    {
        // The third argument equals the key constant that update checks to open the level-complete
        // screen.
        GameMath.drawScaledSprite( 405, 0, -2147221504, 43.2f, 45.600002f, 1.0f, 1.5f );
        // && binds tighter than ||, so the button also stays visible whenever the scroller has not
        // finished, whatever the phase.
        if ( !PhaseSequencer.isFinished() && !PhaseSequencer.isPastIntro() || !TextScroller.isFinished() )
            GameMath.drawScaledSprite( 403, 0, -2146435072, 916.8f, 45.600002f, 1.0f, 1.5f );
        // Drawn after the buttons, so the effect timer appears above them.
        EffectTimer.render();
    }
}
