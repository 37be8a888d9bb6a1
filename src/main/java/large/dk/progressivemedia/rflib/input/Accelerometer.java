/*
 * Turns raw accelerometer readings into integer axis values scaled by 65536/10, and swaps the two
 * screen axes according to the display rotation. setActive starts or stops the sensor listener as
 * axes are enabled or disabled. update copies only the enabled axes from the listener's shared
 * Values array, so getY returns whatever the last update call stored.
 */
package large.dk.progressivemedia.rflib.input;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionAPI8;

public final class Accelerometer
{
    private static int[] axisValues;
    private static boolean[] axisEnabled;
    
    public static void update() {
        int rotation;
        // Without the rotation query (API level below 8), rotation is taken as 1, the case where
        // the axes are not swapped.
        if (PMOS.API_LEVEL >= 8) {
            rotation = PMVersionAPI8.getRotation();
        }
        else {
            rotation = 1;
        }
        // A disabled axis is not written and keeps the value it last held.
        if (Accelerometer.axisEnabled[0]) {
            if (rotation == 1 || rotation == 3) {
                // Scaling example: a reading of 10 becomes 65536, and 9.8 becomes about 64225,
                // which is then negated to -64225.
                Accelerometer.axisValues[0] = -(int)(PMActivity.AccelerometerListener.Values[0] * 6553.6f);
            }
            else {
                Accelerometer.axisValues[0] = -(int)(PMActivity.AccelerometerListener.Values[1] * 6553.6f);
            }
            // Rotation 3 reads the same sensor axis as rotation 1 but flips its sign.
            if (rotation == 3) {
                Accelerometer.axisValues[0] = -Accelerometer.axisValues[0];
            }
        }
        if (Accelerometer.axisEnabled[1]) {
            if (rotation == 1 || rotation == 3) {
                Accelerometer.axisValues[1] = -(int)(PMActivity.AccelerometerListener.Values[1] * 6553.6f);
            }
            else {
                Accelerometer.axisValues[1] = (int)(PMActivity.AccelerometerListener.Values[0] * 6553.6f);
            }
            if (rotation == 3) {
                Accelerometer.axisValues[1] = -Accelerometer.axisValues[1];
            }
        }
        if (Accelerometer.axisEnabled[2]) {
            Accelerometer.axisValues[2] = -(int)(PMActivity.AccelerometerListener.Values[2] * 6553.6f);
        }
    }
    
    public static void setActive(final boolean enabled) {
        if (enabled) {
            // The listener starts only when this call enables the first axis, so repeated calls do
            // not start it again.
            if (!Accelerometer.axisEnabled[0] && !Accelerometer.axisEnabled[1] && !Accelerometer.axisEnabled[2]) {
                PMActivity.AccelerometerListener.start();
            }
            Accelerometer.axisEnabled[1] = true;
        }
        else {
            Accelerometer.axisEnabled[1] = false;
            // The listener stops only once no axis is left enabled.
            if (!Accelerometer.axisEnabled[0] && !Accelerometer.axisEnabled[1] && !Accelerometer.axisEnabled[2]) {
                PMActivity.AccelerometerListener.stop();
            }
        }
    }
    
    public static int getY() {
        return Accelerometer.axisValues[1];
    }
    
    static {
        Accelerometer.axisValues = new int[3];
        Accelerometer.axisEnabled = new boolean[3];
    }
}
