/*
 * Drives the game as a state machine of numbered steps, each with an enter, update and cleanup
 * phase dispatched by runStep. init loads shared resources, saved state, fonts, audio and store
 * data, then queues step 8. setStep only records the target and raises firstRun. On the next
 * update call the current step is cleaned up, the target becomes current and is entered, and its
 * update is skipped for that frame. Later calls run the current step's update phase. Step -1 has
 * no phases, and while it is current each update stops all audio.
 */
package qhd.dk.progressivemedia.rflib.engine;

import qhd.dk.progressivemedia.game.EffectTimer;
import qhd.dk.progressivemedia.game.MessagePanel;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.game.StoreManager;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.RatingPrompt;
import qhd.dk.progressivemedia.screen.PlayScreen;
import qhd.dk.progressivemedia.screen.BoardScreen;
import qhd.dk.progressivemedia.screen.ColorTestScreen;
import qhd.dk.progressivemedia.screen.ControlsMenu;
import qhd.dk.progressivemedia.screen.CountdownScreen;
import qhd.dk.progressivemedia.screen.GameScene;
import qhd.dk.progressivemedia.screen.LevelSelectScreen;
import qhd.dk.progressivemedia.screen.LevelSelect;
import qhd.dk.progressivemedia.screen.PagedMenu;
import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.util.Language;
import qhd.dk.progressivemedia.rflib.util.SeedRandom;
import qhd.dk.progressivemedia.rflib.util.SinTable;
import qhd.game.Primitives;
import qhd.game.MathUtil;
import qhd.game.Renderer;

public final class GameLoop {

    /**
     * Step to make current on the next update; it is read only while firstRun is set.
     */
    public static int targetStep;

    /**
     * Starts true, so the very first update performs a transition.
     */
    private static boolean firstRun = true;

    /**
     * Argument handed to the enter phase of the target step; steps 0, 3, 4, 5, 6 and 7 use it.
     */
    private static int targetArg;

    /**
     * Starts at -2, so the cleanup run by the first transition hits runStep's negative-step check
     * and does nothing.
     */
    public static int currentStep = -2;

    public static void init() {
        // Bundle access is switched off before BundleFile.init runs.
        BundleFile.enabled = false;
        BundleFile.init();
        TextureManager.loadTable();
        Font.init();
        // Seeds the shared random generator from the frame timer's active time, its last sampled
        // time minus total paused time.
        SeedRandom.seed = (int) FrameTimer.getActiveTime();
        AudioManager.setEnabled(true);
        // When no saved state loads, object flags fall back to their reset values, which later
        // calls such as the language choice read.
        if (!StateSerializer.load())
            ObjectFlags.reset();
        
        Font.loadFont(2, (short)633, (short)-26430, (byte)7, (short)-10722, -1, -2);
        Font.loadFont(3, (short)634, (short)-24027, (byte)7, (short)-4871, -1, -2);
        Font.loadFont(4, (short)635, (short)29305, (byte)3, (short)15525, -1, -2);
        Font.loadFont(0, (short)631, (short)8479, (byte)10, (short)28611, -2, -1);
        Font.loadFont(1, (short)632, (short)27855, (byte)5, (short)8723, 1, -2);
        EffectTimer.show();
        
        EffectPlayer.load();
        MusicPlayer.init();
        SinTable.init();
        
        SoundEffects.loadAll();
        
        // The language comes from the flag state loaded or reset above, so this call must follow
        // the load.
        Language.setLanguage(ObjectFlags.getSelected());
        StatTable.load();
        
        MessagePanel.init();
        
        StoreManager.init();
        RatingPrompt.onLevelAdvance();
        
        ParticleSystem.initPresets();
        
        // Queues the first step; it is entered on the first update, not here.
        setStep(8, 0);
    }

    /**
     * A second call before the next update overwrites the first target, because only the latest
     * values are kept.
     */
    public static void setStep(int targetstep, int arg) {
        targetStep = targetstep;
        targetArg = arg;
        firstRun = true;
    }

    /**
     * Runs one phase of a step: action 0 enters it, 1 updates it and 2
     * cleans it up.
     */
    private static void runStep(int step, int action) {
        // Negative steps, such as the initial -2 and the -1 step, run no phases.
        if (step < 0)
            return;
        else {
            // Steps 2, 3 and 7 have no cleanup phase, and steps 1, 2 and 8 ignore targetArg on
            // entry.
            switch (step) {
                case 0:
                    switch (action) {
                        case 0:
                        	GameScene.startLevel(targetArg);
                            break;
                        case 1:
                        	GameScene.update();
                            break;
                        case 2:
                        	GameScene.cleanup();
                            break;
                    }
                    break;
                case 1:
                    switch (action) {
                        case 0:
                            PlayScreen.enter();
                            break;
                        case 1:
                            PlayScreen.update();
                            break;
                        case 2:
                            PlayScreen.exit();
                            break;
                    }
                    break;
                case 2:
                    switch (action) {
                        case 0:
                        	ColorTestScreen.reset();
                            break;
                        case 1:
                        	ColorTestScreen.update();
                            break;
                    }
                    break;
                case 3:
                    switch (action) {
                        case 0:
                        	LevelSelect.enter(targetArg);
                            break;
                        case 1:
                        	LevelSelect.update();
                            break;
                    }
                    break;
                case 4:
                    switch (action) {
                        case 0:
                            LevelSelectScreen.enter(targetArg);
                            break;
                        case 1:
                            LevelSelectScreen.update();
                            break;
                        case 2:
                            LevelSelectScreen.exit();
                            break;
                    }
                    break;
                case 5:
                    switch (action) {
                        case 0:
                            PagedMenu.enter(targetArg);
                            break;
                        case 1:
                            PagedMenu.update();
                            break;
                        case 2:
                            PagedMenu.reset();
                            break;
                    }
                    break;
                case 6:
                    switch (action) {
                        case 0:
                            BoardScreen.enter(targetArg);
                            break;
                        case 1:
                            BoardScreen.update();
                            break;
                        case 2:
                            BoardScreen.exit();
                            break;
                    }
                    break;
                case 7:
                    switch (action) {
                        case 0:
                            ControlsMenu.setMode(targetArg);
                            break;
                        case 1:
                            ControlsMenu.update();
                            ControlsMenu.draw();
                            // Step 7, like step 8, ends its update phase by running
                            // FrameTicker.tick itself.
                            FrameTicker.tick();
                            break;
                    }
                    break;
                case 8:
                    switch (action) {
                        case 0:
                            CountdownScreen.reset();
                            break;
                        case 1:
                            {
                        	CountdownScreen.update();
                        	
                        	{
                        		Primitives.setColorPacked(0);
                        		Primitives.fillScreen();
                        		// Texture 252 centred on the 960x540 screen
                        		float scale = MathUtil.min(
                        				960.0F / TextureManager.getWidth(252),
                        				540.0F / TextureManager.getHeight(252));
                        		// scale is the smaller of the two axis ratios, so the whole
                        		// texture fits. A 1920x1200 texture gives min(0.5, 0.45) = 0.45
                        		// and is drawn 864x540 about the screen centre (480, 270).
                        		Renderer.drawSprite(
                        				252,
                        				480.0F, 270.0F,
                        				false,
                        				0.0f,
                                    	1.0f,
                                    	scale, scale);
                        	}
                        	
                            // Ends the frame: pacing, render flush and frame-time sampling.
                            FrameTicker.tick();
                            }
                            break;
                        case 2:
                            // Frees the texture drawn by step 8 when that step is left.
                            TextureManager.unload(252);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Updates the current game loop step.
     * 
     * @return false on the frame a new step is entered, true otherwise
     */
    public static boolean update() {
        // Stays true on ordinary update frames; only the transition branch sets it false.
        boolean flag1 = true;
        
    	if (firstRun)
        {
            firstRun = false;
            // Cleanup runs before currentStep changes, so it always acts on the outgoing step.
            runStep(currentStep, 2);
            currentStep = targetStep;
            // The new step is entered but not updated this frame; its update phase starts on the
            // next call.
            runStep(currentStep, 0);
            flag1 = false;
        } else
        {
            runStep(currentStep, 1);
        }
        // While step -1 is current, audio is stopped and flushed on every call, and true is
        // returned even on the transition frame.
        if (currentStep == -1)
        {
            AudioManager.stopAll();
            AudioManager.updateFrame();
            flag1 = true;
        }
            
        return flag1;
    }
}
