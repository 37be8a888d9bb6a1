/*
 * Runs the title menu screen. init builds the button paths, and update both handles input and
 * draws each frame. Input goes first to the rating prompt, then to an open dialog, then to the
 * buttons. The buttons respond only after the 800-unit intro and before any transition starts. A
 * press opens a dialog, toggles the pop-up menu or calls startTransition. 1000 units after a
 * transition starts, update passes the stored screen and argument to EffectPlayer. The logo and
 * buttons slide in during the intro and out during the transition, driven by time and
 * transitionStart.
 */
package large.dk.progressivemedia.scene2;

import com.flurry.android.FlurryAgent;

import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.game.UnlockManager;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.gameui.Dialog;
import large.dk.progressivemedia.gameui.Interpolator;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.RatingPrompt;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.scene.SpriteModel;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.engine.AudioMixer;
import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;
import large.engine.Text;

public final class PlayScreen {
    /**
     * Each Interpolator turns a progress value from 0 to 1 into a button position. buyButton is
     * built and used only while UnitFlags.dirty is false.
     */
    private static Interpolator buyButton;
    private static Interpolator menuButton;
    private static Interpolator playButton;
    private static float time;
    private static float transitionStart;
    private static float introDuration = 800.0F;
    private static int nextScreen;
    private static int nextScreenArg;
    private static boolean menuOpen;
    /**
     * 6 icons * 40 * 1.35 + 38 = 362, set in init.
     */
    private static float menuMaxHeight;
    /**
     * Moves toward menuMaxHeight while menuOpen is true, and toward 0 otherwise.
     */
    private static float menuHeight;
    private static Dialog dialog;
    /**
     * Parallel arrays: each icon is drawn with the button id at the same index. These ids are the
     * codes update polls with KeyState.isPressed.
     */
    private static int[] menuIcons = {418, 412, 414, 423, 398, 417};
    private static int[] menuButtonIds = {-2147483584, -2147483640, -2147483616, -2147483392, -2147483646, -2147483632};
    private static int[] logoFrames = {121, 122, 123};
    private static int[] panelFrames = {623, 625, 624, 625, 625, 625, 621, 625, 622};

    /**
     * A transitionStart of 0 means no transition, and both update and the drawing code test for
     * it. Any later call in the same update overwrites the target screen.
     */
    private static void startTransition(int screen, int screenArg) {
        nextScreen = screen;
        nextScreenArg = screenArg;
        transitionStart = time;
        menuOpen = false;
    }

    /**
     * buttonId is the code update checks with KeyState.isPressed. Only the play button gets a text
     * label, centred 16 above its position.
     */
    private static void drawButton(int sprite, int buttonId, Interpolator path, float progress) {
        OverlayPainter.drawScaledSprite(sprite, 5, buttonId, path.firstValue(progress), path.secondValue(progress), 1.0F, 2.0F);
        if (path == playButton) {
            String label = StringTable.getString(4456448);
            Text.draw(path.firstValue(progress) - FontTable.measureWidth(label, 0) / 2, path.secondValue(progress) - 16.0F, label, 0);
        }
    }

    public static void init() {
        SpriteTable.loadSprite(5);
        if (!UnitFlags.dirty) {
            buyButton = new Interpolator(848.0F, 432.0F, 752.0F);
        }
        menuButton = new Interpolator(-48.0F, 432.0F, 48.0F);
        playButton = new Interpolator(400.0F, 528.0F, 400.0F);
        time = 0.0F;
        transitionStart = 0.0F;
        menuMaxHeight = menuIcons.length * 40 * 1.35F + 38.0F;
        UnlockManager.init();
        RatingPrompt.start();
        MusicPlayer.playTrack(6);
    }

    public static void hide() {
        SpriteSheet.unloadRange(119, 8);
    }

    public static void update() {
        // While EffectPlayer.update returns true, time and input are frozen, but the drawing below
        // still runs.
        if (!EffectPlayer.update()) {
            time += FrameTimer.tick();
            // The rating prompt takes priority; sprite 5 is reloaded once the prompt stops
            // showing.
            if (RatingPrompt.handleResult()) {
                if (!RatingPrompt.isShowing()) {
                    SpriteTable.loadSprite(5);
                }
            } else if (dialog != null) {
                int selectedIndex = dialog.selectedIndex();
                // A negative index means nothing is chosen yet. Any choice plays a sound, runs its
                // action, closes the dialog and reloads sprite 5. 3997697 buys product 0; 3997698
                // only closes.
                if (selectedIndex >= 0) {
                    EffectTriggers.triggerBurst14();
                    if (selectedIndex == 3997697) {
                        UnlockManager.getProduct(0);
                    }
                    // The five ids from the second dialog map to UnitFlags.setCurrent 0 to 4, in
                    // the order the dialog lists them.
                    if (selectedIndex == 4063242) {
                        UnitFlags.setCurrent(0);
                    }
                    if (selectedIndex == 4063243) {
                        UnitFlags.setCurrent(1);
                    }
                    if (selectedIndex == 4063244) {
                        UnitFlags.setCurrent(2);
                    }
                    if (selectedIndex == 4063246) {
                        UnitFlags.setCurrent(3);
                    }
                    if (selectedIndex == 4063245) {
                        UnitFlags.setCurrent(4);
                    }
                    Dialog.playClick();
                    dialog = null;
                    SpriteTable.loadSprite(5);
                }
            } else {
                // Buttons work only after the intro and only while no transition is under way.
                if (time > introDuration && transitionStart == 0.0F) {
                    if (!UnitFlags.dirty && UnitFlags.isVisited(199)) {
                        startTransition(4, 0);
                    }
                    if (KeyState.isPressed(-2147483520)) {
                        // The purchase text has its {CURRENCY} and {AMOUNT} placeholders filled
                        // from UnlockManager before it is shown.
                        dialog = new Dialog(OverlayPainter.replaceFirst(OverlayPainter.replaceFirst(StringTable.getString(3997696), "{CURRENCY}", UnlockManager.getUnlockedId()), "{AMOUNT}", UnlockManager.getUnlockedData(0)), new int[]{3997697, 3997698});
                    }
                    if (KeyState.isPressed(-2147483392)) {
                        dialog = new Dialog(null, new int[]{4063242, 4063243, 4063244, 4063246, 4063245});
                    }
                    if (KeyState.isPressed(1)) {
                        EffectTriggers.triggerBurst18();
                        FlurryAgent.logEvent("Pressed Play");
                        // When the ready flag is set, play goes to screen 7 once and clears the
                        // flag. Otherwise it goes to screen 4 with an argument from Stats.toTens.
                        if (UnitFlags.ready) {
                            startTransition(7, 0);
                            UnitFlags.ready = false;
                        } else {
                            startTransition(4, Stats.toTens(UnitFlags.selectedIndex));
                        }
                    }
                    if (KeyState.isPressed(-2147483647)) {
                        menuOpen = !menuOpen;
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483632)) {
                        startTransition(5, 0);
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483646)) {
                        FlurryAgent.logEvent("Pressed Info");
                        startTransition(5, 1);
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483584)) {
                        startTransition(5, 2);
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483136)) {
                        startTransition(5, 3);
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483616)) {
                        startTransition(7, 1);
                        EffectTriggers.triggerBurst14();
                    }
                    if (KeyState.isPressed(-2147483640)) {
                        // Volume below 0.1 of 256 counts as muted. Pressing unmutes and restarts
                        // track 6; otherwise it mutes and stops the music.
                        if (AudioManager.getMasterVolume() / 256.0F < 0.1F) {
                            AudioMixer.setVolume(1.0F);
                            MusicPlayer.playTrack(6);
                            EffectTriggers.triggerBurst14();
                        } else {
                            AudioMixer.setVolume(0.0F);
                            MusicPlayer.stopTrack(false);
                        }
                    }
                }
                if (menuOpen) {
                    // The menu opens at 1 unit per tick and closes 1.5 times faster, clamped to
                    // the range 0 to menuMaxHeight.
                    menuHeight = MathUtil.min(menuHeight + FrameTimer.tick(), menuMaxHeight);
                } else {
                    menuHeight = MathUtil.max(menuHeight - 1.5F * FrameTimer.tick(), 0.0F);
                }
                if (transitionStart != 0.0F && time - transitionStart > 1000.0F) {
                    EffectPlayer.start(nextScreen, nextScreenArg);
                }
            }
        }
        float easeInterpolate;
        if (transitionStart != 0.0F) {
            // Transition progress eases from 0 to 1 over 1000 units after transitionStart.
            easeInterpolate = ScriptRunner.easeInterpolate(1, 0.0F, 1.0F, (time - transitionStart) / 1000.0F, 1.0F);
        } else {
            easeInterpolate = 0.0F;
        }
        // The background scrolls 0.3 per time unit and wraps at 768. A transition adds up to 1.5 *
        // 768 of extra shift.
        OverlayPainter.drawTiledBackground(-((int) (time * 0.3F) % 768 + 1.5F * easeInterpolate * 768.0F), 0.0F);
        Sprite.draw(119, 400.0F, 72.0F, 0.9F);
        // The logo wanders on two sine waves and slides in from -800 during the intro. The next
        // line pushes it up to 800 further right during a transition.
        float logoBaseX = 320.0F + 640.0F * SpriteModel.positionScale * MathUtil.sin(time / 2539.0F)
                + ScriptRunner.easeInterpolate(2, -800.0F, 0.0F, time, introDuration);
        float logoX = ScriptRunner.easeInterpolate(1, 0.0F, 800.0F, easeInterpolate, 1.0F) + logoBaseX;
        float logoY = 480.0F * SpriteModel.positionScale * MathUtil.sin(time / 1977.0F) + 240.0F;
        // Cycles the three logo frames, 60 time units each.
        Sprite.draw(logoFrames[(int) (time / 60.0F) % logoFrames.length], logoX, logoY, false, 0.0F, 1.0F, 0.8F);
        Sprite.draw(120, logoX, logoY, false, 0.0F, 1.0F, 0.8F);
        float buttonProgress = 1.0F;
        // Buttons ease in from 0 to 1 over the first 400 units. During a transition they ease back
        // to 0 over 400 units.
        if (time < introDuration) {
            buttonProgress = ScriptRunner.easeInterpolate(2, 0.0F, 1.0F, time, introDuration / 2.0F);
        }
        if (easeInterpolate != 0.0F) {
            buttonProgress = ScriptRunner.easeInterpolate(1, 1.0F, 0.0F, time - transitionStart, introDuration / 2.0F);
        }
        if (!UnitFlags.dirty) {
            drawButton(422, -2147483520, buyButton, buttonProgress);
        }
        drawButton(396, 1, playButton, buttonProgress);
        float menuX = menuButton.firstValue(buttonProgress);
        float menuY = menuButton.secondValue(buttonProgress);
        float height = menuHeight;
        // The menu panel only appears once it has unfolded far enough
        if (height >= 32.0F) {
            OverlayPainter.drawNineSlice(panelFrames, 0.7F, menuX - 28.800001F, menuY - height, 57.600002F, height);
            // Icons start 28 below the panel top, 52 apart. The loop stops at the first icon
            // reaching menuY, so a partly open panel shows only the icons that fit. At the full
            // 362, the last icon sits at menuY - 74, so all six fit.
            float iconY = menuY - height + 28.0F;
            for (int index = 0; index < menuIcons.length; index++) {
                int icon = menuIcons[index];
                // The sound icon switches to 413 while muted, and 414 switches to 415 while
                // skipRender is set.
                if (icon == 412 && AudioManager.getMasterVolume() / 256.0F < 0.1F) {
                    icon = 413;
                }
                if (icon == 414 && UnitFlags.skipRender) {
                    icon = 415;
                }
                // Icons get a last argument of 0 while the panel is still opening and 1.3 once it
                // is fully open.
                if (height < menuMaxHeight) {
                    OverlayPainter.drawScaledSprite(icon, 5, menuButtonIds[index], menuX, iconY, 1.0F, 0.0F);
                } else {
                    OverlayPainter.drawScaledSprite(icon, 5, menuButtonIds[index], menuX, iconY, 1.0F, 1.3F);
                }
                iconY += 52.0F;
                if (iconY >= menuY) {
                    break;
                }
            }
        }
        drawButton(399, -2147483647, menuButton, buttonProgress);
        if (dialog != null) {
            dialog.draw();
        }
        RatingPrompt.draw();
        // Frame limiting runs last, after every draw for this tick.
        FrameLimiter.limitFrameRate();
    }
}
