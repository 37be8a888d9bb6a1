/*
 * Plays a six-stage sprite sequence. tick advances stageTime and moves to the next stage once the
 * stage's duration is reached, or its skip limit after requestSkip. render draws the sprite at the
 * offset the current stage computed. Stage 5 means finished. start loads the sprite and texture,
 * and reaching stage 5 through tick calls finish to unload them.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.effects.Emitter;
import large.dk.progressivemedia.rflib.engine.Vibration;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.engine.FrameTimer;
import large.engine.RandomUtil;
import large.engine.Sprite;

public final class StageController {
   private static float stageTime;
   private static int stage;
   private static int stageOffset;
   private static boolean skipRequested;
   private static int stageArg;
   /**
    * Durations of 0 make stages 1 and 2 last a single tick, so stage 2's burst and vibration fire
    * once.
    */
   private static final float[] stageDurations = new float[]{2000.0F, 0.0F, 0.0F, 500.0F, 1000.0F, 0.0F};
   /**
    * With a skip requested, stages 0 to 3 end at once. Stage 4's limit equals its duration, so its
    * slide-out always completes.
    */
   private static final float[] stageLimits = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 1000.0F, 0.0F};
   /**
    * Stages 2 to 4 draw with jitter and emitter 12, while stages 0 and 1 draw the plain sprite.
    */
   private static final boolean[] stageFlags = new boolean[]{false, false, true, true, true, true};

   public static void tick() {
      if (!isFinished()) {
         stageTime += FrameTimer.tick();
         stageArg = RandomUtil.nextInt(-3, 4);
         switch (stage) {
            case 0:
               // Slides the offset from -165 to 0 over 2000, and stage 4 slides it back over 1000.
               stageOffset = (int)ScriptRunner.easeInterpolate(2, -165.0F, 0.0F, stageTime, 2000.0F);
               break;
            case 1:
               stageOffset = 0;
               break;
            case 2:
               stageOffset = 0;
               EffectTriggers.triggerBurst18();
               Vibration.vibrate(80);
               break;
            case 3:
               stageOffset = 0;
               break;
            case 4:
               stageOffset = (int)ScriptRunner.easeInterpolate(1, 0.0F, -165.0F, stageTime, 1000.0F);
         }

         if (stageTime >= stageDurations[stage] || skipRequested && stageTime >= stageLimits[stage]) {
            stageTime = 0.0F;
            stage++;
            if (isFinished()) {
               finish();
            }
         }
      }
   }

   private static void drawStage(int x, int y, int time) {
      if (time < 0) {
         Sprite.draw(0, x, y);
      } else {
         Emitter.play(12, stageTime, x, y);
         Sprite.draw(0, x, y);
      }
   }

   public static void render() {
      if (!isFinished()) {
         if (stageFlags[stage]) {
            drawStage(stageArg + 400, stageOffset, (int)stageTime);
         } else {
            drawStage(400, stageOffset, -1);
         }
      }
   }

   public static boolean isFinished() {
      return stage == 5;
   }

   public static boolean isPastSecondStage() {
      return stage >= 2;
   }

   public static void reset() {
      stage = 0;
      stageTime = 0.0F;
      skipRequested = false;
   }

   public static void requestSkip() {
      skipRequested = true;
   }

   /**
    * Sets stage 5 without the unloading that finish does.
    */
   public static void jumpToFinal() {
      stage = 5;
   }

   public static void start() {
      SpriteSheet.loadRange(0, 1);
      SpriteSheet.ensureTexture(99);
      reset();
   }

   public static void finish() {
      SpriteSheet.unloadRange(0, 1);
      SpriteSheet.releaseTexture(99);
      stage = 5;
   }
}
