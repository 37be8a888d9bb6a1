/*
 * Drives the game as a state machine over screens numbered 0–8. start loads archives, textures,
 * fonts, saved state and the game subsystems, then requests state 8. setState only records the
 * next state and its parameter. Each update call then either leaves the current state and enters
 * the pending one, or runs one frame of the current state. applyState maps a state number and a
 * command to that screen's enter, frame or leave call.
 */
package zallavel.dk.progressivemedia.rflib.core;

import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.HudTimers;
import zallavel.dk.progressivemedia.game.MessageQueue;
import zallavel.dk.progressivemedia.game.PurchaseStore;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.level.BonusScreen;
import zallavel.dk.progressivemedia.level.ControlsScreen;
import zallavel.dk.progressivemedia.level.DebugScreen;
import zallavel.dk.progressivemedia.level.GameFlow;
import zallavel.dk.progressivemedia.level.LevelScreen;
import zallavel.dk.progressivemedia.level.LevelSelectScreen;
import zallavel.dk.progressivemedia.level.PlayScreen;
import zallavel.dk.progressivemedia.level.StageScreen;
import zallavel.dk.progressivemedia.level.TimerScreen;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.RatePrompt;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.util.AngleTable;
import zallavel.dk.progressivemedia.rflib.util.LanguageDetector;
import zallavel.dk.progressivemedia.rflib.util.RandomGenerator;
import zallavel.render.MathUtil;
import zallavel.render.GraphicsCalls;
import zallavel.render.SpriteDraw;

import zallavel.dk.progressivemedia.game.SaveState;

public final class SceneController {

    /**
     * Starting state; because it is negative, applyState does nothing when it is left.
     */
    public static final int IDLE = -2;
    /**
     * When update finds this as the current state, it stops all sounds and reports the frame done.
     */
    public static final int INVALID = -1;

    /**
     * Read as the next state only when stateChanged is set.
     */
    public static int pendingState;
    private static int pendingParam;
    /**
     * Starts true so the first update moves from IDLE to whatever state is pending.
     */
    private static boolean stateChanged = true;
    public static int currentState = IDLE;

    public static void start() {
        // Cleared before initArchive; StringTable also toggles this flag around its own file
        // opens.
        BfcFile.initialized = false;
        BfcFile.initArchive();
        TextureBank.loadEntries();
        Font.initTables();
        // Seeds the generator from elapsed uptime.
        RandomGenerator.seed = (int)FrameTimer.getElapsed();
        SoundManager.setEnabled(true);
        // Without a loadable save, the entity flags start from their reset values.
        if (!SaveState.loadState()) {
            EntityFlags.reset();
        }
        Font.loadFont(2, (short)633, (short)-26430, (byte)7, (short)-10722, -1, -2);
        Font.loadFont(3, (short)634, (short)-24027, (byte)7, (short)-4871, -1, -2);
        Font.loadFont(4, (short)635, (short)29305, (byte)3, (short)15525, -1, -2);
        Font.loadFont(0, (short)631, (short)8479, (byte)10, (short)28611, -2, -1);
        Font.loadFont(1, (short)632, (short)27855, (byte)5, (short)8723, 1, -2);
        HudTimers.start();
        EffectPlayer.loadEffects();
        MusicPlayer.init();
        AngleTable.init();
        SoundPlayer.resetSounds();
        // Uses EntityFlags.getCurrent() after the save load or reset, which is why this comes
        // after it; setLanguage ignores unknown codes.
        LanguageDetector.setLanguage(EntityFlags.getCurrent());
        UnitStats.load();
        MessageQueue.init();
        PurchaseStore.init();
        RatePrompt.advanceMilestone();
        ParticleEmitter.initEmitters();
        // Queues the timer screen with parameter 0; it is entered on the next update.
        setState(8, 0);
    }

    /**
     * A later call before update overwrites an earlier one, so only the last requested state and
     * parameter are used.
     */
    public static void setState(int next, int param) {
        pendingState = next;
        pendingParam = param;
        stateChanged = true;
    }

    // cmd: 0 enters the state, 1 runs one frame of it, 2 leaves it
    private static void applyState(int index, int cmd) {
        // IDLE and INVALID are negative, so leaving or entering them runs nothing.
        if (index >= 0) {
            switch (index) {
                case 0:
                    switch (cmd) {
                        case 0:
                            // pendingParam still holds the value given with this state, because
                            // update enters right after switching.
                            GameFlow.enter(pendingParam);
                            break;
                        case 1:
                            GameFlow.update();
                            break;
                        case 2:
                            GameFlow.unload();
                            break;
                    }
                    break;
                case 1:
                    switch (cmd) {
                        case 0:
                            PlayScreen.init();
                            break;
                        case 1:
                            PlayScreen.update();
                            break;
                        case 2:
                            PlayScreen.unload();
                            break;
                    }
                    break;
                // States 2, 3 and 7 have no leave command, so leaving them runs nothing.
                case 2:
                    switch (cmd) {
                        case 0:
                            DebugScreen.enter();
                            break;
                        case 1:
                            DebugScreen.updateAndDraw();
                            break;
                    }
                    break;
                case 3:
                    switch (cmd) {
                        case 0:
                            StageScreen.enter(pendingParam);
                            break;
                        case 1:
                            StageScreen.updateAndDraw();
                            break;
                    }
                    break;
                case 4:
                    switch (cmd) {
                        case 0:
                            LevelScreen.start(pendingParam);
                            break;
                        case 1:
                            LevelScreen.update();
                            break;
                        case 2:
                            LevelScreen.stop();
                            break;
                    }
                    break;
                case 5:
                    switch (cmd) {
                        case 0:
                            LevelSelectScreen.enter(pendingParam);
                            break;
                        case 1:
                            LevelSelectScreen.updateAndDraw();
                            break;
                        case 2:
                            LevelSelectScreen.exit();
                            break;
                    }
                    break;
                case 6:
                    switch (cmd) {
                        case 0:
                            BonusScreen.enter(pendingParam);
                            break;
                        case 1:
                            BonusScreen.update();
                            break;
                        case 2:
                            BonusScreen.dispose();
                            break;
                    }
                    break;
                case 7:
                    switch (cmd) {
                        case 0:
                            ControlsScreen.setMode(pendingParam);
                            break;
                        case 1:
                            ControlsScreen.update();
                            ControlsScreen.draw();
                            // The controls screen and the timer screen end their own frame with
                            // FrameLimiter.tick here.
                            FrameLimiter.tick();
                            break;
                    }
                    break;
                case 8:
                    switch (cmd) {
                        case 0:
                            TimerScreen.reset();
                            break;
                        case 1:
                            TimerScreen.update();
                            // Clears the screen with color 0 before drawing sprite 252.
                            GraphicsCalls.setColorHex(0);
                            GraphicsCalls.fillScreen();
                            float frameScale;
                            // Centres sprite 252 on an 854 by 480 screen at the largest uniform
                            // scale that fits both sides; a 427 by 240 texture gives min(2, 2) =
                            // 2.
                            SpriteDraw.drawSpriteFull(252, 427f, 240f, false, 0f, 1f, frameScale = MathUtil.min(854f /
                                    TextureBank.getWidth(252), 480f / TextureBank.getHeight(252)),
                                    frameScale);
                            FrameLimiter.tick();
                            break;
                        case 2:
                            // Releases the sprite that this state's frames drew.
                            TextureBank.unloadTexture(252);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns false on a transition call, since no state frame ran. It returns true after a normal
     * frame or when the state is INVALID.
     */
    public static boolean update() {
        boolean done = false;

        if (stateChanged) {
            stateChanged = false;
            // Leaving runs before currentState changes, so the old screen gets its leave command
            // and the new one its enter command.
            applyState(currentState, 2);
            currentState = pendingState;
            applyState(currentState, 0);
        } else {
            applyState(currentState, 1);
            done = true;
        }
        // This check runs after either path, so switching to INVALID stops sound on the same call.
        if (currentState == INVALID) {
            SoundManager.stopAll();
            SoundManager.beginFrame();
            done = true;
        }
        return done;
    }
}
