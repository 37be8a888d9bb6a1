/*
 * Runnable that opens the stored URL with an android.intent.action.VIEW intent from the shared
 * activity; BrowserLauncher posts it to the UI thread.
 */
package large.dk.progressivemedia.rflib.browser;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

final class BrowserIntentTask implements Runnable {

    private String url;

    BrowserIntentTask(String url) {
        this.url = url;
    }

    @Override
    public final void run() {
        String msg = "Launching in full browser: " + Uri.parse(url);
        PMActivity.instance.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }
}
