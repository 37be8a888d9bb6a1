/*
 * Vibrates the device for a given duration through the system vibrator, which is fetched once when
 * the class is initialized.
 */
package normal.dk.progressivemedia.rflib.timing;

import android.os.Vibrator;

import dk.torlatro.android.PMActivity;

public final class VibrationHelper {
    private static Vibrator vibrator;
    public static boolean enabled;

    static {
        VibrationHelper.vibrator = (Vibrator) PMActivity.instance.getSystemService("vibrator");
        VibrationHelper.enabled = true;
    }
    public static void vibrate(int duration) {
        // enabled is a public switch; the null check covers a device that returns no vibrator
        // service.
        if (VibrationHelper.enabled && VibrationHelper.vibrator != null) {
            VibrationHelper.vibrator.vibrate(duration);
        }
    }
}
