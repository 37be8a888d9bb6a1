/*
 * Shows a panel over the level that slides in, waits for one of three buttons, and either moves on
 * or slides away. start resets the shared static fields and picks a title. update advances state 0
 * (sliding in), 1 (shown) and 2 (sliding out) and turns button presses into EffectPlayer
 * transitions. draw renders the panel from the same fields, and both update and draw do nothing
 * while hidden is true, which stop restores. Mode 1 is the completed-level case, with analytics
 * events, a forward button and a stamp animation; in mode 0 the third button slides the panel away
 * instead.
 */
package qhd.dk.progressivemedia.screen;

import com.flurry.android.FlurryAgent;

import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.game.FrameTimeClamp;
import qhd.game.Renderer;
import qhd.game.Text;

public final class LevelCompleteScreen {
    /**
     * Animation stage: 0 while sliding in, 1 while shown, 2 while sliding out.
     */
    private static int state;
    private static int mode;
    private static float slideProgress;
    /**
     * Clock for the stamp icon and particle preset. start leaves it at 400, so timer/400 is
     * already 1 unless the stamp is meant to replay.
     */
    private static float timer;
    private static boolean chapterComplete;
    private static boolean hidden = true;
    private static String titleText;

    public static void start(int type) {
        SpriteTable.loadSprite(7);
        timer = 400.0f;
        slideProgress = 0.0f;
        mode = type;
        state = 0;
        // In mode 1 with LevelLoader.levelLoaded false the clock restarts at 0, so draw plays
        // particle preset 16 and starts the icon's scale curve from its first control value, 0.01.
        if (!LevelLoader.levelLoaded && mode == 1) {
            timer = 0.0f;
        }
        int chapterPrefix = StatTable.getTens(LevelLoader.levelIndex);
        // True when levelIndex equals the index StatTable.combine builds from its own group and 9;
        // update uses the same test to pick the group-end transition.
        chapterComplete = LevelLoader.levelIndex == StatTable.combine(chapterPrefix, 9);
        if (mode != 1) {
            titleText = StringTable.getString(4063234);
        } else if (chapterComplete) {
            titleText = StringTable.getString(4063236);
        } else {
            titleText = StringTable.getString(4063235);
        }
        if (mode == 1) {
            SoundEffects.playSlotThree();
            FlurryAgent.logEvent("Level Complete");
            if (chapterComplete) {
                FlurryAgent.logEvent("Chapter Complete");
            }
        }
        hidden = false;
    }

    /**
     * Returns true while showing. State 0 returns early, so no button is read until the slide-in
     * ends. When state 2 reaches 0 it calls stop, so the final return gives false.
     */
    public static boolean update() {
        if (hidden) {
            return false;
        }
        switch (state) {
            case 0:
                slideProgress += FrameTimeClamp.get();
                if (slideProgress >= 400.0f) {
                    state = 1;
                    slideProgress = 400.0f;
                }
                return true;
            case 2:
                slideProgress -= FrameTimeClamp.get();
                if (slideProgress <= 0.0f) {
                    stop();
                    slideProgress = 0.0f;
                }
                break;
        }
        timer += FrameTimeClamp.get();
        // These key codes match the ones passed to drawSprite in draw(), so each check belongs to
        // one drawn button.
        if (KeyState.isPressed(-2147483647)) {
            EffectPlayer.start(0, LevelLoader.levelIndex + 1);
            SoundEffects.playSlotFourteen();
        }
        if (KeyState.isPressed(-2147483646)) {
            if (mode == 0) {
                FlurryAgent.logEvent("Level Quit");
            }
            EffectPlayer.start(3, StatTable.getTens(LevelLoader.levelIndex));
            SoundEffects.playSlotFourteen();
        }
        // This button depends on mode: in mode 1 it moves on, and in mode 0 the check below starts
        // the slide-out.
        if (KeyState.isPressed(-2147483644) && mode == 1) {
            SoundEffects.playSlotFourteen();
            int world = StatTable.getTens(LevelLoader.levelIndex);
            // Special levels, the last level of a group and ordinary levels lead to different
            // transitions; the ordinary case passes levelIndex + 2.
            if (StatTable.isSpecial(LevelLoader.levelIndex)) {
                EffectPlayer.start(6, -1);
            } else if (LevelLoader.levelIndex == StatTable.combine(world, 9)) {
                if (ObjectFlags.paused || ObjectFlags.isLocked(world)) {
                    EffectPlayer.start(4, world);
                } else {
                    // -1 - world stays negative even for group 0 (group 2 gives -3), which keeps
                    // this case apart from the paused-or-locked branch above.
                    EffectPlayer.start(4, -1 - world);
                }
            } else {
                EffectPlayer.start(0, LevelLoader.levelIndex + 1 + 1);
            }
        }
        if (KeyState.isPressed(-2147483644) && mode == 0) {
            state = 2;
            SoundEffects.playSlotFourteen();
        }
        return !hidden;
    }

    public static void draw() {
        if (hidden) {
            return;
        }
        Renderer.drawSprite(445, 480.0f, 270.0f, false, 0.0f, Easing.interpolate(1, 0.0f, 0.5f, slideProgress, 400.0f), 16.0f);
        // slideY runs from 126.5 - 540 = -413.5 at slideProgress 0 to 126.5 at 400; every element
        // below is placed relative to it, so they all slide together.
        float slideY = 126.5f - Easing.interpolate(2, 540.0f, 0.0f, slideProgress, 400.0f);
        Renderer.drawSprite(406, 480.0f, slideY);
        Text.drawText(480.0f - Font.measureWidth(titleText, 0) / 2, slideY + 28.7f, titleText, 0);
        // The three buttons sit 226.2 below slideY, 136.53 to either side of x 480. Their key
        // codes are the ones update polls.
        GameMath.drawSprite(408, 7, -2147483646, 343.47f, 287.0f + slideY - 60.8f);
        GameMath.drawSprite(407, 7, -2147483647, 480.0f, 287.0f + slideY - 60.8f);
        GameMath.drawSprite(404, 7, -2147483644, 616.53f, 287.0f + slideY - 60.8f);
        if (ObjectFlags.isActive(LevelLoader.levelIndex)) {
            if (!LevelLoader.levelLoaded && mode == 1) {
                ParticleSystem.drawPreset(16, timer - 400.0f, 480.0f, slideY + 143.0f);
            }
            // The scale curve uses control values 0.01, 0.5, 1.8 and 1.0 over timer/400; when
            // start left timer at 400 the ratio is 1 or more from the first frame.
            Renderer.drawSprite(409, 480.0f, slideY + 143.0f, false, 0.0f, 1.0f, GameMath.cubicInterpolate(timer / 400.0f, 0.01f, 0.5f, 1.8f, 1.0f));
        }
    }

    public static boolean isActive() {
        return !hidden;
    }

    /**
     * Loads sprite set 0 and hides the screen; update calls it when the slide-out reaches 0.
     */
    public static void stop() {
        SpriteTable.loadSprite(0);
        hidden = true;
    }
}
