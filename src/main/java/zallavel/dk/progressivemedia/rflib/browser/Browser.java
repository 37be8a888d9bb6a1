/*
 * Opens a URL by posting an OpenUrlTask to the activity's UI thread.
 */
package zallavel.dk.progressivemedia.rflib.browser;

import dk.torlatro.android.PMActivity;

public final class Browser
{
	public static void openUrl( String u )
	{
		PMActivity.instance.runOnUiThread( new OpenUrlTask(u) );
	}
}
