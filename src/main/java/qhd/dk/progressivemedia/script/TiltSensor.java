package qhd.dk.progressivemedia.script;

import qhd.dk.progressivemedia.rflib.input.Accelerometer;
import qhd.dk.progressivemedia.rflib.input.KeyState;

/**
 * Emulates keyboard-like directional input from the device accelerometer (tilt on Y-axis).
 */
public final class TiltSensor {

	private static boolean active;

	/** Enables accelerometer tilt input. */
	public static void enable() {
		active = true;
		Accelerometer.setEnabled(true);
	}

	/** Disables accelerometer tilt input. */
	public static void disable() {
		active = false;
		Accelerometer.setEnabled(false);
	}

	/** Called every frame to convert the tilt axis to key presses and releases. */
	public static void updateTilt() {
		// While inactive, any key held down by an earlier tilt stays down.
		if (!active) return;

		int y = Accelerometer.getAxisY();

		// Beyond ±5000 on Y, key 8 or 16 is pressed once, and it is released once the tilt is back
		// inside the dead zone. The isDown check stops a repeated press every frame.
		if (y > 5000) {
			if (!KeyState.isDown(8)) KeyState.addPress(8);
		} else if (KeyState.isDown(8)) {
			KeyState.addRelease(8);
		}
		if (y < -5000) {
			if (!KeyState.isDown(16)) KeyState.addPress(16);
		} else if (KeyState.isDown(16)) {
			KeyState.addRelease(16);
		}
	}
}
