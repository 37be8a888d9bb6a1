/*
 * Starts a billing purchase for one product id when its job calls back. It records the job as
 * StoreManager's single current purchase, which the billing callbacks later complete or fail.
 */
package large.dk.progressivemedia.rflib.store;

import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.JobListener;

final class PurchaseRequest implements JobListener
{
    private String sku;

    PurchaseRequest( String sku )
    {
        this.sku = sku;
    }

    @Override
    public void onJobFinished( AsyncJob job )
    {
        // The cast holds because createPurchase attaches this listener only to a PurchaseSession.
        StoreManager.currentPurchase = (PurchaseSession)job;

        if( !StoreManager.billing.requestPurchase(sku, null) ) {
            // If the billing service rejects the request, the job fails at once and the slot is
            // cleared, so later billing replies do not touch it.
            job.fail();

            StoreManager.currentPurchase = null;
        }
    }
}
