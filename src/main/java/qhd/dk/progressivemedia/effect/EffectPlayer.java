/*
 * Plays one randomly picked timeline preset at a stored point for 1000 ms of clamped frame time
 * and calls GameLoop.setStep with that point once, when 500 ms have passed. load must run before
 * start, because start picks from presetList and resets the chosen timeline. update advances it
 * each frame and returns true up to and including the frame that makes the call, and stop draws it
 * while it still plays. All state is static, so a new start replaces a running effect.
 */
package qhd.dk.progressivemedia.effect;

import qhd.dk.progressivemedia.tween.Timeline;
import qhd.dk.progressivemedia.rflib.engine.GameLoop;
import qhd.game.FrameTimeClamp;
import qhd.game.RandomUtil;

public final class EffectPlayer {
   private static Timeline[] presetList = null;
   private static int originX;
   private static int originY;
   private static int elapsed = 0;
   private static Timeline currentPreset = null;
   private static boolean started = false;

   public static void start(int x, int y) {
      int index = RandomUtil.nextInt(presetList.length);
      originX = x;
      originY = y;
      elapsed = 0;
      started = true;
      currentPreset = presetList[index % presetList.length];
      currentPreset.reset(0);
   }

   public static boolean update() {
      if (currentPreset == null) {
         return false;
      } else {
         int delta = (int)FrameTimeClamp.get();
         boolean result;
         // halfway through the effect the pending step is applied once
         if (started && elapsed + delta >= 500) {
            currentPreset.update(500 - elapsed);
            started = false;
            // elapsed is pinned to exactly 500, so the rest of the frame is dropped: with elapsed
            // 480 and delta 30 the timeline advances only 20.
            elapsed = 500;
            GameLoop.setStep(originX, originY);
            result = true;
         } else {
            currentPreset.update(delta);
            if ((elapsed += delta) >= 1000) {
               currentPreset = null;
            }

            result = started;
         }

         return result;
      }
   }

   public static void stop() {
      if (currentPreset != null) {
         currentPreset.draw();
      }
   }

   public static void load() {
      short[] ids = new short[]{-5340};
      presetList = new Timeline[ids.length];

      for(int i = 0; i < presetList.length; ++i) {
         presetList[i] = Timeline.load(ids[i]);
         presetList[i].applyBackward();
      }

   }
}
