package xlarge.dk.progressivemedia.rflib.timing;

import xlarge.dk.progressivemedia.rflib.core.FixedMath;

public final class FrameClock
{
  private static long lastSample = 0L;
  private static long pauseStart = 0L;
  private static boolean paused = false;
  private static long pausedTotal = 0L;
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
    if (paused)
    {
      resume();
      return;
    }
    long l = SystemTimer.elapsed();
    if (!paused)
    {
      long l1 = lastSample - pausedTotal;
      int i = (int)(l - pausedTotal - l1) << 16;
      if (i < 0)
        i = unitDelay;
      int j = FixedMath.multiply(delay, 98304);
      if (j < unitDelay)
        j = unitDelay;
      if (i > j)
        i = j;
      int k = FixedMath.divide(i + delay + delayPrev + delayMid, 262144);
      delayMid = delayPrev;
      delayPrev = delay;
      delay = k;
      if (k > unitDelay << 3)
        delay = unitDelay << 3;
    }
    lastSample = l;
  }

  public static void pause()
  {
    pauseStart = SystemTimer.elapsed();
    paused = true;
  }

  public static void resume()
  {
    long l = SystemTimer.elapsed();
    lastSample = l;
    pausedTotal = l - pauseStart + pausedTotal;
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
