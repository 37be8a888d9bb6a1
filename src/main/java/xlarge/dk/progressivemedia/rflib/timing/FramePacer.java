/*
 * Runs the per-frame work shared by several screens. Sound, input, effects, messages, background
 * and music are advanced in a fixed order, then the renderer is flushed. FrameClock.sample then
 * records how long the frame took. GameLoop calls this from the update phase of states 7 and 8.
 */
package xlarge.dk.progressivemedia.rflib.timing;

import android.os.SystemClock;

import xlarge.api.FrameSpeed;
import xlarge.dk.progressivemedia.game.MessageQueue;
import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.effects.particles.EffectScheduler;
import xlarge.dk.progressivemedia.rflib.texture.Renderer;
import xlarge.dk.progressivemedia.rflib.input.Accelerometer;
import xlarge.dk.progressivemedia.rflib.input.KeyState;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;

public final class FramePacer
{
  private static long lastFrameTime;

  public static void runFrame()
  {
    SoundManager.beginFrame();
    Accelerometer.update();
    KeyState.advance();
    EffectScheduler.render();
    MessageQueue.update(FrameSpeed.getFrameSpeed());
    MessageQueue.draw();
    BackgroundTiler.updateOffset(FrameSpeed.getFrameSpeed());
    MusicPlayer.update(FrameSpeed.getFrameSpeed());
    long frameEnd = FrameClock.now();
    if (frameEnd - lastFrameTime < 1L)
    {
      long wait = 1L - (frameEnd - lastFrameTime);
      long now = FrameClock.now();
      long until = wait + now;
      for (; now + 1L < until; now = FrameClock.now())
        SystemClock.sleep(1L);
    }
    // Stored before the flush so the next call measures from the end of this frame's update work.
    lastFrameTime = FrameClock.now();
    Renderer.flush();
    // Sampling last makes the measured delay span the whole frame, flush included.
    FrameClock.sample();
  }
}
