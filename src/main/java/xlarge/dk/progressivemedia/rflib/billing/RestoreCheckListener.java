/*
 * Callback for the job that init starts. It asks PurchaseManager to restore transactions unless
 * the preference flag, which onResponse sets after a successful restore, is already true.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import dk.torlatro.android.PMActivity;

import xlarge.dk.progressivemedia.rflib.job.Callback;
import xlarge.dk.progressivemedia.rflib.job.Job;

final class RestoreCheckListener
  implements Callback
{
  @Override
  public final void onComplete(Job paramJob)
  {
    if (!PMActivity.instance.getPreferences(0).getBoolean("PMInAppStore.transActionsRestored", false))
      PurchaseManager.restoreTransactions();
  }
}
