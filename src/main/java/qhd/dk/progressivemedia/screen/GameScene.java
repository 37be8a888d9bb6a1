/*
 * Runs an in-game level. startLevel loads the level and sets up the subsystems, update advances
 * the game while no transition or completion overlay is busy and draws every frame, and cleanup
 * records progress and tears the level down. Completion is signalled through LevelLoader.loaded.
 * update sees the flag and opens the completion screen, and cleanup uses it to update and save
 * progress before clearing it.
 */
package qhd.dk.progressivemedia.screen;

import qhd.dk.progressivemedia.game.Achievements;
import qhd.dk.progressivemedia.game.GameScreen;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SceneRenderer;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.game.StatTable;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.effect.RainEffect;
import qhd.dk.progressivemedia.game.fx.SkyEffect;
import qhd.dk.progressivemedia.effect.StarField;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.TiltSensor;
import qhd.dk.progressivemedia.game2.Animator;
import qhd.dk.progressivemedia.game2.EntityManager;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.Layers;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.game2.PhaseSequencer;
import qhd.dk.progressivemedia.game2.Player;
import qhd.dk.progressivemedia.game2.SpriteManager;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.dk.progressivemedia.rflib.engine.GameLoop;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.game.MathUtil;
import qhd.game.Renderer;
import qhd.game.FrameTimeClamp;

public final class GameScene {
   private static float zoomTimer;

   public static void update() {
      // Game logic and the pulsing tint only advance when neither the effect player nor the
      // completion screen takes the frame; the drawing below runs regardless.
      if(!EffectPlayer.update() && !LevelCompleteScreen.update()) {
         zoomTimer += FrameTimeClamp.get();
         Renderer.tint = 0.8F + 0.2F * MathUtil.cosTurns(zoomTimer / 3000.0F);
         // ObjectFlags.dirty holds the tilt-control choice made in ControlsMenu.
         if(ObjectFlags.dirty) {
            TiltSensor.updateTilt();
         }

         GameScreen.update(FrameTimeClamp.get());
         if(LevelLoader.loaded) {
            LevelCompleteScreen.start(1);
         }
      }

      GameScreen.drawFrame();
      if(!LevelCompleteScreen.isActive()) {
         GameScreen.drawHud();
      }

      LevelCompleteScreen.draw();
      FrameTicker.tick();
   }

   public static void startLevel(int levelNumber) {
      SpriteTable.loadSprite(0);
      // levelNumber is one-based; a value of zero or less keeps whatever level LevelLoader already
      // holds.
      if(levelNumber > 0) {
         LevelLoader.loadLevel(levelNumber - 1, true);
      }

      if(ObjectFlags.dirty) {
         TiltSensor.enable();
      }

      LevelCompleteScreen.stop();
      Kart.showHud();
      Player.enableInput();
      EntityManager.loadSprites();
      TextureManager.ensureLoaded(31);
      PhaseSequencer.start();
      Layers.createLayers();
      SkyEffect.reset();
      StarField.initStars();
      SpriteManager.resetAll();
      RainEffect.advance();
      if(LevelLoader.startMode == 1) {
         PhaseSequencer.jumpToEnd();
      }

      GameScreen.extraCount = 0;
      // The flag is cleared so that one left over from the previous level does not open the
      // completion screen on the first frame.
      LevelLoader.loaded = false;
      MusicPlayer.play(StatTable.getTens(LevelLoader.levelIndex) + 0);
   }

   public static void cleanup() {
      if(LevelLoader.loaded) {
         // Progress never goes down and is capped one below the total: levelIndex 4 with 30
         // entries gives min(5, 29) = 5, which is kept only if count is below 5.
         ObjectFlags.count = MathUtil.max(ObjectFlags.count, MathUtil.min(1 + LevelLoader.levelIndex, StatTable.getTotal() - 1));
         ObjectFlags.hide(LevelLoader.levelIndex);
         ObjectFlags.mark(1 + LevelLoader.levelIndex);
         StateSerializer.save();
         Achievements.checkProgress();
         LevelLoader.loaded = false;
      }

      // This teardown mirrors the setup done in startLevel and is skipped while
      // GameLoop.targetStep is 0.
      if(GameLoop.targetStep != 0) {
         TiltSensor.disable();
         SceneRenderer.unload();
         TextureManager.unload(31);
         Player.disableInput();
         EntityManager.unloadSprites();
         Kart.hideHud();
         PhaseSequencer.finish();
         StarField.clearStars();
         Layers.destroyLayers();
         SpriteManager.stopAll();
         Animator.clear();
         RainEffect.stop();
         System.gc();
      }
   }
}
