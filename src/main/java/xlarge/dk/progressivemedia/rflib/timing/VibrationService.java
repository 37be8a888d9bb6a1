/*
 * Wraps the system vibrator, looked up once from PMActivity.instance when the class loads. vibrate
 * does nothing while enabled is false or when no vibrator was returned.
 */
package xlarge.dk.progressivemedia.rflib.timing;

import android.os.Vibrator;

import dk.torlatro.android.PMActivity;

public final class VibrationService
{
  private static Vibrator vibrator = (Vibrator)PMActivity.instance.getSystemService("vibrator");
  public static boolean enabled = true;

  public static void vibrate(int millis)
  {
    if ((!enabled) || (vibrator == null))
      return;
    vibrator.vibrate(millis);
  }
}
