/*
 * Opens the stored URL with a VIEW intent started from the activity; UrlLauncher posts it to the
 * UI thread.
 */
package qhd.dk.progressivemedia.rflib.web;

import android.content.Intent;
import android.net.Uri;

import dk.torlatro.android.PMActivity;

final class OpenUrlTask
  implements Runnable
{
  private String url;

  OpenUrlTask(String openUrl)
  {
    this.url = openUrl;
  }

  @Override
  public final void run()
  {
    String str = "Launching in full browser: " + Uri.parse(this.url);
    // The system picks the handler for the parsed URI.
    PMActivity.instance.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
  }
}
