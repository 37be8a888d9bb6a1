/*
 * Runnable holding one URL; run starts an ACTION_VIEW intent for it from the shared activity, and
 * Browser posts it to the UI thread.
 */
package zallavel.dk.progressivemedia.rflib.browser;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

final class OpenUrlTask implements Runnable
{
	OpenUrlTask( String url )
	{
		this.url = url;
	}
	@Override
	public final void run()
	{
		String string = "Launching in full browser: ";
		string += Uri.parse(url);
		
		PMActivity.instance.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
	}
	private String url;
}
