/*
 * Drives the game's screens as a state machine keyed by scene number. setScene only records the
 * next scene and sub-scene. The following update call leaves the current scene, switches and
 * enters the new one, and every later update runs one frame of it until the next setScene. init
 * loads assets, fonts, saved state and subsystems once, then requests scene 8. The sub-scene
 * recorded by setScene is passed to most scenes when they are entered.
 */
package normal.dk.progressivemedia.rflib.timing;

import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.HudOverlay;
import normal.dk.progressivemedia.game.MessageQueue;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.game.UnlockManager;
import normal.dk.progressivemedia.game.screen.AutoAdvance;
import normal.dk.progressivemedia.game.screen.ColorTest;
import normal.dk.progressivemedia.game.screen.ControlsMenu;
import normal.dk.progressivemedia.game.screen.LevelSelect;
import normal.dk.progressivemedia.game.screen.ListMenu;
import normal.dk.progressivemedia.game.screen.PlayScreen;
import normal.dk.progressivemedia.game.screen.ReelScreen;
import normal.dk.progressivemedia.game.screen.SceneController;
import normal.dk.progressivemedia.game.screen.TileBonus;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.RatePrompt;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.LanguageSelector;
import normal.dk.progressivemedia.rflib.util.LcgRandom;
import normal.dk.progressivemedia.rflib.util.TrigTable;
import normal.util.MathUtil;
import normal.util.Screen;
import normal.util.Sprite;

public final class SceneManager {

    /**
     * True at start so that the very first update performs a transition.
     */
    private static boolean needsInit = true;
    private static int nextSubScene;
    public static int nextScene;
    /**
     * -2 means no scene yet: dispatchScene ignores negative numbers, so the first transition has
     * no leave step. -1 is handled separately in update.
     */
    public static int currentScene = -2;

    public static void init() {
        AssetArchive.loaded = false;
        AssetArchive.initialize();

        SpriteStore.loadData();
        FontData.initAll();
        // The random seed is FrameTimeAverager's pause-adjusted elapsed time, truncated to int.
        LcgRandom.seed = (int)FrameTimeAverager.getElapsed();
        AudioManager.setEnabled(true);
        // Without saved state the flag table is reset; setLanguage below reads the selection from
        // this table, so it must run after this step.
        if (!GameStateSaver.loadState()) {
            FlagTable.reset();
        }

        // Font slots 0 to 4 are loaded with fixed parameters after FontData.initAll.
        FontData.loadFont(2, (short)633, (short)-26430, (byte)7, (short)-10722, -1, -2);
        FontData.loadFont(3, (short)634, (short)-24027, (byte)5, (short)-4871, -1, -2);
        FontData.loadFont(4, (short)635, (short)29305, (byte)3, (short)15525, -1, -2);
        FontData.loadFont(0, (short)631, (short)8479, (byte)10, (short)28611, -2, -1);
        FontData.loadFont(1, (short)632, (short)27855, (byte)3, (short)8723, 1, -2);
        HudOverlay.startIntro();

        Timeline.load();
        MusicPlayer.init();
        TrigTable.init();
        SoundEffects.stopAll();
        LanguageSelector.setLanguage(FlagTable.getSelected());
        Stats.load();
        MessageQueue.initQueue();
        UnlockManager.init();
        RatePrompt.advanceLevel();
        ParticleEmitter.loadPresets();

        // Only queues scene 8; it is entered on the next update call, not here.
        SceneManager.setScene(8, 0);
    }

    public static void setScene(int scene, int subScene) {
        nextScene = scene;
        nextSubScene = subScene;
        // Repeated calls before the next update keep only the last request.
        needsInit = true;
    }

    // subScene: 0 enters the scene, 1 runs one frame, 2 leaves it
    private static void dispatchScene(int currentScene, int subScene) {
        // Covers the initial -2 and the -1 scene, neither of which has handlers.
        if (currentScene < 0) {
            return;
        }

        // Scenes 2, 3 and 7 have no leave step, so leaving them does nothing; unlisted scene
        // numbers are ignored.
        switch (currentScene) {
            case 0: {
                switch (subScene) {
                    case 0:
                        SceneController.start(nextSubScene);
                        break;
                    case 1:
                        SceneController.update();
                        break;
                    case 2:
                        SceneController.finish();
                    break;
                }
                break;
            }

            case 1: {
                switch (subScene) {
                    case 0:
                        PlayScreen.init();
                        break;
                    case 1:
                        PlayScreen.update();
                        break;
                    case 2:
                        PlayScreen.dispose();
                    break;
                }
                break;
            }
            case 8: {
                switch (subScene) {
                    case 0:
                        AutoAdvance.reset();
                        break;
                    case 1:
                        AutoAdvance.update();
                        Screen.setColor(0);
                        Screen.fillScreen();
                        // Fits sprite 252 inside a 480x320 view without distortion: a 960x480
                        // sprite gives min(0.5, 0.667) = 0.5, drawn centered at (240, 160).
                        float scale = MathUtil.min(480.0f / SpriteStore.getWidth(252), 320.0f / SpriteStore.getHeight(252));
                        Sprite.drawSpriteFull(252, 240.0f, 160.0f, false, 0.0f, 1.0f, scale, scale);
                        // Scenes 8 and 7 call runFrame directly from their frame step.
                        FrameUpdater.runFrame();
                        break;
                    case 2:
                        SpriteStore.releaseTexture(252);
                    break;
                }
                break;
            }
            case 5: {
                switch (subScene) {
                    case 0:
                        ListMenu.setMode(nextSubScene);
                        break;
                    case 1:
                        ListMenu.update();
                        break;
                    case 2:
                        ListMenu.reset();
                    break;
                }
                break;
            }
            case 2: {
                switch (subScene) {
                    case 0:
                        ColorTest.start();
                        break;
                    case 1:
                        ColorTest.update();
                    break;
                }
                break;
            }
            case 4: {
                switch (subScene) {
                    case 0:
                        ReelScreen.start(nextSubScene);
                        break;
                    case 1:
                        ReelScreen.update();
                        break;
                    case 2:
                        ReelScreen.finish();
                        break;
                }
                break;
            }
            case 6: {
                switch (subScene) {
                    case 0:
                        TileBonus.start(nextSubScene);
                        break;
                    case 1:
                        TileBonus.update();
                        break;
                    case 2:
                        TileBonus.finish();
                    break;
                }
                break;
            }
            case 7: {
                switch (subScene) {
                    case 0:
                        ControlsMenu.setControlMode(nextSubScene);
                        break;
                    case 1:
                        ControlsMenu.update();
                        ControlsMenu.draw();
                        FrameUpdater.runFrame();
                    break;
                }
                break;
            }
            case 3: {
                switch (subScene) {
                    case 0:
                        LevelSelect.start(nextSubScene);
                        break;
                    case 1:
                        LevelSelect.update();
                    break;
                }
            }
        }
    }

    public static boolean update() {
        boolean result;
        if (needsInit) {
            needsInit = false;
            // Leave runs with the old scene number and enter with the new one, both within this
            // single call.
            dispatchScene(currentScene, 2);
            currentScene = nextScene;
            dispatchScene(currentScene, 0);
            // false marks a transition call, in which no scene's frame step ran.
            result = false;
        } else {
            dispatchScene(currentScene, 1);
            result = true;
        }

        // Checked after dispatch, so scene -1 also stops all audio on the call that switches to
        // it.
        if (currentScene == -1) {
            AudioManager.stopAll();
            AudioManager.update();
            result = true;
        }

        return result;
    }


}
