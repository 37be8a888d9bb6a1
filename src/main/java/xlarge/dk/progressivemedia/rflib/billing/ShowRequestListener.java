/*
 * Callback for createShowRequest's job. It marks the job succeeded as soon as it completes and
 * does nothing else.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import xlarge.dk.progressivemedia.rflib.job.Callback;
import xlarge.dk.progressivemedia.rflib.job.Job;

final class ShowRequestListener
  implements Callback
{
  @Override
  public final void onComplete(Job paramJob)
  {
    paramJob.markSucceeded();
  }
}
