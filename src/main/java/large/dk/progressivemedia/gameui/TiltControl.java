/*
 * Turns accelerometer Y into held key masks 8 and 16 while enabled, so tilt drives the same masks
 * as keys; enable and disable switch the sensor too.
 */
package large.dk.progressivemedia.gameui;

import large.dk.progressivemedia.rflib.input.Accelerometer;
import large.dk.progressivemedia.rflib.input.KeyState;

public final class TiltControl {
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
        Accelerometer.setActive(true);
    }

    public static void disable() {
        enabled = false;
        Accelerometer.setActive(false);
    }

    public static void update() {
        if (enabled) {
            int y = Accelerometer.getY();
            // Past ±5000 the mask is pressed, inside that dead zone released; the isHeld checks
            // make each press or release happen once per crossing.
            if (y > 5000) {
                if (!KeyState.isHeld(8)) {
                    KeyState.pressMask(8);
                }
            } else if (KeyState.isHeld(8)) {
                KeyState.releaseMask(8);
            }

            if (y < -5000) {
                if (!KeyState.isHeld(16)) {
                    KeyState.pressMask(16);
                }
            } else if (KeyState.isHeld(16)) {
                KeyState.releaseMask(16);
            }
        }
    }
}
