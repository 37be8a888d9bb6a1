/*
 * Posts an OpenUrlTask to the activity's UI thread, whatever thread calls openUrl.
 */
package qhd.dk.progressivemedia.rflib.web;

import dk.torlatro.android.PMActivity;

public final class UrlLauncher
{
	public static void openUrl(String url)
	{
		PMActivity.instance.runOnUiThread(new OpenUrlTask(url));
	}
}
