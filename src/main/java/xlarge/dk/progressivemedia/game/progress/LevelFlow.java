/*
 * Shows the end-of-level panel and runs its input, for a finished level (mode 1) or for any other
 * mode. `start` fills the shared static state: mode, label, timer and slide offset. `update` is
 * called each frame and moves through states: 0 slides in, 1 takes input, 2 slides out and then
 * calls `stop`. `draw` places the panel from `timer` and returns nothing while idle. `start` must
 * run before `update` or `draw` do anything, since `idle` begins true.
 */
package xlarge.dk.progressivemedia.game.progress;

import com.flurry.android.FlurryAgent;

import xlarge.api.FrameSpeed;
import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.SpriteTable;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.UnitStats;
import xlarge.dk.progressivemedia.rflib.core.StringTable;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;

public final class LevelFlow {
  private static int mode;
  private static int state;
  private static float offset;
  private static float timer;
  private static String label;
  private static boolean idle = true;
  private static boolean lastStage;
  
  public static void start(int num) {
    SpriteTable.loadLayout(7);
    // An offset of 400 puts the curve in `draw` at position 1 from the first frame. The case below
    // starts it at 0 instead, so the scale curve and the particle emission both play from their
    // start.
    offset = 400f;
    timer = 0f;
    mode = num;
    state = 0;
    
    if (!LevelLoader.hasDataFlag && mode == 1) {
      offset = 0f;
    }
    int i = UnitStats.getTens(LevelLoader.currentLevel);
    // The level is the last of its group when it equals `combine(group, 9)`, the highest sub-index
    // used with `combine`.
    lastStage = (LevelLoader.currentLevel == UnitStats.combine(i, 9));
    
    if (mode != 1) {
      label = StringTable.getString(4063234);
    } else if (lastStage) {
      label = StringTable.getString(4063236);
    } else {
      label = StringTable.getString(4063235);
    }
    if (mode == 1) {
      SoundEffects.stopSfx();
      FlurryAgent.logEvent("Level Complete");
      if (lastStage) {
        FlurryAgent.logEvent("Chapter Complete");
      }
    }
    idle = false;
  }
  
  public static boolean update() {
    if (!idle) {
      int num;
      switch (state) {
      // While sliding in, the method returns before any key is read, so input is ignored until
      // `timer` reaches 400 and is clamped there.
      case 0: 
        timer += FrameSpeed.getFrameSpeed();
        if (timer >= 400f) {
          state = 1;
          timer = 400f;
        }
        return true;
      case 2: 
        timer -= FrameSpeed.getFrameSpeed();
        if (timer <= 0f) {
          stop();
          timer = 0f;
        }
        break;
      }
      // State 1 has no case and falls through to here, and so does state 2 after its countdown.
      // Both advance `offset` and take input.
      offset += FrameSpeed.getFrameSpeed();
      if (KeyState.isPressed(-2147483647)) {
        // For level 12 this passes 13. The continue path below passes `currentLevel + 2`, so 14.
        EffectScheduler.start(0, LevelLoader.currentLevel + 1);
        SoundEffects.stopVoice();
      }
      if (KeyState.isPressed(-2147483646)) {
        if (mode == 0) {
          FlurryAgent.logEvent("Level Quit");
        }
        EffectScheduler.start(3, UnitStats.getTens(LevelLoader.currentLevel));
        SoundEffects.stopVoice();
      }
      if ((KeyState.isPressed(-2147483644))
          && (mode == 1)) {
        SoundEffects.stopVoice();
        num = UnitStats.getTens(LevelLoader.currentLevel);
        if (UnitStats.isSpecial(LevelLoader.currentLevel)) {
          EffectScheduler.start(6, -1);
        } else if (LevelLoader.currentLevel == UnitStats.combine(num, 9)) {
          if ((UnitFlags.locked) || (UnitFlags.isSelectable(num))) {
            EffectScheduler.start(4, num);
          } else {
            // `-1 - num` stores the group as a negative value, for example group 2 becomes -3, and
            // `-x - 1` gives 2 back.
            EffectScheduler.start(4, -1 - num);
          }
        } else {
          EffectScheduler.start(0, LevelLoader.currentLevel + 1 + 1);
        }
      }
      if ((KeyState.isPressed(-2147483644)) && 
          (mode == 0)) {
        // In mode 0 the same key only starts the slide-out, and `stop` runs once `timer` counts
        // back down to 0.
        state = 2;
        SoundEffects.stopVoice();
      }
      // This turns false on the frame `stop()` ran during the state 2 countdown.
      return !idle;
    }
    return false;
  }
  
  public static void draw() {
    if (!idle) {
      float space = 16f;
      float offset1 = Easing.ease(1, 0f, 0.5f, timer, 400f);
      SpriteRenderer.drawSpriteMirrored(445, 640f, 376f, false, 0f, offset1, space);
      // `offset2` moves from 185 - 752 = -567 at timer 0 down to 185 at timer 400, so everything
      // below slides in with the panel.
      float offset2 = 185f - Easing.ease(2, 1504f / 2, 0f, timer, 400f);
      SpriteRenderer.drawSprite(406, 640f, offset2);
      TextRenderer.drawTextAt(640f - BitmapFont.textWidth(label, 0) / 2, 38.2f + offset2, label, 0);
      // The three buttons sit 181.818 apart around x = 640. They carry the same key codes that
      // `update` checks.
      BackgroundTiler.drawSprite(408, 7, -2147483646, 458.182f, 382f + offset2 - 80.8f);
      BackgroundTiler.drawSprite(407, 7, -2147483647, 640f, 382f + offset2 - 80.8f);
      BackgroundTiler.drawSprite(404, 7, -2147483644, 821.818f, 382f + offset2 - 80.8f);
      // Particles and sprite 409 are drawn only when `UnitFlags.isActive` holds for the current
      // level.
      if (!UnitFlags.isActive(LevelLoader.currentLevel)) return;
      if (!LevelLoader.hasDataFlag) {
        if (mode == 1) {
          ParticleEmitter.emit(16, offset - 400f, 640f, 191f + offset2);
        }
      }
      // The curve position is `offset / 400`, which is 0 or 1 on the first frame depending on how
      // `start` set `offset`.
      space = BackgroundTiler.cubicInterpolate(offset / 400f, 0.01f, 0.5f, 1.8f, 1f);
      SpriteRenderer.drawSpriteMirrored(409, 640f, 191f + offset2, false, 0f, 1f, space);
    }
  }
  
  public static boolean isActive() {
    return !idle;
  }
  
  public static void stop() {
    SpriteTable.loadLayout(0);
    idle = true;
  }
}
