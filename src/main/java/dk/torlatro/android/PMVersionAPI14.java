/*
 * Puts the given view's system bars into low-profile mode, which dims the status and navigation
 * icons.
 */
package dk.torlatro.android;

import android.view.View;

/**
 * Calls that exist from API level 14 on; callers check PMOS.API_LEVEL first.
 */
public class PMVersionAPI14
{
	// The view is null when the activity took its portrait path
	public static void setSystemUiVisibilityLowProfile(View view) {
		if( view != null )
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
