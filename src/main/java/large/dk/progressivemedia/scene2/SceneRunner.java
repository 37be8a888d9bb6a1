/*
 * Runs the in-level play screen. enter() loads a level and its effect sprites and starts the stage
 * and particle systems. update() steps the game once no effect or level-flow sequence is holding
 * the frame, then renders every frame. leave() records a finished level and, when the loop is
 * switching to another state, unloads what enter() loaded.
 */
package large.dk.progressivemedia.scene2;

import large.dk.progressivemedia.game.AchievementManager;
import large.dk.progressivemedia.game.LevelRenderer;
import large.dk.progressivemedia.game.GameScreen;
import large.dk.progressivemedia.effects2.BurstEffects;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.Stats;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects2.Bomb;
import large.dk.progressivemedia.effects2.Bounce;
import large.dk.progressivemedia.effects2.EffectPool;
import large.dk.progressivemedia.effects2.FxManager;
import large.dk.progressivemedia.effects2.Spinner;
import large.dk.progressivemedia.effects2.StageController;
import large.dk.progressivemedia.effects.BubbleEffect;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.game.fx.ParticleStream;
import large.dk.progressivemedia.effects.SparkleField;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.gameui.TiltControl;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.engine.GameLoop;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.engine.FrameTimer;
import large.engine.MathUtil;
import large.engine.Sprite;

public final class SceneRunner {

    /**
     * Time run while play is not held, used only for the tint pulse.
     */
    private static float elapsed;

    public static void update() {
        // The two updates are checked in order, so LevelFlow only updates while the effect player
        // is idle.
        if (!EffectPlayer.update() && !LevelFlow.update()) {
            elapsed += FrameTimer.tick();
            // The global tint is 0.8 plus 0.2 times cos(elapsed / 3000), which for a cosine stays
            // within 0.6..1.0.
            Sprite.tint = 0.8f + 0.2f * MathUtil.cos(elapsed / 3000f);

            if (UnitFlags.skipRender) {
                TiltControl.update();
            }

            GameScreen.update(FrameTimer.tick());

            // Once the level reports that it is running, the level flow starts with 1 and takes
            // over update() on the following frames.
            if (Config.levelRunning) {
                LevelFlow.start(1);
            }
        }

        GameScreen.render();

        // The HUD is drawn only while no level-flow sequence is running; the sequence draws on top
        // afterwards.
        if (!LevelFlow.isRunning()) {
            GameScreen.drawHud();
        }

        LevelFlow.render();
        FrameLimiter.limitFrameRate();
    }

    public static void enter(int levelId) {
        SpriteTable.loadSprite(0);

        // Ids are 1-based here; 0 or below keeps the level already set up in Config.
        if (levelId > 0) {
            Config.loadLevel(levelId - 1, true);
        }

        if (UnitFlags.skipRender) {
            TiltControl.enable();
        }

        LevelFlow.stop();
        Spinner.loadSprites();
        Bomb.loadSprites();
        BurstEffects.loadSprites();
        SpriteSheet.ensureTexture(31);
        StageController.start();
        FxManager.init();
        ParticleStream.init();
        SparkleField.initParticles();
        EffectPool.resetSprites();
        BubbleEffect.advance();

        // A variant flag of 1 moves the stage controller straight to its final stage.
        if (Config.variantFlag == 1) {
            StageController.jumpToFinal();
        }

        GameScreen.frameCounter = 0;
        Config.levelRunning = false;
        MusicPlayer.playTrack(Stats.toTens(Config.currentLevelId) + 0);
    }

    public static void leave() {
        // Completion is applied once: the flag is cleared after saving. Selection moves up to the
        // next entry (at most the last), and the next entry is opened.
        if (Config.levelRunning) {
            // For example, finishing level 4 with 10 entries and selection 2 gives max(2, min(5,
            // 9)) = 5, while finishing level 9 caps the selection at 9.
            UnitFlags.selectedIndex = MathUtil.max(UnitFlags.selectedIndex,
                    MathUtil.min(Config.currentLevelId + 1, Stats.getRaw() - 1));
            UnitFlags.hide(Config.currentLevelId);
            UnitFlags.visit(Config.currentLevelId + 1);
            SaveState.save();
            AchievementManager.checkAll();
            Config.levelRunning = false;
        }

        // Teardown only happens when the loop has a next state to move to, and it mirrors what
        // enter() loaded.
        if (GameLoop.nextState != 0) {
            TiltControl.disable();
            LevelRenderer.unload();
            SpriteSheet.releaseTexture(31);
            Bomb.unloadSprites();
            BurstEffects.unloadSprites();
            Spinner.unloadSprites();
            StageController.finish();
            SparkleField.release();
            FxManager.release();
            EffectPool.unloadSprites();
            Bounce.clear();
            BubbleEffect.stop();
            System.gc();
        }
    }
}
