/*
 * A Runnable that starts an ACTION_VIEW intent for its stored URL from PMActivity.instance, and
 * Browser.openUrl posts it to the UI thread.
 */
package xlarge.dk.progressivemedia.rflib.browser;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

final class UrlOpenTask implements Runnable
{
    private String url;

    UrlOpenTask( String url )
    {
        this.url = url;
    }

    @Override
    public final void run()
    {
        String message = "Launching in full browser: " + Uri.parse( url );
        PMActivity.instance.startActivity( new Intent( "android.intent.action.VIEW", Uri.parse( url ) ) );
    }
}
