/*
 * Gives milliseconds of wall-clock time since this class was loaded, from
 * System.currentTimeMillis.
 */
package xlarge.dk.progressivemedia.rflib.timing;

public final class SystemTimer
{
  private static long startTime = System.currentTimeMillis();

  public static long elapsed()
  {
    return System.currentTimeMillis() - startTime;
  }
}
