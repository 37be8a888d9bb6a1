/*
 * Runnable that opens its URL in an external viewer by starting an ACTION_VIEW intent from the
 * shared activity instance.
 */
package normal.dk.progressivemedia.rflib.browser;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

final class BrowserLaunchTask implements Runnable {
	private String url;

	BrowserLaunchTask(String url) {
		this.url = url;
	}

	@Override
	public final void run() {
		String message = "Launching in full browser: " + Uri.parse(url);
		// Starts the activity directly, so it is meant to run on the UI thread, where UrlLauncher
		// posts it.
		PMActivity.instance
				.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
	}
}
