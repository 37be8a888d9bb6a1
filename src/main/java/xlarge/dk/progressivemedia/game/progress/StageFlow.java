/*
 * Runs a gameplay stage: startLevel loads a level and brings up the stage subsystems, update
 * advances and draws it each frame, and stopLevel records a completed level in the save state and,
 * when leaving, releases what startLevel acquired. update gives priority to EffectScheduler and
 * then LevelFlow; only when both return false does the scene simulate, yet it is rendered every
 * frame.
 */
package xlarge.dk.progressivemedia.game.progress;

import xlarge.api.FrameSpeed;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.game.effects.ParticleReset;
import xlarge.dk.progressivemedia.effects.particles.SparkleField;
import xlarge.dk.progressivemedia.effects.particles.SpawnPoints;
import xlarge.dk.progressivemedia.entity.Aura;
import xlarge.dk.progressivemedia.entity.Blinker;
import xlarge.dk.progressivemedia.entity.Effects;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.entity.Spinner;
import xlarge.dk.progressivemedia.entity.SpriteManager;
import xlarge.dk.progressivemedia.entity.StageSequencer;
import xlarge.dk.progressivemedia.entity.Tracker;
import xlarge.dk.progressivemedia.game.Achievements;
import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.game.SceneRenderer;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.FramePacer;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.script.PerformanceMonitor;

/**
 * Stage orchestration.
 * Coordinates loading, per-frame updating and teardown of the gameplay subsystems.
 */
public final class StageFlow
{
	
	private static float t;

	public static void update()
	{
		if(!EffectScheduler.update() && !LevelFlow.update())
		{
			t += FrameSpeed.getFrameSpeed();
			SpriteRenderer.shadowLevel = 0.8f + 0.2f * MathUtil.cosTurns(t / 3000f);

			// Set true by the choice ControlsScreen logs as Tilt; startLevel starts the monitor
			// under the same flag.
			if(UnitFlags.changed)
				PerformanceMonitor.update();

			GameScene.update(FrameSpeed.getFrameSpeed());

			// LevelFlow is started with 1 on each frame that levelReady is set and the gate above
			// is open.
			if(LevelLoader.levelReady)
				LevelFlow.start(1);
		}

		GameScene.render();

		if(!LevelFlow.isActive())
			GameScene.drawOverlays();

		LevelFlow.draw();

		FramePacer.runFrame();
	}

	public static void startLevel(int level)
	{
		SpriteTable.loadLayout(0);

		// Level 0 keeps whatever is loaded; level n loads entry n - 1.
		if(level > 0)
			LevelLoader.loadLevel(level - 1, true);

		if(UnitFlags.changed)
			PerformanceMonitor.start();

		LevelFlow.stop();
		Spinner.activate();

		Aura.enableInput();

		Tracker.registerSounds();

		TextureManager.loadSprite(31);
		StageSequencer.start();

		Effects.init();
		ParticleReset.reset();
		SpawnPoints.init();
		SpriteManager.resetAll();
		SparkleField.advance();

		if(LevelLoader.timeLimit == 1)
			StageSequencer.jumpToEnd();

		GameScene.cameraOffset = 0;
		// Cleared so a completion left from an earlier run neither restarts LevelFlow nor is
		// recorded again by stopLevel.
		LevelLoader.levelReady = false;

		MusicPlayer.play(UnitStats.getTens(LevelLoader.currentLevel) + 0);
	}

	public static void stopLevel()
	{
		if(LevelLoader.levelReady)
		{
			// Moves the cursor forward but never backwards or past the last level: at level 4 of
			// 20 with cursor 3 it becomes 5; at level 19 it stays 19.
			UnitFlags.cursor = MathUtil.maxInt(UnitFlags.cursor, MathUtil.minInt(LevelLoader.currentLevel + 1, UnitStats.getTotal() - 1));
			UnitFlags.markHidden(LevelLoader.currentLevel);
			UnitFlags.lock(LevelLoader.currentLevel + 1);
			SaveStateSerializer.serialize();
			Achievements.checkAll();
			LevelLoader.levelReady = false;
		}

		// With target state 0 the stage resources stay loaded; otherwise they are released in
		// roughly the reverse of startLevel's setup.
		if(GameLoop.targetState != 0)
		{
			PerformanceMonitor.stop();
			SceneRenderer.unloadLevel();
			TextureManager.unloadSprite(31);

			Aura.disableInput();
			Tracker.unregisterSounds();
			Spinner.deactivate();
			StageSequencer.end();

			SpawnPoints.clear();
			Effects.release();
			SpriteManager.releaseAll();
			Blinker.clear();
			SparkleField.stop();

			System.gc();
		}
	}

}
