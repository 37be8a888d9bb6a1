/*
 * Converts the shared accelerometer readings into three fixed-point axes, choosing and negating
 * sensor components by screen rotation. It starts or stops the sensor listener as axes are enabled
 * or disabled. update must run each frame to refresh the axes, and getAxisY returns the last
 * stored value, which is 0 before any update.
 */
package qhd.dk.progressivemedia.rflib.input;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionAPI8;

public final class Accelerometer {

	private static int[] axes;

	private static boolean[] enabled;

	static {
		Accelerometer.axes = new int[3];
		Accelerometer.enabled = new boolean[3];
	}

	// sensor values are scaled to 16.16 fixed point, 10 units giving 1.0
	public static void update() {
		int screen_orientation;
		// Below API level 8 the rotation is taken as 1.
		if (PMOS.API_LEVEL >= 8) {
			screen_orientation = PMVersionAPI8.getRotation();
		} else {
			screen_orientation = 1;
		}
		if (Accelerometer.enabled[0]) {
			// Rotations 1 and 3 read X from sensor value 0, and the others read it from value 1;
			// rotation 3 also negates it. A reading of 9.81 gives -(int)(9.81 × 6553.6) = -64290.
			if (screen_orientation == 1 || screen_orientation == 3) {
				Accelerometer.axes[0] = -(int) (PMActivity.AccelerometerListener.Values[0] * 6553.6f);
			} else {
				Accelerometer.axes[0] = -(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6f);
			}
			if (screen_orientation == 3) {
				final int[] axes = Accelerometer.axes;
				final int n = 0;
				axes[n] = -axes[n];
			}
		}
		if (Accelerometer.enabled[1]) {
			if (screen_orientation == 1 || screen_orientation == 3) {
				Accelerometer.axes[1] = -(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6f);
			} else {
				Accelerometer.axes[1] = (int) (PMActivity.AccelerometerListener.Values[0] * 6553.6f);
			}
			if (screen_orientation == 3) {
				final int[] axes2 = Accelerometer.axes;
				final int n2 = 1;
				axes2[n2] = -axes2[n2];
			}
		}
		if (Accelerometer.enabled[2]) {
			Accelerometer.axes[2] = -(int) (PMActivity.AccelerometerListener.Values[2] * 6553.6f);
		}
	}

	public static int getAxisY() {
		return Accelerometer.axes[1];
	}

	public static void setEnabled(final boolean enable) {
		if (enable) {
			// The listener starts only when the first axis is enabled and stops only when no axis
			// remains enabled.
			if (!Accelerometer.enabled[0] && !Accelerometer.enabled[1] && !Accelerometer.enabled[2]) {
				PMActivity.AccelerometerListener.start();
			}
			Accelerometer.enabled[1] = true;
		} else {
			Accelerometer.enabled[1] = false;
			if (!Accelerometer.enabled[0] && !Accelerometer.enabled[1] && !Accelerometer.enabled[2]) {
				PMActivity.AccelerometerListener.stop();
			}
		}
	}
}
