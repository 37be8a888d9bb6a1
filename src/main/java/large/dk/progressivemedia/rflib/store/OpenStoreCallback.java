/*
 * Completes the job it is called back for, so the job returned by StoreManager.openStore()
 * succeeds without any store work.
 */
package large.dk.progressivemedia.rflib.store;

import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.JobListener;

final class OpenStoreCallback implements JobListener {
    @Override
    public void onJobFinished( AsyncJob job )
    {
        job.complete();
    }
}
