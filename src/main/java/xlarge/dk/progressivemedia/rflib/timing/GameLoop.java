/*
 * Runs a state machine over the game's screens. setStage only records the target state and
 * parameter. The next update call exits the current state, switches to the target and enters it,
 * and each later call runs the target's update phase. applyStage maps each state number to its
 * screen's enter, update and exit calls. initialize loads assets, fonts, sound and saved state,
 * then schedules state 8 as the first screen.
 */
package xlarge.dk.progressivemedia.rflib.timing;

import xlarge.api.Canvas;
import xlarge.api.MathUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.game.MessageQueue;
import xlarge.dk.progressivemedia.game.HudAnimator;
import xlarge.dk.progressivemedia.game.UnlockManager;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.script.RatingPrompt;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.game.progress.ColorPaletteScreen;
import xlarge.dk.progressivemedia.game.progress.ControlsScreen;
import xlarge.dk.progressivemedia.game.progress.GameScreen;
import xlarge.dk.progressivemedia.game.progress.IdleTimer;
import xlarge.dk.progressivemedia.game.progress.LevelSelectScreen;
import xlarge.dk.progressivemedia.game.progress.PagedListScreen;
import xlarge.dk.progressivemedia.game.progress.Roulette;
import xlarge.dk.progressivemedia.game.progress.StageFlow;
import xlarge.dk.progressivemedia.game.progress.TileBoard;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.storage.AssetArchive;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;
import xlarge.dk.progressivemedia.rflib.core.LocaleSelector;
import xlarge.dk.progressivemedia.rflib.core.TrigTable;

public final class GameLoop
{
  /**
   * Starts at -2, which applyStage ignores, so the first transition has no exit to run. A value of
   * -1 makes update stop all sound.
   */
  public static int currentState = -2;
  public static int targetState;
  private static boolean firstFrame = true;
  private static int targetParam;

  // phase: 0 = enter, 1 = update, 2 = exit
  private static void applyStage(int state, int phase)
  {
    // Negative states, such as the initial -2 and -1, have no screen actions.
    if (state < 0)
      return;
    switch (state)
    {
    default:
      return;
    case 0:
      switch (phase)
      {
      default:
        return;
      case 0:
        StageFlow.startLevel(targetParam);
        return;
      case 1:
        StageFlow.update();
        return;
      case 2:
      }
      // The last case label is empty, so control leaves the inner switch and reaches this call; it
      // therefore runs only for phase 2. Most states below use the same pattern.
      StageFlow.stopLevel();
      return;
    case 1:
      switch (phase)
      {
      default:
        return;
      case 0:
        GameScreen.init();
        return;
      case 1:
        GameScreen.tick();
        return;
      case 2:
      }
      GameScreen.stopSound();
      return;
    case 2:
      switch (phase)
      {
      default:
        return;
      case 0:
        ColorPaletteScreen.reset();
        return;
      // For states 2 and 3 the empty case is phase 1, so the call after the switch is their update
      // and they have no exit action.
      case 1:
      }
      ColorPaletteScreen.update();
      return;
    case 3:
      switch (phase)
      {
      default:
        return;
      case 0:
        LevelSelectScreen.open(targetParam);
        return;
      case 1:
      }
      LevelSelectScreen.update();
      return;
    case 4:
      switch (phase)
      {
      default:
        return;
      case 0:
        Roulette.enter(targetParam);
        return;
      case 1:
        Roulette.updateAndDraw();
        return;
      case 2:
      }
      Roulette.exit();
      return;
    case 5:
      switch (phase)
      {
      default:
        return;
      case 0:
        PagedListScreen.setMode(targetParam);
        return;
      case 1:
        PagedListScreen.update();
        return;
      case 2:
      }
      PagedListScreen.dispose();
      return;
    case 6:
      switch (phase)
      {
      default:
        return;
      case 0:
        TileBoard.start(targetParam);
        return;
      case 1:
        TileBoard.update();
        return;
      case 2:
      }
      TileBoard.exit();
      return;
    case 7:
      switch (phase)
      {
      default:
        return;
      case 0:
        ControlsScreen.setControlMode(targetParam);
        return;
      case 1:
      }
      ControlsScreen.update();
      ControlsScreen.draw();
      // States 7 and 8 pace their own frames by calling FramePacer.runFrame from the update phase.
      FramePacer.runFrame();
      return;
    case 8:
      switch (phase)
      {
      default:
        return;
      case 0:
        IdleTimer.reset();
        return;
      case 1:
        IdleTimer.update();
        Canvas.setColorHex(0);
        Canvas.fillScreen();
        // Scales sprite 252 uniformly to fit a 1280 by 752 area, taking the smaller ratio so
        // neither side overflows, and centres it at (640, 376). For example, a 640 by 480 sprite
        // gives min(2.0, 1.567) = 1.567.
        float scale = MathUtil.minFloat(1280.0F / TextureManager.getWidth(252), 752.0F / TextureManager.getHeight(252));
        SpriteRenderer.drawSpriteFull(252, 640.0F, 376.0F, false, 0.0F, 1.0F, scale, scale);
        FramePacer.runFrame();
        return;
      case 2:
      }
      TextureManager.unloadSprite(252);
      return;
    }
  }

  public static void initialize()
  {
    AssetArchive.initialized = false;
    AssetArchive.initialize();
    TextureManager.load();
    BitmapFont.init();
    // The seed is FrameClock.getElapsed, the time of the last sample minus paused time, truncated
    // to int.
    LcgRandom.seed = (int)FrameClock.getElapsed();
    SoundManager.setEnabled(true);
    // When no saved state can be read, UnitFlags is reset. This must happen before the locale
    // below is chosen from UnitFlags.getSelected.
    if (!SaveStateSerializer.deserialize())
      UnitFlags.reset();
    BitmapFont.loadFont(2, (short)633, (short)-26430, (byte)14, (short)-10722, -1, -4);
    BitmapFont.loadFont(3, (short)634, (short)-24027, (byte)9, (short)-4871, -1, -2);
    BitmapFont.loadFont(4, (short)635, (short)29305, (byte)4, (short)15525, -1, -2);
    BitmapFont.loadFont(0, (short)631, (short)8479, (byte)20, (short)28611, -5, -1);
    BitmapFont.loadFont(1, (short)632, (short)27855, (byte)6, (short)8723, 1, -2);
    HudAnimator.start();
    EffectScheduler.loadEmitters();
    MusicPlayer.init();
    TrigTable.initTables();
    SoundEffects.preloadAll();
    LocaleSelector.setLocale(UnitFlags.getSelected());
    UnitStats.loadStats();
    MessageQueue.init();
    UnlockManager.init();
    RatingPrompt.advanceLevel();
    ParticleEmitter.initPresets();
    // This only schedules state 8; it is entered on the next update call.
    setStage(8, 0);
  }

  /**
   * Calling this again before update runs overwrites the earlier target. param is handed to the
   * target's enter action, so setStage(4, 3) leads to Roulette.enter(3).
   */
  public static void setStage(int state, int param)
  {
    targetState = state;
    targetParam = param;
    firstFrame = true;
  }

  public static boolean update()
  {
    boolean bool;
    // Returns false on a call that performs a transition and true on a call that runs the update
    // phase.
    if (firstFrame)
    {
      firstFrame = false;
      // Exit runs before currentState changes so the old screen's exit action is used. Setting the
      // same state again exits and re-enters it.
      applyStage(currentState, 2);
      currentState = targetState;
      applyStage(currentState, 0);
      bool = false;
    }
    else
    {
      applyStage(currentState, 1);
      bool = true;
    }
    // In state -1 no screen runs: all sound is stopped and true is returned, even on the
    // transition call.
    if (currentState == -1)
    {
      SoundManager.stopAll();
      SoundManager.beginFrame();
      bool = true;
    }
    return bool;
  }
}
