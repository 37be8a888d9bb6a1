/*
 * Turns accelerometer tilt into held key codes 8 and 16 while enabled; these are the codes
 * Scroller reacts to on release. Each poll presses code 8 when tilt X exceeds 5000 and code 16
 * when it drops below -5000, but only if that code is not already held. A held code is released
 * once the tilt returns inside that range.
 */
package zallavel.dk.progressivemedia.script;

import zallavel.dk.progressivemedia.rflib.input.Accelerometer;
import zallavel.dk.progressivemedia.rflib.input.KeyState;

public final class TiltSensor {
    private static boolean enabled;

    public static void enable() {
        TiltSensor.enabled = true;
        Accelerometer.setEnabled(true);
    }

    public static void disable() {
        TiltSensor.enabled = false;
        Accelerometer.setEnabled(false);
    }

    public static void poll() {
        if (TiltSensor.enabled) {
            int tequivalent = Accelerometer.getTiltX();
            if (tequivalent > 5000) {
                if (!KeyState.isHeld(8)) {
                    KeyState.pressCode(8);
                }
            } else if (KeyState.isHeld(8)) {
                KeyState.releaseCode(8);
            }
            if (tequivalent < -5000) {
                if (!KeyState.isHeld(16)) {
                    KeyState.pressCode(16);
                }
            } else if (KeyState.isHeld(16)) {
                KeyState.releaseCode(16);
            }
        }
    }
}
