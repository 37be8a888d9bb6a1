/*
 * Holds a static track array that clear sets to null; getTracks always returns null.
 */
package zallavel.dk.progressivemedia.cache;

public final class TimelineCache
{
  private static Track[] tracks;

  public static void clear(String key)
  {
    tracks = null;
  }

  public static Track[] getTracks() {
    return null;
  }
}
