/*
 * Runs the in-level screen. update advances the game only when neither a timeline transition nor
 * the level-end screen takes the frame, but it always renders, and the HUD is hidden while the end
 * screen shows. start loads the layout and level and brings the effect and input systems up.
 * finish records a completed level, and if another scene follows it also tears those systems down.
 */
package normal.dk.progressivemedia.game.screen;

import normal.dk.progressivemedia.effects.EffectSet;
import normal.dk.progressivemedia.effects.StarField;
import normal.dk.progressivemedia.effects.Swarm;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.effects2.Attachments;
import normal.dk.progressivemedia.effects2.EffectPool;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.Shooter;
import normal.dk.progressivemedia.effects2.SpriteManager;
import normal.dk.progressivemedia.effects2.StageSequencer;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.effects2.Wobblers;
import normal.dk.progressivemedia.game.AchievementList;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.Level;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.rflib.timing.SceneManager;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.TiltInput;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class SceneController {
	private static float sceneTime;

	public static void update() {
		// LevelEndScreen.update is only called while no timeline transition is running.
		if (!Timeline.update() && !LevelEndScreen.update()) {
			sceneTime += Gauge.getSpeed();
			// Sprite.tint oscillates between 0.6 and 1.0, with a period of about 18850 time
			// units.
			Sprite.tint = 0.8F + 0.2F * MathUtil.cos(sceneTime / 3000.0F);

			if (FlagTable.ready) TiltInput.checkTilt();

			GameScene.update(Gauge.getSpeed());

			// A completed level opens the end screen; the same flag makes finish record progress.
			if (LevelLoader.dirty) LevelEndScreen.start(1);
		}

		GameScene.renderFrame();

		if (!LevelEndScreen.isActive()) GameScene.drawHud();

		LevelEndScreen.draw();
		FrameUpdater.runFrame();
	}

	public static void start(int level) {
		SpriteTable.loadLayout(0);

		// Levels are passed one-based; 0 keeps what is already loaded.
		if (level > 0) LevelLoader.loadLevel(level - 1, true);
		
		if (FlagTable.ready) TiltInput.enable();
		
		LevelEndScreen.finish();

		Walker.startLoop();
		Shooter.enable();
		Attachments.register();

		SpriteStore.ensureLoaded(31);

		StageSequencer.begin();
		
		EffectPool.init();
		EffectSet.init();
		StarField.init();
		SpriteManager.resetSprites();
		Swarm.advance();

		if (LevelLoader.modeX == 1) StageSequencer.skipToEnd();

		GameScene.bonusCount = 0;
		LevelLoader.dirty = false;

		MusicPlayer.play(Stats.toTens(LevelLoader.levelId) + 0);
	}

	public static void finish() {
		
		if (LevelLoader.dirty) {
			// The progress index only grows and is clamped to the last level; levelId 4 of 10
			// levels gives min(5, 9) = 5.
			FlagTable.index = MathUtil.max(FlagTable.index, MathUtil.min(LevelLoader.levelId + 1, Stats.getLevelCount() - 1));
			FlagTable.hide(LevelLoader.levelId);
			FlagTable.setDone(LevelLoader.levelId + 1);

			GameStateSaver.saveState();
			AchievementList.checkAchievements();

			LevelLoader.dirty = false;
		}

		// A non-zero next scene means leaving play, so level data, textures and effects are
		// released; otherwise they stay loaded.
		if (SceneManager.nextScene != 0) {
			TiltInput.disable();
			
			Level.unload();
			SpriteStore.releaseTexture(31);

			Shooter.disable();
			Attachments.unregister();
			Walker.stopLoop();
			
			StageSequencer.complete();
			
			StarField.release();
			EffectPool.dispose();
			SpriteManager.releaseSprites();
			
			Wobblers.clear();
			Swarm.end();

			System.gc();
		}
	}
}
