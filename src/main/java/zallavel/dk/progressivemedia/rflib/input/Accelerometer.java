/*
 * Turns raw accelerometer readings into fixed-point tilt values adjusted for screen rotation.
 * updateTilt refreshes only the enabled axes. setEnabled switches axis 1, the one getTiltX
 * returns, and starts or stops the sensor listener as needed.
 */
package zallavel.dk.progressivemedia.rflib.input;

import android.view.Surface;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionAPI8;

public final class Accelerometer {

	private static int[] tilt = new int[3];
	private static boolean[] axisEnabled = new boolean[3];

	public static void updateTilt() {
		// check for versions
		int mRot = 1;
		// Without the API 8 rotation query, mRot stays 1, which equals Surface.ROTATION_90, so
		// older devices take the swapped-axis mapping below.
		if (PMOS.API_LEVEL >= 8) {
			mRot = PMVersionAPI8.getRotation();
		}

		// rotation X
		if (axisEnabled[0]) {
			if (mRot != Surface.ROTATION_90 && mRot != Surface.ROTATION_270) {
				// The factor 6553.6 maps a reading of 10 to 65536; for example, 9.8 becomes 64225.
				tilt[0] =
						-(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6F);
			} else {
				tilt[0] =
						-(int) (PMActivity.AccelerometerListener.Values[0] * 6553.6F);
			}
			// ROTATION_270 uses the same swapped axes as ROTATION_90, but with the sign flipped.
			if (mRot == Surface.ROTATION_270)
				tilt[0] = -tilt[0];
		}
		if (axisEnabled[1]) {
			if (mRot != Surface.ROTATION_90 && mRot != Surface.ROTATION_270) {
				tilt[1] =
						(int) (PMActivity.AccelerometerListener.Values[0] * 6553.6F);
			} else {
				tilt[1] =
						-(int) (PMActivity.AccelerometerListener.Values[1] * 6553.6F);
			}
			if (mRot == Surface.ROTATION_270)
				tilt[1] = -tilt[1];
		}
		if (axisEnabled[2]) {
			tilt[2] = -(int) (PMActivity.AccelerometerListener.Values[2] * 6553.6F);
		}
	}

	public static void setEnabled(boolean enabled) {
		if (enabled) {
			if ((!axisEnabled[0]) && (!axisEnabled[1]) && (!axisEnabled[2])) {
				PMActivity.AccelerometerListener.start();
			}
			axisEnabled[1] = true;
		} else {
			axisEnabled[1] = false;
			if ((!axisEnabled[0]) && (!axisEnabled[1]) && (!axisEnabled[2]))
				PMActivity.AccelerometerListener.stop();
		}
	}
	
	public static int getTiltX() {
		return tilt[1];
	}

}
