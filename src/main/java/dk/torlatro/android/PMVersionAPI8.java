/*
 * Reads the display rotation and the app's external files directory through the shared PMActivity
 * instance, which must be set before either call.
 */
package dk.torlatro.android;

import java.io.File;

/**
 * Calls that exist from API level 8 on; callers check PMOS.API_LEVEL first.
 */
public class PMVersionAPI8
{
	public static int getRotation() {
		return PMActivity.instance.getWindowManager().getDefaultDisplay().getRotation();
	}

	public static File getExternalFilesDir(String type) {
		return PMActivity.instance.getExternalFilesDir(type);
	}
}
