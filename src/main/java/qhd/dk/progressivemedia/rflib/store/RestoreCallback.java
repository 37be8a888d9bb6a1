/*
 * After its task completes, asks the billing service to restore transactions unless the preference
 * flag recording an earlier successful restore is set.
 */
package qhd.dk.progressivemedia.rflib.store;

import android.content.Context;

import dk.torlatro.android.PMActivity;
import qhd.dk.progressivemedia.rflib.task.CompletionListener;
import qhd.dk.progressivemedia.rflib.task.Task;

final class RestoreCallback implements CompletionListener {
    @Override
    public void onComplete(Task task1) {
        if (!PMActivity.instance.getPreferences(Context.MODE_PRIVATE).getBoolean("PMInAppStore.transActionsRestored", false))
        	BillingManager.restoreTransactions();
    }
}
