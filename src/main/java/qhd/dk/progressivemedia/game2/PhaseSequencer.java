/*
 * Steps through phases 0 to 5 that slide sprite 0 vertically in, hold it, fire a sound and
 * vibration, jitter it with particles and slide it out. update adds FrameTimeClamp.get() to
 * phaseTimer, sets offset for the current phase and moves on once the timer reaches the phase's
 * duration; render draws at that offset. start loads textures and resets, and reaching phase 5
 * through update calls finish to unload them.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.rflib.engine.Vibration;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.FrameTimeClamp;
import qhd.game.RandomUtil;
import qhd.game.Renderer;

public final class PhaseSequencer
{
   private static float phaseTimer;
   private static int phase;
   private static int offset;
   private static boolean repeatFlag;
   private static int randomOffset;

   /**
    * Phases 1 and 2 have duration 0, so each ends on its first update and phase 2's sound and
    * vibration fire once.
    */
   private static final float[] phaseDurations = new float[] {2000, 0, 0, 500, 1000, 0};

   /**
    * With repeatFlag a phase also ends at its limit; only phase 4's is nonzero and it equals its
    * duration, so enableRepeat cuts phases 0 and 3 to one update.
    */
   private static final float[] phaseLimits = new float[] {0, 0, 0, 0, 1000, 0};

   /**
    * True phases draw with the random x jitter and particle preset 12; phase 5 never draws.
    */
   private static final boolean[] phaseSkippable = new boolean[] {false, false, true, true, true, true};

   public static void update()
   {
      if (isFinished() == true)
      {
         return;
      }

      phaseTimer += FrameTimeClamp.get();

      randomOffset = RandomUtil.nextInt(-3, 4);
      switch (phase)
      {
         case 0 :
            // Eases from -165 to 0 over phase 0's 2000; phase 4 eases back from 0 to -165 over
            // 1000.
            offset =
               (int) Easing.interpolate(2, -165, 0, phaseTimer, 2000);
            break;
         case 1 :
            offset = 0;
            break;
         case 2 :
            offset = 0;
            SoundEffects.playSlotEighteen();
            Vibration.vibrate(80);
            break;
         case 3 :
            offset = 0;
            break;
         case 4 :
            offset = (int) Easing.interpolate(1, 0, -165, phaseTimer, 1000);
            break;
      }

      if (phaseTimer >= phaseDurations[phase]
         || (repeatFlag == true && phaseTimer >= phaseLimits[phase]))
      {
         phaseTimer = 0;
         phase++;
         if (isFinished())
         {
            finish();
         }
      }
   }

   private static void emitPhase(int x, int y, int effect)
   {
      if (effect < 0)
      {
         Renderer.drawSprite(0, x, y);
      }
      else
      {
         ParticleSystem.drawPreset(12, phaseTimer, x, y);
         Renderer.drawSprite(0, x, y);
      }
   }

   public static void render()
   {
      if (isFinished() == true)
      {
         return;
      }

      if (phaseSkippable[phase])
      {
         // emitPhase only checks the sign of effect; -1 selects the sprite-only path.
         int effect = (int) phaseTimer;
         emitPhase(randomOffset + 480, offset, effect);
      }
      else
      {
         emitPhase(480, offset, -1);
      }
   }

   public static boolean isFinished()
   {
      return phase == 5;
   }

   public static boolean isPastIntro()
   {
      return phase >= 2;
   }

   public static void reset()
   {
      phase = 0;
      phaseTimer = 0;
      repeatFlag = false;
   }

   public static void enableRepeat()
   {
      repeatFlag = true;
   }

   public static void jumpToEnd()
   {
      // Unlike finish, leaves the textures loaded.
      phase = 5;
   }

   public static void start()
   {
      TextureManager.loadRange(0, 1);
      TextureManager.ensureLoaded(99);
      reset();
   }

   public static void finish()
   {
      TextureManager.unloadRange(0, 1);
      TextureManager.unload(99);
      phase = 5;
   }
}
