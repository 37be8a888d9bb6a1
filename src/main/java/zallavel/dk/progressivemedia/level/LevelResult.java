/*
 * Drives a result panel through static state. start picks the title from the mode and level and
 * logs analytics events. update slides the panel in, reads three keys to start effects or to begin
 * sliding out, and draw renders the panel offset by the slide progress. Phase 0 slides in, phase 1
 * waits, and phase 2 slides out and then calls stop, which restores frame set 0.
 */
package zallavel.dk.progressivemedia.level;

import com.flurry.android.FlurryAgent;

import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;

public final class LevelResult
{
  private static float timer;
  private static float slideProgress;
  private static int mode;
  private static int phase;
  private static String title;
  private static boolean chapterComplete;
  private static boolean inactive = true;

  public static void start(int action)
  {
    GraphicsData.loadFrameSet(7);
    // At 400, timer/400 is already 1 when the icon is drawn. Mode 1 without levelFlagS starts
    // timer at 0, so the icon's curve runs from 0 and the emitter time (timer minus 400) starts at
    // -400.
    timer = 400.0F;
    slideProgress = 0.0F;
    mode = action;
    phase = 0;

    if ((!LevelLoader.levelFlagS) && (mode == 1)) {
      timer = 0.0F;
    }
    int currentWorldIdx = UnitStats.levelOf(LevelLoader.currentLevelId);

    // True when the current level has index 9 in its world.
    chapterComplete = LevelLoader.currentLevelId == UnitStats.combine(currentWorldIdx, 9);

    if (mode != 1)
      title = StringTable.getString(4063234);
    else if (chapterComplete)
      title = StringTable.getString(4063236);
    else {
      title = StringTable.getString(4063235);
    }
    if (mode == 1) {
      SoundPlayer.playChime();
      FlurryAgent.logEvent("Level Complete");

      if (chapterComplete)
        FlurryAgent.logEvent("Chapter Complete");
    }
    inactive = false;
  }

  public static boolean update()
  {
    boolean result;
    if (inactive) {
      result = false;
    }
    else
    {
      switch (phase)
      {
      // Returns before input is read, so keys are ignored while the panel slides in.
      case 0:
        slideProgress += FrameSpeed.get();
        if (slideProgress >= 400.0F)
        {
          phase = 1;
          slideProgress = 400.0F;
        }
        return true;
      // Once progress reaches 0, stop runs, but this frame still reads input, and the false result
      // then reports the panel closed.
      case 2:
        slideProgress -= FrameSpeed.get();
        if (slideProgress <= 0.0F)
        {
          stop();
          slideProgress = 0.0F;
        }
        break;
      }
      timer += FrameSpeed.get();

      if (KeyState.isPressed(-2147483647)) {
        EffectPlayer.start(0, LevelLoader.currentLevelId + 1);
        SoundPlayer.playClick();
      }
      if (KeyState.isPressed(-2147483646)) {
        if (mode == 0) {
          FlurryAgent.logEvent("Level Quit");
        }
        EffectPlayer.start(3, UnitStats.levelOf(LevelLoader.currentLevelId));
        SoundPlayer.playClick();
      }
      if ((KeyState.isPressed(-2147483644)) && (mode == 1)) {
        SoundPlayer.playClick();
        int curWorld = UnitStats.levelOf(LevelLoader.currentLevelId);
        // A special level starts effect 6. The level with index 9 starts effect 4 with the world,
        // or with -1 minus the world when neither locked nor enabled is set, so world 2 gives -3.
        // Any other level passes its id plus 2.
        if (UnitStats.isSpecial(LevelLoader.currentLevelId))
          EffectPlayer.start(6, -1);
        else if (LevelLoader.currentLevelId == UnitStats.combine(curWorld, 9)) {
          if ((EntityFlags.locked) || (EntityFlags.isEnabled(curWorld)))
            EffectPlayer.start(4, curWorld);
          else
            EffectPlayer.start(4, -1 - curWorld);
        }
        else EffectPlayer.start(0, LevelLoader.currentLevelId + 1 + 1);

      }

      if ((KeyState.isPressed(-2147483644)) && (mode == 0)) {
        phase = 2;
        SoundPlayer.playClick();
      }
      result = !inactive;
    }
    return result;
  }

  public static void draw()
  {
    if (!inactive)
    {
      // The sixth argument eases from 0 to 0.5 as slideProgress goes from 0 to 400.
      SpriteDraw.drawSpriteScaledEx(445, 427.0F, 240.0F, false, 0.0F, Easing.ease(1, 0.0F, 0.5F, slideProgress, 400.0F), 16.0F);

      float offsetY = 96.5F;

      // At progress 0 the panel sits at 96.5 minus 480, which is -383.5; at 400 it sits at 96.5.
      offsetY -= Easing.ease(2, 480.0F, 0.0F, slideProgress, 400.0F);

      SpriteDraw.drawSprite(406, 427.0F, offsetY);

      // Centers the title on x 427 by subtracting half its measured width.
      TextDraw.drawText(427.0F - Font.measureWidth(title, 0) / 2, 28.7F + offsetY, title, 0);

      GameUtil.drawSprite(408, 7, -2147483646, 290.47F, 287.0F + offsetY - 60.8F);
      GameUtil.drawSprite(407, 7, -2147483647, 427.0F, 287.0F + offsetY - 60.8F);
      GameUtil.drawSprite(404, 7, -2147483644, 563.53F, 287.0F + offsetY - 60.8F);

      if (EntityFlags.isVisible(LevelLoader.currentLevelId)) {
        if ((!LevelLoader.levelFlagS) && (mode == 1)) {
          ParticleEmitter.drawEmitter(16, timer - 400.0F, 427.0F, 143.0F + offsetY);
        }

        SpriteDraw.drawSpriteScaledEx(409, 427.0F, offsetY + 143.0F, false, 0.0F, 1.0F, GameUtil.cubicInterpolate(timer / 400.0F, 0.01F, 0.5F, 1.8F, 1.0F));
      }
    }
  }

  public static boolean isActive() {
    return !inactive;
  }

  public static void stop() {
    GraphicsData.loadFrameSet(0);
    inactive = true;
  }
}
