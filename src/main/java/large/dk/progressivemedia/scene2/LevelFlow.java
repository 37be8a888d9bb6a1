/*
 * Drives an end-of-level result panel through shared static state. start picks a result string
 * from the outcome and from whether the level ends its chapter, logs analytics events for a
 * completed level, and clears stopped. update, called each frame, slides the panel in (phase 0),
 * then handles the three button keys, and slides it out (phase 2) before calling stop. render
 * draws the panel at a height driven by transition and, for marked levels, a badge scaled by
 * timer. update and render do nothing until start has run, and again after stop.
 */
package large.dk.progressivemedia.scene2;

import com.flurry.android.FlurryAgent;

import large.engine.FrameTimer;
import large.engine.Sprite;
import large.engine.Text;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.rflib.texture.FontTable;

public final class LevelFlow {

    /**
     * An outcome of 1 counts as a completed level: it logs "Level Complete" and enables the
     * advance key. An outcome of 0 makes that key slide the panel out and lets the quit key log
     * "Level Quit".
     */
    private static int outcome;
    /**
     * 0 slides in, 1 waits for input, 2 slides out.
     */
    private static int phase;
    private static float timer;
    /**
     * Slide progress from 0 to 400, eased in render.
     */
    private static float transition;
    private static String resultText;
    private static boolean chapterComplete;
    private static boolean stopped = true;

    public static void start(int i) {
        SpriteTable.loadSprite(7);
        LevelFlow.timer = 400F;
        LevelFlow.transition = 0.0F;
        LevelFlow.outcome = i;
        LevelFlow.phase = 0;
        // A completed non-bonus level starts timer at 0, so render's timer / 400 starts at 0
        // instead of 1, and the emitter, fed timer - 400, starts at -400.
        if (!Config.isBonusLevel && LevelFlow.outcome == 1) {
            LevelFlow.timer = 0.0F;
        }
        int j = Stats.toTens(Config.currentLevelId);
        // The level closes its chapter when its id equals Stats.compose of its Stats.toTens group
        // and 9.
        LevelFlow.chapterComplete = Config.currentLevelId == Stats.compose(j, 9);
        if (LevelFlow.outcome != 1) {
            LevelFlow.resultText = StringTable.getString(4063234);
        } else if (LevelFlow.chapterComplete) {
            LevelFlow.resultText = StringTable.getString(4063236);
        } else {
            LevelFlow.resultText = StringTable.getString(4063235);
        }
        if (LevelFlow.outcome == 1) {
            EffectTriggers.triggerBurst3();
            FlurryAgent.logEvent("Level Complete");
            if (LevelFlow.chapterComplete) {
                FlurryAgent.logEvent("Chapter Complete");
            }
        }
        LevelFlow.stopped = false;
    }

    public static boolean update() {
        boolean active;
        if (LevelFlow.stopped) {
            active = false;
            return false;
        }
        // Phase 0 returns before the timer and keys, so input is ignored while sliding in. Phase 1
        // has no case and phase 2 breaks out, so both reach the key checks.
        switch (LevelFlow.phase) {
            case 0:
                LevelFlow.transition += FrameTimer.tick();
                if (LevelFlow.transition >= 400F) {
                    LevelFlow.phase = 1;
                    LevelFlow.transition = 400F;
                }
                return true;
            case 2:
                LevelFlow.transition -= FrameTimer.tick();
                if (LevelFlow.transition <= 0.0F) {
                    // stop sets stopped here, and the remaining steps still run; the result
                    // computed at the end is then false.
                    LevelFlow.stop();
                    LevelFlow.transition = 0.0F;
                }
                break;
        }
        LevelFlow.timer += FrameTimer.tick();
        // Each key is tested on its own, so several actions can start in one frame.
        if (KeyState.isPressed(0x80000001)) {
            EffectPlayer.start(0, Config.currentLevelId + 1);
            EffectTriggers.triggerBurst14();
        }
        if (KeyState.isPressed(0x80000002)) {
            if (LevelFlow.outcome == 0) {
                FlurryAgent.logEvent("Level Quit");
            }
            EffectPlayer.start(3, Stats.toTens(Config.currentLevelId));
            EffectTriggers.triggerBurst14();
        }
        if (KeyState.isPressed(0x80000004) && LevelFlow.outcome == 1) {
            EffectTriggers.triggerBurst14();
            int i = Stats.toTens(Config.currentLevelId);
            if (Stats.isSpecial(Config.currentLevelId)) {
                EffectPlayer.start(6, -1);
            } else if (Config.currentLevelId == Stats.compose(i, 9)) {
                if (!UnitFlags.dirty && !UnitFlags.isLocked(i)) {
                    // -1 - i keeps the value negative even for group 0; group 3 gives -4.
                    EffectPlayer.start(4, -1 - i);
                } else {
                    EffectPlayer.start(4, i);
                }
            } else {
                EffectPlayer.start(0, Config.currentLevelId + 1 + 1);
            }
        }
        // For outcome 0 the same key starts the slide-out instead.
        if (KeyState.isPressed(0x80000004) && LevelFlow.outcome == 0) {
            LevelFlow.phase = 2;
            EffectTriggers.triggerBurst14();
        }
        active = !LevelFlow.stopped;
        return active;
    }

    public static void render() {
        if (!LevelFlow.stopped) {
            float f = 96.5F;
            Sprite.draw(0x1bd, 400F, 240F, false, 0.0F, ScriptRunner.easeInterpolate(1, 0.0F, 0.5F, LevelFlow.transition, 400F), 16F);
            // The offset eases from 480 at transition 0 to 0 at 400, so f moves from -383.5 to
            // 96.5.
            f -= ScriptRunner.easeInterpolate(2, 480F, 0.0F, LevelFlow.transition, 400F);
            Sprite.draw(0x196, 400F, f);
            // Centres the text on x = 400 by subtracting half its width.
            Text.draw(400F - FontTable.measureWidth(LevelFlow.resultText, 0) / 2, f + 28.7F, LevelFlow.resultText, 0);
            // The three buttons sit 136.53 apart around x = 400 at y = f + 226.2, each tied to the
            // key that update tests.
            OverlayPainter.drawSprite(0x198, 7, 0x80000002, 263.47F, (f + 287F) - 60.8F);
            OverlayPainter.drawSprite(0x197, 7, 0x80000001, 400F, (f + 287F) - 60.8F);
            OverlayPainter.drawSprite(0x194, 7, 0x80000004, 536.53F, (f + 287F) - 60.8F);
            if (UnitFlags.isMarked(Config.currentLevelId)) {
                if (!Config.isBonusLevel && LevelFlow.outcome == 1) {
                    Emitter.play(16, LevelFlow.timer - 400F, 400F, f + 143F);
                }
                Sprite.draw(0x199, 400F, f + 143F, false, 0.0F, 1.0F, OverlayPainter.interpolateCubic(LevelFlow.timer / 400F, 0.01F, 0.5F, 1.8F, 1.0F));
            }
        }
    }

    public static boolean isRunning() {
        return !LevelFlow.stopped;
    }

    public static void stop() {
        SpriteTable.loadSprite(0);
        LevelFlow.stopped = true;
    }
}
