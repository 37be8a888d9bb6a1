/*
 * An AsyncJob with one flag. StoreManager.notifyPurchase sets the flag, and processRequest reads
 * it to choose between completing the job and restoring transactions.
 */
package large.dk.progressivemedia.rflib.store;

import large.dk.progressivemedia.rflib.job.AsyncJob;

public final class PurchaseSession extends AsyncJob
{
    public boolean responded = false;
}
