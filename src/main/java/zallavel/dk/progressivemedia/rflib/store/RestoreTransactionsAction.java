/*
 * When its task runs, asks the billing service to restore past transactions unless a stored
 * preference says a restore already succeeded. StoreManager.onResponse sets that preference after
 * a successful restore.
 */
package zallavel.dk.progressivemedia.rflib.store;

import android.app.Activity;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import zallavel.dk.progressivemedia.rflib.task.Task;
import zallavel.dk.progressivemedia.rflib.task.TaskHandler;

final class RestoreTransactionsAction implements TaskHandler {
	@Override
	public final void onComplete( Task task )
	{
		SharedPreferences shared = PMActivity.instance.getPreferences(Activity.MODE_PRIVATE);
		boolean transActionsRestored = shared.getBoolean("PMInAppStore.transActionsRestored", false );
		if ( !transActionsRestored )
			StoreManager.restoreTransactions();
	}
}
