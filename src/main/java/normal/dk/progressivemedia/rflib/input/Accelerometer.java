/*
 * Turns accelerometer readings into fixed-point axis values that follow the screen rotation, where
 * a reading of 10 becomes 65536. setEnabled starts the listener only when no axis was enabled
 * before and stops it once none are. updateAxes refreshes the values that getAxisY returns.
 */
package normal.dk.progressivemedia.rflib.input;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionAPI8;

public final class Accelerometer {
	private static int[] axisValues;
	private static boolean[] axisEnabled;

	public static void updateAxes() {
		// Below API level 8 the rotation cannot be queried, so rotation 1 is assumed.
		int rotation = 1;
		if (PMOS.API_LEVEL >= 8) {
			rotation = PMVersionAPI8.getRotation();
		}
		if (Accelerometer.axisEnabled[0]) {
			// Rotations 1 and 3 map the device axes onto the screen axes in swapped form, and
			// rotation 3 then flips the sign. A reading of 2.5 gives 2.5 × 6553.6 = 16384, a
			// quarter of 65536.
			if (rotation == 1 || rotation == 3) {
				Accelerometer.axisValues[0] = -(int) (PMActivity.AccelerometerListener.Values[0] * 6553.6f);
			} else {
				Accelerometer.axisValues[0] = -(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6f);
			}
			if (rotation == 3) {
				Accelerometer.axisValues[0] = -Accelerometer.axisValues[0];
			}
		}
		if (Accelerometer.axisEnabled[1]) {
			if (rotation == 1 || rotation == 3) {
				Accelerometer.axisValues[1] = -(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6f);
			} else {
				Accelerometer.axisValues[1] = (int) (PMActivity.AccelerometerListener.Values[0] * 6553.6f);
			}
			if (rotation == 3) {
				Accelerometer.axisValues[1] = -Accelerometer.axisValues[1];
			}
		}
		if (Accelerometer.axisEnabled[2]) {
			Accelerometer.axisValues[2] = -(int) (PMActivity.AccelerometerListener.Values[2] * 6553.6f);
		}
	}

	static {
		Accelerometer.axisValues = new int[3];
		Accelerometer.axisEnabled = new boolean[3];
	}

	public static void setEnabled(final boolean enable) {
		if (enable) {
			if (!Accelerometer.axisEnabled[0] && !Accelerometer.axisEnabled[1] && !Accelerometer.axisEnabled[2]) {
				PMActivity.AccelerometerListener.start();
			}
			// Only axis 1 is switched; axes 0 and 2 keep whatever flag they already had.
			Accelerometer.axisEnabled[1] = true;
		} else {
			Accelerometer.axisEnabled[1] = false;
			if (!Accelerometer.axisEnabled[0] && !Accelerometer.axisEnabled[1] && !Accelerometer.axisEnabled[2]) {
				PMActivity.AccelerometerListener.stop();
			}
		}
	}

	public static int getAxisY() {
		return Accelerometer.axisValues[1];
	}
}
