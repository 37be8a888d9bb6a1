/*
 * Runs for the opening request and restores past transactions only if a preference flag says no
 * restore has succeeded yet.
 */
package normal.dk.progressivemedia.rflib.billing;

import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import normal.dk.progressivemedia.rflib.task.CompletionHandler;
import normal.dk.progressivemedia.rflib.task.LoadTask;

final class RestoreOnStartCallback implements CompletionHandler {
    @Override
    public final void onFinished(LoadTask loadTask) {
        SharedPreferences pref = PMActivity.instance.getPreferences(0);
        // StoreManager.onResponse sets this flag only after a RESULT_OK restore, so each open
        // retries the restore until one succeeds.
        boolean transActionsRestored = pref.getBoolean("PMInAppStore.transActionsRestored", false);
        if (!transActionsRestored) {
            StoreManager.refresh();
        }
    }
}
