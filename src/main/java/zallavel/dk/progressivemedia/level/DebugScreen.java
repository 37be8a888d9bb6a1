/*
 * Draws a test view for particle systems. Each call fills the screen with a grey shade, reads keys
 * that change the shade, switch among 21 emitter pages or restart time, then draws the chosen
 * emitter at the screen centre. enter must run first to load frames and set up the emitters.
 */
package zallavel.dk.progressivemedia.level;

import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.particles.ParticleEmitter;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.render.GraphicsCalls;
import zallavel.render.MathUtil;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;

public final class DebugScreen {
  private static int page;
  private static int colour=0x888888;
  private static float scrollTime;
  
  public static void updateAndDraw(){
    GraphicsCalls.setColorHex(colour);
    GraphicsCalls.fillScreen();
    // grey level is copied into all three colour channels
    if(KeyState.isPressed(32)){
      // Brightness steps by 16 and stops at 255: 0x888888 has a low byte of 136, and one press
      // gives 152, which is 0x989898.
      int intensity=MathUtil.min(255,(colour&255)+16);
      colour=intensity+((intensity<<16)+(intensity<<8));
    }
    if(KeyState.isPressed(64)){
      int intensity=MathUtil.max(0,(colour&255)-16);
      colour=intensity+((intensity<<16)+(intensity<<8));
    }
    if(KeyState.isPressed(17)){
      // Pages wrap in both directions; going back from 0 gives (0 - 1 + 21) % 21 = 20.
      page=(page+1)%21;
    }
    if(KeyState.isPressed(8)){
      page=(page-1+21)%21;
    }
    if(KeyState.isPressed(2)){
      scrollTime=0;
    }
    TextDraw.drawText(20f,40f,"System: "+page,2);
    // The emitter is drawn at the current time before that time advances, so a reset shows the
    // system from time 0.
    ParticleEmitter.drawEmitter(page,scrollTime,427f,240f);
    scrollTime+=FrameSpeed.get();
    FrameLimiter.tick();
  }  
  
  public static void enter(){
    GraphicsData.loadFrameSet(2);
    ParticleEmitter.initEmitters();
    page=0;
  }
}
