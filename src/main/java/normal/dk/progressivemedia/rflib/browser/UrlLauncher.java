/*
 * Opens a URL by posting a BrowserLaunchTask to the activity's UI thread.
 */
package normal.dk.progressivemedia.rflib.browser;

import dk.torlatro.android.PMActivity;

public final class UrlLauncher {
	public static void openUrl(String url) {
		PMActivity.instance.runOnUiThread(new BrowserLaunchTask(url));
	}
}
