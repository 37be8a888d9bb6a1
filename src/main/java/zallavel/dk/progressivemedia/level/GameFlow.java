/*
 * Runs the in-level game loop. enter loads a level and prepares its sprites, timers and effects.
 * update is called each frame to advance the scene and draw it. unload records progress when the
 * level was finished and frees level resources when a scene change is pending.
 * LevelLoader.levelReady links the three: update opens the result screen when it is set, and
 * unload uses it to decide whether to save.
 */
package zallavel.dk.progressivemedia.level;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.ai.steering.Boost;
import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.Hazard;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.ai.steering.ModelBank;
import zallavel.dk.progressivemedia.ai.steering.PhaseTimer;
import zallavel.dk.progressivemedia.ai.steering.PulseEffect;
import zallavel.dk.progressivemedia.ai.steering.SpriteManager;
import zallavel.dk.progressivemedia.game.Achievements;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.StageRenderer;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.particles.ParticleSystem;
import zallavel.dk.progressivemedia.particles.Sparkles;
import zallavel.dk.progressivemedia.particles.StarField;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.dk.progressivemedia.rflib.core.SceneController;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.TiltSensor;
import zallavel.render.FrameSpeed;
import zallavel.dk.progressivemedia.game.SaveState;

/**
 * 游戏流程协调器，每帧调度主场景与关卡结果界面的更新与绘制。
 */
public final class GameFlow {

    /**
     * Time summed from FrameSpeed.get() while play is running; it drives the shade pulse.
     */
    private static float elapsed;

    /**
     * 每帧轮询倾斜传感器、推进游戏状态并绘制界面。
     */
    public static void update() {
        // While an effect or the result screen reports it is updating, the scene is not advanced
        // but is still drawn.
        if (!EffectPlayer.update() && !LevelResult.update()) {
            elapsed += FrameSpeed.get();
            // Shade is 0.8 + 0.2 * cosFraction(elapsed / 3000), giving 1.0 when that returns 1 and
            // 0.6 when it returns -1.
            SpriteDraw.shade = 0.8f + 0.2f * MathUtil.cosFraction(elapsed / 3000.0f);
            if (EntityFlags.ready) {
                TiltSensor.poll();
            }
            GameScene.update(FrameSpeed.get());
            if (LevelLoader.levelReady) {
                LevelResult.start(1);
            }
        }
        GameScene.drawWorld();
        // Buttons are hidden while the result screen shows. The result is drawn after the world so
        // it sits on top.
        if (!LevelResult.isActive()) {
            GameScene.drawButtons();
        }
        LevelResult.draw();
        FrameLimiter.tick();
    }

    /**
     * 在进入关卡前重置资源、UI 与计时器，准备新的流程实例。
     */
    public static void enter(int levelNumber) {
        GraphicsData.loadFrameSet(0);
        // levelNumber is one-based. A value of 0 or less loads nothing and keeps the current
        // LevelLoader state.
        if (levelNumber > 0) {
            LevelLoader.loadLevel(levelNumber - 1, true);
        }
        if (EntityFlags.ready) {
            TiltSensor.enable();
        }
        LevelResult.stop();
        Car.loadSprites();
        Boost.loadSprites();
        Hazard.loadSprites();
        TextureBank.ensureLoaded(31);
        PhaseTimer.start();
        ModelBank.load();
        ParticleSystem.resetClock();
        StarField.initStars();
        SpriteManager.resetAll();
        Sparkles.restart();
        // Checked after PhaseTimer.start, so for a level whose headerFlagX is 1 the timer is
        // finished at once.
        if (LevelLoader.headerFlagX == 1) {
            PhaseTimer.finish();
        }
        GameScene.spareCounter = 0;
        // Cleared so update does not open the result screen straight away from an earlier
        // completion.
        LevelLoader.levelReady = false;
        MusicPlayer.playTrack(UnitStats.levelOf(LevelLoader.currentLevelId) + 0);
    }

    /**
     * 关卡完成时记录进度并存档；场景切换时释放关卡资源。
     */
    public static void unload() {
        if (LevelLoader.levelReady) {
            // Moves the selection to the next level without lowering it or going past the last
            // level. With currentLevelId 4 and 10 levels it becomes at least 5; with
            // currentLevelId 9 the cap is 9.
            EntityFlags.selected = MathUtil.max(EntityFlags.selected, MathUtil.min(LevelLoader.currentLevelId + 1, UnitStats.getCount() - 1));
            EntityFlags.setSolid(LevelLoader.currentLevelId);
            EntityFlags.setDone(LevelLoader.currentLevelId + 1);
            SaveState.saveState();
            Achievements.checkAll();
            // Cleared so a second unload does not record and save the same completion again.
            LevelLoader.levelReady = false;
        }
        // Level resources are released only when a scene change is pending, and these calls
        // largely mirror what enter loads.
        if (SceneController.pendingState != 0) {
            TiltSensor.disable();
            StageRenderer.unloadLevel();
            TextureBank.unloadTexture(31);
            Boost.unloadSprites();
            Hazard.unloadSprites();
            Car.unloadSprites();
            PhaseTimer.stop();
            StarField.clearStars();
            ModelBank.unload();
            SpriteManager.disposeAll();
            PulseEffect.release();
            Sparkles.stop();
            System.gc();
        }
    }

}
