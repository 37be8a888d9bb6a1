/*
 * Wraps the device vibrator behind a global on/off switch.
 */
package zallavel.dk.progressivemedia.rflib.core;

import android.os.Vibrator;

import dk.torlatro.android.PMActivity;

public final class Haptics {

    public static boolean enabled = true;
    /**
     * Fetched once at class load, so PMActivity.instance must already exist by then.
     */
    private static Vibrator vibrator =  (((Vibrator) PMActivity.instance.getSystemService("vibrator")));

    public static void vibrate(int pulseLength) {
        if (enabled && vibrator != null) {
            vibrator.vibrate(pulseLength);
        }
    }
}
