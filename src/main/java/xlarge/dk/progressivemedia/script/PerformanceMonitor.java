/*
 * While active, turns accelerometer Y tilt beyond ±5000 into held key states 8 and 16, pressing
 * once when the tilt crosses the limit and releasing when it comes back. ScrollWheel reacts to
 * releases of those same codes.
 */
package xlarge.dk.progressivemedia.script;

import xlarge.dk.progressivemedia.rflib.input.Accelerometer;
import xlarge.dk.progressivemedia.rflib.input.KeyState;

public final class PerformanceMonitor
{
	private static boolean active;

	public static void start() {
		active = true;
		Accelerometer.setEnabled(true);
	}

	public static void stop() {
		active = false;
		Accelerometer.setEnabled(false);
	}

	public static void update() {
		if (active) {
			int angle = Accelerometer.getY();
			if (angle > 5000) {
				if (!KeyState.isHeld(8)) {
					KeyState.press(8);
				}
			} else if (KeyState.isHeld(8)) {
				KeyState.release(8);
			}
			if (angle < -5000) {
				if (!KeyState.isHeld(16)) {
					KeyState.press(16);
				}
			} else if (KeyState.isHeld(16)) {
				KeyState.release(16);
			}
		}
	}
}
