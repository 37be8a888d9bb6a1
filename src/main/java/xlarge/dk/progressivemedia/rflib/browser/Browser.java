/*
 * Hands a URL to a UrlOpenTask run on PMActivity's UI thread.
 */
package xlarge.dk.progressivemedia.rflib.browser;

import dk.torlatro.android.PMActivity;

public final class Browser
{
    public static void openUrl( String url )
    {
        PMActivity.instance.runOnUiThread( new UrlOpenTask( url ) );
    }
}
