/*
 * Counts frame time after reset and starts effect 1 with argument 0 once more than 2500 units have
 * passed while no effect is running.
 */
package zallavel.dk.progressivemedia.level;

import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.FrameSpeed;

public final class TimerScreen {
  private static float elapsed;

  public static void update(){
    if(!EffectPlayer.update()){
      elapsed+=FrameSpeed.get();
      if(elapsed>2500){
        EffectPlayer.start(1,0);
      }
    }    
  }
  
  /**
   * Call this before update, since it zeroes the count and makes sure texture 252 is loaded.
   */
  public static void reset(){
    TextureBank.ensureLoaded(252);
    elapsed=0;
  }
  
}
