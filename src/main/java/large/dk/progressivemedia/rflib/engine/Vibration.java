/*
 * Vibrates the device for the given duration through the system vibrator service. It does nothing
 * when the public enabled flag is off or the service is null.
 */
package large.dk.progressivemedia.rflib.engine;

import android.os.Vibrator;

import dk.torlatro.android.PMActivity;

public final class Vibration {
    public static boolean enabled = true;

    /**
     * Looked up when the class is first used, so PMActivity.instance must already exist by then.
     */
    private static Vibrator vibrator =
        (Vibrator)PMActivity.instance.getSystemService(
            android.content.Context.VIBRATOR_SERVICE );

    public static void vibrate( int duration )
    {
        if( !enabled ) return;
        if( vibrator == null ) return;

        vibrator.vibrate( duration );
    }
}
