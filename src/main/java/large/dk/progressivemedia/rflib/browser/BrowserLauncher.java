/*
 * Opens a URL externally by posting a BrowserIntentTask to the activity's UI thread.
 */
package large.dk.progressivemedia.rflib.browser;

import dk.torlatro.android.PMActivity;

public final class BrowserLauncher {

    public static void openUrl(String url) {
        PMActivity.instance.runOnUiThread(new BrowserIntentTask(url));
    }
}
