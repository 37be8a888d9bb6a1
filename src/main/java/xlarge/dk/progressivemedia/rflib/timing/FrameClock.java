/*
 * Keeps a pause-aware game clock and a smoothed per-frame delay in 16.16 fixed point. sample is
 * called once per frame, while pause and resume bracket suspended time. The time between pause and
 * resume is added to pausedTotal, so getElapsed and the delay calculation skip it. All state is
 * static and shared.
 */
package xlarge.dk.progressivemedia.rflib.timing;

import xlarge.dk.progressivemedia.rflib.core.FixedMath;

public final class FrameClock
{
  private static long lastSample = 0L;
  private static long pauseStart = 0L;
  private static boolean paused = false;
  private static long pausedTotal = 0L;
  /**
   * 16 ms per frame in 16.16 fixed point. The three delay history fields start at this value.
   */
  private static int unitDelay = Math.max(1, 16) << 16;
  private static int delayPrev = unitDelay;
  private static int delayMid = unitDelay;
  private static int delay = unitDelay;

  public static long now()
  {
    return SystemTimer.elapsed();
  }

  // Smooths the frame delay (16.16 fixed point) over the last four frames
  public static void sample()
  {
    // The first sample after a pause only resumes and resets lastSample, so the paused gap never
    // enters the average.
    if (paused)
    {
      resume();
      return;
    }
    long now = SystemTimer.elapsed();
    if (!paused)
    {
      long last = lastSample - pausedTotal;
      // pausedTotal cancels out, leaving now minus lastSample in milliseconds, shifted into 16.16.
      int frameDelay = (int)(now - pausedTotal - last) << 16;
      if (frameDelay < 0)
        frameDelay = unitDelay;
      // 98304 is 1.5 in 16.16, so one frame counts as at most half again the current delay, and
      // the limit never drops below 16 ms. For example, with delay at 16 ms a 40 ms frame counts
      // as 24 ms, and averaging 24, 16, 16 and 16 gives 18 ms.
      int maxDelay = FixedMath.multiply(delay, 98304);
      if (maxDelay < unitDelay)
        maxDelay = unitDelay;
      if (frameDelay > maxDelay)
        frameDelay = maxDelay;
      int smoothed = FixedMath.divide(frameDelay + delay + delayPrev + delayMid, 262144);
      delayMid = delayPrev;
      delayPrev = delay;
      delay = smoothed;
      // The smoothed delay is capped at eight units, which is 128 ms.
      if (smoothed > unitDelay << 3)
        delay = unitDelay << 3;
    }
    lastSample = now;
  }

  public static void pause()
  {
    pauseStart = SystemTimer.elapsed();
    paused = true;
  }

  public static void resume()
  {
    long now = SystemTimer.elapsed();
    lastSample = now;
    pausedTotal = now - pauseStart + pausedTotal;
    paused = false;
  }

  public static int getDelay()
  {
    return delay;
  }

  public static long getElapsed()
  {
    return lastSample - pausedTotal;
  }
}
