package qhd.dk.progressivemedia.rflib.engine;

import android.content.Context;
import android.os.Vibrator;

import dk.torlatro.android.PMActivity;

public final class Vibration {

    /**
     * Controls whether vibration is effective.
     */
    public static boolean enabled = true;

    /**
     * Stays null if the system returns no vibrator. The static block needs PMActivity.instance to
     * be set first.
     */
    private static Vibrator vibrator = null;

    static {
        vibrator = (Vibrator) PMActivity.instance.getSystemService(
                Context.VIBRATOR_SERVICE);
    }

    /**
     * This method causes the Android handset to vibrate for the specified
     * amount of milliseconds.
     * <p>
     * If vibration is not supported, this method will return immediately.
     * <p>
     * Requires permission "android.permission.VIBRATE".
     * 
     * @param duration
     *            the number of milliseconds to vibrate
     */
    public static void vibrate(int duration) {
        // Disabled or missing vibration returns without doing anything. The duration is passed on
        // as milliseconds.
        if (enabled && vibrator != null)
            vibrator.vibrate(duration);
    }

}
