/*
 * Counts frame time only while EffectPlayer.update() returns false and starts effect 1 once the
 * count passes 2500. reset() loads texture 252 and restarts the wait.
 */
package qhd.dk.progressivemedia.screen;

import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.FrameTimeClamp;

public final class CountdownScreen {
   private static float timer;

   public static void update() {
      if(!EffectPlayer.update()) {
         timer += FrameTimeClamp.get();
         if(timer > 2500.0F) {
            EffectPlayer.start(1, 0);
         }
      }

   }

   public static void reset() {
      TextureManager.ensureLoaded(252);
      timer = 0.0F;
   }
}
