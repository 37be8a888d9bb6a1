/*
 * Drives a small state machine for the game's screens. setState only records the requested state
 * and argument and raises firstFrame. The next step() then runs the old state's leave handler and
 * the new state's enter handler, and every later step() runs the update handler until another
 * setState. initialize() loads resources, restores saved data and ends by requesting state 8.
 * State -1 has no handlers and makes each step stop all audio.
 */
package large.dk.progressivemedia.rflib.engine;

import large.engine.MathUtil;
import large.engine.ScreenFill;
import large.engine.Sprite;
import large.dk.progressivemedia.game.AnimationTimer;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.MessageQueue;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.game.UnlockManager;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.RatingPrompt;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.scene2.BackdropScene;
import large.dk.progressivemedia.scene2.DebugMenu;
import large.dk.progressivemedia.scene2.IdleTimer;
import large.dk.progressivemedia.scene2.InputModeScreen;
import large.dk.progressivemedia.scene2.ListScreen;
import large.dk.progressivemedia.scene2.SceneRunner;
import large.dk.progressivemedia.scene2.PlayScreen;
import large.dk.progressivemedia.scene2.RaceScene;
import large.dk.progressivemedia.scene2.StageSelect;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.tables.LanguageSelector;
import large.dk.progressivemedia.rflib.tables.LcgRandom;
import large.dk.progressivemedia.rflib.tables.TrigTable;

/**
 * Game loop: tracks the current and the next state and hands control to
 * the state's enter, update and leave handlers.
 */

public final class GameLoop {
    /**
     * True while a transition is pending. It starts true, so a step() before any setState enters
     * state 0, the default of nextState.
     */
    private static boolean firstFrame = true;

    public static int nextState;
    /**
     * Argument for the next state's enter handler. States 7, 6, 4, 5, 3 and 0 read it only in
     * their enter case.
     */
    private static int nextArg;
    /**
     * -2 means no state has been entered yet. applyState ignores negative states, so the first
     * transition has no leave step.
     */
    public static int currentState = -2;

    /**
     * Calling this twice before the next step() overwrites the first request, so only the latest
     * state and argument are entered.
     */
    public static void setState( int state, int arg )
    {
        nextState = state;
        nextArg = arg;
        firstFrame = true;
    }

    public static void initialize()
    {
        // Clearing the flag before initialize() makes BfcFile set itself up again even if it was
        // set up before.
        BfcFile.initialized = false;
        BfcFile.initialize();
        SpriteSheet.load();
        FontTable.init();
        // Seeds the random generator from TimeKeeper's pause-adjusted elapsed time, truncated to
        // int.
        LcgRandom.x = (int)TimeKeeper.getElapsed();
        AudioManager.setEnabled( true );

        // If nothing could be loaded, unit flags are reset to their defaults. This must come
        // before applyLanguage below, which reads UnitFlags.getCurrent().
        if (!SaveState.load())
        {
            UnitFlags.reset();
        }

        // Fills font slots 2, 3, 4, 0 and 1 with fixed table parameters; this relies on
        // FontTable.init() having run above.
        FontTable.loadFont( 2,
                (short)633,
                (short)-26430,
                (byte)7,
                (short)-10722,
                -1,
                -2 );

        FontTable.loadFont( 3,
                (short)634,
                (short)-24027,
                (byte)7,
                (short)-4871,
                -1,
                -2 );

        FontTable.loadFont( 4,
                (short)635,
                (short)29305,
                (byte)3,
                (short)15525,
                -1,
                -2 );

        FontTable.loadFont( 0,
                (short)631,
                (short)8479,
                (byte)10,
                (short)28611,
                -2,
                -1 );

        FontTable.loadFont( 1,
                (short)632,
                (short)27855,
                (byte)5,
                (short)8723,
                1,
                -2 );

        AnimationTimer.start();

        EffectPlayer.load();

        MusicPlayer.init();
        TrigTable.init();
        EffectTriggers.triggerAll();

        LanguageSelector.applyLanguage( UnitFlags.getCurrent() );
        Stats.load();

        MessageQueue.init();
        UnlockManager.init();
        RatingPrompt.advance();
        Emitter.initPresets();

        // start on the title screen
        setState( 8, 0 );
    }

    // loopState: 0 = enter, 1 = update, 2 = leave
    private static void applyState( int state, int loopState )
    {
        // Negative states, such as the initial -2 and the stop state -1, have no handlers.
        if (state < 0) return;

        // Each state handles only the phases it lists. A phase with no case, such as leave for
        // states 2, 7 and 3 or update for none, does nothing.
        switch( state )
        {
        case 2:
            switch ( loopState ) {
                case 0:   DebugMenu.reset(); break;
                case 1:   DebugMenu.update(); break;
            }
            break;

        case 8:
            switch (loopState) {
                case 0:   IdleTimer.reset(); break;
                case 1:
                    IdleTimer.update();
                    ScreenFill.setColor(0);
                    ScreenFill.fill();

                    // Fits sprite 252 into an 800x480 area while keeping its aspect ratio. For
                    // example, a 1024x512 image gives min(0.78125, 0.9375) = 0.78125, so it is
                    // drawn at 800x400 and centred at (400, 240).
                    float scale = MathUtil.min(
                            800.0F / SpriteSheet.getWidth(252),
                            480.0F / SpriteSheet.getHeight(252)
                    );

                    Sprite.draw(252,
                            400.0F,
                            240.0F,
                            false,
                            0.0F,
                            1.0F,
                            scale,
                            scale
                    );

                    // States 8 and 7 call the frame limiter themselves after drawing.
                    FrameLimiter.limitFrameRate();
                    break;
                case 2:
                    // Frees the texture that the update case draws, when leaving state 8.
                    SpriteSheet.releaseTexture(252);
                break;
            }
            break;

        case 7:
            switch ( loopState ) {
                case 0:   InputModeScreen.setKeysPreferred( nextArg ); break;
                case 1:
                    InputModeScreen.update();
                    InputModeScreen.render();
                    FrameLimiter.limitFrameRate();
                    break;
            }
            break;

        case 6:
            switch ( loopState ) {
                case 0:   BackdropScene.start( nextArg ); break;
                case 1:   BackdropScene.update(); break;
                case 2:   BackdropScene.dispose(); break;
            }
            break;

        case 4:
            switch ( loopState ) {
                case 0:   RaceScene.start( nextArg ); break;
                case 1:   RaceScene.update(); break;
                case 2:   RaceScene.rewind(); break;
            }
            break;

        case 5:
            switch ( loopState ) {
                case 0:   ListScreen.setMode( nextArg ); break;
                case 1:   ListScreen.update(); break;
                case 2:   ListScreen.clear(); break;
            }
            break;

        case 1:
            switch ( loopState ) {
                case 0: PlayScreen.init(); break;
                case 1: PlayScreen.update(); break;
                case 2: PlayScreen.hide(); break;
            }
            break;

        case 3:
            switch ( loopState ) {
                case 0: StageSelect.open( nextArg ); break;
                case 1: StageSelect.update(); break;
            }
            break;

        case 0:
            switch ( loopState ) {
                case 0: SceneRunner.enter( nextArg ); break;
                case 1: SceneRunner.update(); break;
                case 2: SceneRunner.leave(); break;
            }
            break;
        }
    }

    public static boolean step()
    {
        boolean updated;

        if( firstFrame )
        {
            // leave the current state and enter the requested one
            firstFrame = false;
            // Leave runs with the old currentState before it is overwritten. On the very first
            // transition that value is -2, so nothing runs.
            applyState( currentState, 2 );
            applyState( currentState = nextState, 0 );
            // A transition step returns false, so the caller can tell it apart from a step that
            // ran an update handler.
            updated = false;
        }
        else
        {
            applyState( currentState, 1 );
            updated = true;
        }

        // After a transition to -1 no handler runs. Every step then stops and refreshes audio and
        // returns true.
        if( currentState == -1 )
        {
            AudioManager.stopAll();
            AudioManager.refresh();
            updated = true;
        }

        return updated;
    }
}
