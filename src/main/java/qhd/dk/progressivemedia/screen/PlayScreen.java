/*
 * Runs a menu screen whose update reads input and draws each frame, with elapsedTime driving the
 * slide-in, a swaying animated sprite and the exit. A rating prompt, then an open popup, takes
 * input before the buttons. A button press stores an action through startAction, and for the
 * following second the background speeds off and the buttons run back along their Interpolator
 * paths. After that second the action is passed to EffectPlayer. enter builds the paths that
 * update reads, so it has to run first.
 */
package qhd.dk.progressivemedia.screen;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.camera.SpriteGroup;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.game.Renderer;
import qhd.game.Text;

public final class PlayScreen {
    /**
     * Length of the slide-in in milliseconds: input is ignored until it passes, and the buttons'
     * path parameter rises over its first half.
     */
    private static final float ENTER_DELAY = 800f;

    private static float elapsedTime;
    private static qhd.dk.progressivemedia.script.Interpolator leftPath;
    private static qhd.dk.progressivemedia.script.Interpolator rightPath;
    private static qhd.dk.progressivemedia.script.Interpolator centerPath;
    /**
     * elapsedTime at the last press, or 0 while no action is pending; input needs elapsedTime
     * above ENTER_DELAY, so a press never stores 0.
     */
    private static float pressTime;
    private static int pendingAction;
    private static int pendingParam;
    /**
     * Whether the side rail is opening; scrollOffset follows it between 0 and scrollLimit in
     * update.
     */
    private static boolean scrolling;
    private static float scrollOffset;
    private static float scrollLimit;
    private static qhd.dk.progressivemedia.script.OptionMenu popup;

    /**
     * Parallel to buttonKeys: the rail draws buttonIds[i] top to bottom with buttonKeys[i], the
     * same keys that update checks with KeyState.isPressed.
     */
    private static int[] buttonIds = {
        418, 412, 414, 423, 398, 417
    };

    private static int[] buttonKeys = {
        -2147483584, -2147483640, -2147483616,
        -2147483392, -2147483646, -2147483632
    };

    /**
     * Cycled one frame per 60 of elapsedTime for the animated sprite.
     */
    private static int[] frameIds = {
        121, 122, 123
    };

    /**
     * Nine pieces passed to drawNineSlice for the rail's backing.
     */
    private static int[] trailIds = {
        623, 625, 624, 625, 625, 625, 621, 625, 622
    };

    /**
     * While EffectPlayer.update() returns true, time stops and input is ignored, but the frame
     * below is still drawn.
     */
    public static void update() {
        if (!EffectPlayer.update()) {
            // elapsedTime only advances while EffectPlayer is idle, so every timer that reads it
            // pauses with it.
            elapsedTime += qhd.game.FrameTimeClamp.get();
            // The rating prompt takes the frame first; once it has answered and is no longer
            // active, sprite set 5 is loaded again.
            if (qhd.dk.progressivemedia.script.RatingPrompt.handleResponse()) {
                if (!qhd.dk.progressivemedia.script.RatingPrompt.isActive()) {
                    qhd.dk.progressivemedia.game.SpriteTable.loadSprite(5);
                }
            } else if (popup != null) {
                int choice = popup.getSelectedItem();
                // A negative choice means nothing has been picked yet; any pick closes the popup,
                // including 3997698, which does nothing else.
                if (choice >= 0) {
                    qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    if (choice == 3997697) {
                        qhd.dk.progressivemedia.game.StoreManager.getProduct(0);
                    }
                    if (choice == 4063242) {
                        // The five ids select 0 to 4 in the order the second popup lists them, so
                        // 4063246, fourth in the list, selects 3.
                        qhd.dk.progressivemedia.game.ObjectFlags.setSelected(0);
                    }
                    if (choice == 4063243) {
                        qhd.dk.progressivemedia.game.ObjectFlags.setSelected(1);
                    }
                    if (choice == 4063244) {
                        qhd.dk.progressivemedia.game.ObjectFlags.setSelected(2);
                    }
                    if (choice == 4063246) {
                        qhd.dk.progressivemedia.game.ObjectFlags.setSelected(3);
                    }
                    if (choice == 4063245) {
                        qhd.dk.progressivemedia.game.ObjectFlags.setSelected(4);
                    }
                    qhd.dk.progressivemedia.script.OptionMenu.hide();
                    popup = null;
                    qhd.dk.progressivemedia.game.SpriteTable.loadSprite(5);
                }
            } else {
                // Buttons respond only after the slide-in and while no action is pending. Several
                // presses in one frame each call startAction, so the last one checked wins.
                if (elapsedTime > ENTER_DELAY && pressTime == 0f) {
                    // Starts action 4 with no press when not paused and flag 199 is marked;
                    // pressTime then blocks this branch on later frames.
                    if (!qhd.dk.progressivemedia.game.ObjectFlags.paused
                            && qhd.dk.progressivemedia.game.ObjectFlags.isMarked(199)) {
                        startAction(4, 0);
                    }
                    if (KeyState.isPressed(-2147483520)) {
                        String title = qhd.dk.progressivemedia.game.GameMath.replaceFirst(
                            qhd.dk.progressivemedia.game.GameMath.replaceFirst(
                                qhd.dk.progressivemedia.rflib.util.StringTable.getString(3997696),
                                "{CURRENCY}",
                                qhd.dk.progressivemedia.game.StoreManager.getPrice()),
                            "{AMOUNT}",
                            qhd.dk.progressivemedia.game.StoreManager.getDescription(0));
                        // A two-choice popup whose title is string 3997696 with its price and
                        // amount placeholders filled in from StoreManager.
                        popup = new qhd.dk.progressivemedia.script.OptionMenu(
                            title,
                            new int[]{3997697, 3997698});
                    }
                    if (KeyState.isPressed(-2147483392)) {
                        popup = new qhd.dk.progressivemedia.script.OptionMenu(
                            null,
                            new int[]{4063242, 4063243, 4063244, 4063246, 4063245});
                    }
                    if (KeyState.isPressed(1)) {
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotEighteen();
                        FlurryAgent.logEvent("Pressed Play");
                        // The first play after ready is set runs action 7 and clears ready; later
                        // plays run action 4 with StatTable.getTens of ObjectFlags.count.
                        if (qhd.dk.progressivemedia.game.ObjectFlags.ready) {
                            startAction(7, 0);
                            qhd.dk.progressivemedia.game.ObjectFlags.ready = false;
                        } else {
                            startAction(4, qhd.dk.progressivemedia.game.StatTable.getTens(
                                qhd.dk.progressivemedia.game.ObjectFlags.count));
                        }
                    }
                    if (KeyState.isPressed(-2147483647)) {
                        scrolling = !scrolling;
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483632)) {
                        startAction(5, 0);
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483646)) {
                        FlurryAgent.logEvent("Pressed Info");
                        startAction(5, 1);
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483584)) {
                        startAction(5, 2);
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483136)) {
                        startAction(5, 3);
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483616)) {
                        startAction(7, 1);
                        qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                    }
                    if (KeyState.isPressed(-2147483640)) {
                        // A master volume below 0.1 of 256, that is under 25.6, counts as muted:
                        // the press then unmutes and restarts music 6, and otherwise it mutes and
                        // stops the music.
                        if (qhd.dk.progressivemedia.rflib.audio.AudioManager.getMasterVolume() / 256f < 0.1f) {
                            qhd.game.AudioVolume.setVolume(1f);
                            qhd.dk.progressivemedia.script.MusicPlayer.play(6);
                            qhd.dk.progressivemedia.game.SoundEffects.playSlotFourteen();
                        } else {
                            qhd.game.AudioVolume.setVolume(0f);
                            qhd.dk.progressivemedia.script.MusicPlayer.stop(false);
                        }
                    }
                }
                if (scrolling) {
                    // The rail opens at one unit per millisecond and closes at one and a half, so
                    // opening fully to 362 takes about 362 and closing takes about 241.
                    scrollOffset = qhd.game.MathUtil.min(
                        scrollOffset + qhd.game.FrameTimeClamp.get(), scrollLimit);
                } else {
                    scrollOffset = qhd.game.MathUtil.max(
                        scrollOffset - 1.5f * qhd.game.FrameTimeClamp.get(), 0f);
                }
                // One second after a press, the stored action is handed to EffectPlayer.
                if (pressTime != 0f && elapsedTime - pressTime > 1000f) {
                    EffectPlayer.start(pendingAction, pendingParam);
                }
            }
        }
        float fadeProgress = 0f;
        if (pressTime != 0f) {
            // fadeProgress eases from 0 to 1 over the second after a press and stays 0 while no
            // press is pending.
            fadeProgress = qhd.dk.progressivemedia.tween.Easing.interpolate(
                1,
                0f, 1f, (elapsedTime - pressTime) / 1000f, 1f);
        }
        // The background drifts left at 0.3 per millisecond, wrapping every 768, and on exit is
        // pushed up to 1.5 widths further.
        GameMath.drawTiledBackground(
            -((int) (elapsedTime * 0.3f) % 768
                + 1.5f * fadeProgress * 768), 0f);
        Renderer.drawSprite(119, 480f, 81f, 0.9f);
        // The sprite sways on two cosines with periods of 2539 and 1977, scaled by
        // SpriteGroup.scale. It slides in from 960 to the left over ENTER_DELAY and moves 960 to
        // the right as fadeProgress rises.
        float effectX = 384f
            + 640f * SpriteGroup.scale
                * qhd.game.MathUtil.cosTurns(elapsedTime / 2539f)
            + qhd.dk.progressivemedia.tween.Easing.interpolate(
                2,
                -960f, 0f, elapsedTime, ENTER_DELAY)
            + qhd.dk.progressivemedia.tween.Easing.interpolate(
                1,
                0f, 960f, fadeProgress, 1f);
        float effectY = 270f
            + 480f * SpriteGroup.scale
                * qhd.game.MathUtil.cosTurns(elapsedTime / 1977f);
        int effectFrame = frameIds[
            (int) (elapsedTime / 60f) % frameIds.length];
        Renderer.drawSprite(effectFrame, effectX, effectY,
            false, 0f, 1f, 0.8f);
        Renderer.drawSprite(120, effectX, effectY,
            false, 0f, 1f, 0.8f);

        // fade is the path parameter. It rises from 0 to 1 over the first 400, and once a press
        // has started the exit it falls back to 0 over 400, pulling the buttons back along their
        // paths.
        float fade = 1f;
        if (elapsedTime < ENTER_DELAY) {
            fade = qhd.dk.progressivemedia.tween.Easing.interpolate(
                2,
                0f, 1f, elapsedTime, ENTER_DELAY / 2f);
        }
        if (fadeProgress != 0f) {
            fade = qhd.dk.progressivemedia.tween.Easing.interpolate(
                1,
                1f, 0f, elapsedTime - pressTime, ENTER_DELAY / 2f);
        }
        // rightPath is only built when enter runs unpaused, so its item is drawn under the same
        // check.
        if (!qhd.dk.progressivemedia.game.ObjectFlags.paused) {
            drawItem(422, -2147483520, rightPath, fade);
        }
        drawItem(396, 1, centerPath, fade);
        float railX = leftPath.interpolateA(fade);
        float railY = leftPath.interpolateB(fade);
        // The side menu is only drawn once it has slid out far enough
        if (scrollOffset >= 32f) {
            // The backing is 57.6 wide, centred on railX, and reaches scrollOffset up from railY.
            GameMath.drawNineSlice(trailIds, 0.7f,
                railX - 28.800001f,
                railY - scrollOffset,
                57.600002f, scrollOffset);
            // Buttons start 28 below the rail top and step down by 52, and the loop stops once the
            // next slot would reach railY. With scrollOffset 100, buttons are drawn at railY - 72
            // and railY - 20, and the third is cut off.
            float buttonY = railY - scrollOffset + 28f;
            for (int i = 0; i < buttonIds.length; i++) {
                int spriteId = buttonIds[i];
                // Alternate sprites are swapped in: 413 while muted, by the same test as update,
                // and 415 while ObjectFlags.dirty is set.
                if (spriteId == 412
                        && qhd.dk.progressivemedia.rflib.audio.AudioManager
                            .getMasterVolume() / 256f < 0.1f) {
                    spriteId = 413;
                }
                if (spriteId == 414
                        && qhd.dk.progressivemedia.game.ObjectFlags.dirty) {
                    spriteId = 415;
                }
                if (scrollOffset < scrollLimit) {
                    GameMath.drawScaledSprite(spriteId, 5,
                        buttonKeys[i], railX, buttonY, 1f, 0f);
                } else {
                    GameMath.drawScaledSprite(spriteId, 5,
                        buttonKeys[i], railX, buttonY, 1f, 1.3f);
                }
                buttonY += 52f;
                if (buttonY >= railY) {
                    break;
                }
            }
        }
        // Drawn after the rail so this item lies over it; the popup comes after everything else.
        drawItem(399, -2147483647, leftPath, fade);
        if (popup != null) {
            popup.draw();
        }
        qhd.dk.progressivemedia.script.RatingPrompt.update();
        FrameTicker.tick();
    }

    /**
     * Records the action for EffectPlayer and starts the one-second exit timer. It also closes the
     * rail so it retracts during the exit.
     */
    private static void startAction(int action, int param) {
        pendingAction = action;
        pendingParam = param;
        pressTime = elapsedTime;
        scrolling = false;
    }

    /**
     * Draws a menu item at its path's point for parameter t. The centre item also gets string
     * 4456448, centred on it horizontally and 16 above its point.
     */
    private static void drawItem(int spriteId, int key,
                                 qhd.dk.progressivemedia.script.Interpolator path,
                                 float t) {
        GameMath.drawScaledSprite(spriteId, 5, key,
            path.interpolateA(t),
            path.interpolateB(t),
            1f, 2f);
        if (path == centerPath) {
            String label = qhd.dk.progressivemedia.rflib.util.StringTable
                .getString(4456448);
            Text.drawText(
                path.interpolateA(t)
                    - Font.measureWidth(label, 0) / 2,
                path.interpolateB(t) - 16f,
                label,
                0);
        }
    }

    /**
     * Resets the clocks and builds the paths; scrolling, scrollOffset and popup keep whatever
     * values they held before.
     */
    public static void enter() {
        qhd.dk.progressivemedia.game.SpriteTable.loadSprite(5);
        if (!qhd.dk.progressivemedia.game.ObjectFlags.paused) {
            rightPath = new qhd.dk.progressivemedia.script.Interpolator(
                1014f, 486f, 906f);
        }
        leftPath = new qhd.dk.progressivemedia.script.Interpolator(
            -54f, 486f, 54f);
        centerPath = new qhd.dk.progressivemedia.script.Interpolator(
            480f, 594f, 480f);
        elapsedTime = 0f;
        pressTime = 0f;
        // Six buttons at 40, scaled by 1.35, plus 38 gives a limit of 362.
        scrollLimit = buttonIds.length * 40 * 1.35f + 38f;
        qhd.dk.progressivemedia.game.StoreManager.init();
        qhd.dk.progressivemedia.script.RatingPrompt.checkMilestone();
        qhd.dk.progressivemedia.script.MusicPlayer.play(6);
    }

    public static void exit() {
        qhd.dk.progressivemedia.rflib.texture.TextureManager.unloadRange(119, 8);
    }
}
