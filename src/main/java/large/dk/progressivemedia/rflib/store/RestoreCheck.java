/*
 * Requests a transaction restore until one has succeeded. When its job calls back, it reads the
 * preference flag that StoreManager.onResponse sets after a successful restore, and calls
 * restoreTransactions only while that flag is false. It never finishes the job itself; onResponse
 * or processRequest does.
 */
package large.dk.progressivemedia.rflib.store;

import android.content.Context;

import dk.torlatro.android.PMActivity;

import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.JobListener;

final class RestoreCheck implements JobListener
{
    @Override
    public void onJobFinished( AsyncJob job )
    {
        boolean restored = PMActivity.instance.getPreferences(
            Context.MODE_PRIVATE).getBoolean(
                "PMInAppStore.transActionsRestored", false );
        if( !restored )
            StoreManager.restoreTransactions();
    }
}
