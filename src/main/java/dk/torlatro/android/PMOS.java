/*
 * Keeps the device's API level in one static field that the version-check classes test;
 * determineAPI only reads it again.
 */
package dk.torlatro.android;

import android.os.Build;

public class PMOS
{
	// Set at class load, as PMActivity reads it before any surface calls determineAPI
	public static int API_LEVEL = Build.VERSION.SDK_INT;

	public static void determineAPI() {
		API_LEVEL = Build.VERSION.SDK_INT;
	}
}
