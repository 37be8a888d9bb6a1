/*
 * Connects the game to in-app purchases. init registers a listener with PurchaseManager once and
 * starts one price query per product id. The getters poll those query jobs without blocking.
 * onPurchased calls UnitFlags.lockAll for the matching product and saves. init must run before
 * getProductId or getProductName, since the job array starts null.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.dk.progressivemedia.rflib.billing.PurchaseListener;
import xlarge.dk.progressivemedia.rflib.billing.StringPair;
import xlarge.dk.progressivemedia.rflib.billing.PurchaseManager;
import xlarge.dk.progressivemedia.rflib.job.Job;
import xlarge.dk.progressivemedia.rflib.job.ResultJob;
import xlarge.dk.progressivemedia.rflib.storage.SaveStateSerializer;

public final class UnlockManager implements PurchaseListener
{
    private static String[] productIds;
    private static ResultJob[] unlocks;
    private static boolean initialized;
    
    public static Job getPurchase(final int n) {
        // A non-null job is already started when returned. A null job is returned as is.
        final Job purchaseItem = PurchaseManager.purchaseItem(UnlockManager.productIds[0]);
        if (purchaseItem != null) {
            purchaseItem.start();
        }
        return purchaseItem;
    }
    
    public static void init() {
        // The initialized guard keeps a second call from registering another listener or
        // restarting the queries.
        if (!UnlockManager.initialized) {
            PurchaseManager.init(new UnlockManager());
            PurchaseManager.createShowRequest().start();
            UnlockManager.initialized = true;
            UnlockManager.unlocks = new ResultJob[UnlockManager.productIds.length];
            for (int i = 0; i < UnlockManager.unlocks.length; ++i) {
                UnlockManager.unlocks[i] = (ResultJob)loadUnlock(i);
            }
        }
    }
    
    public static String getProductId() {
        // Returns the second string of the first finished, successful query. A finished query that
        // failed is restarted, so polling again retries it, and "" means nothing is ready yet.
        for (int i = 0; i < UnlockManager.productIds.length; ++i) {
            if (UnlockManager.unlocks[i].isFinished()) {
                if (UnlockManager.unlocks[i].isSucceeded()) {
                    return ((StringPair)UnlockManager.unlocks[i].getResult()).getSecond();
                }
                UnlockManager.unlocks[i] = (ResultJob)loadUnlock(i);
            }
        }
        return "";
    }
    
    public static String getProductName(final int n) {
        // Polls the same way as getProductId, but only slot 0, and returns the first string of the
        // pair.
        if (UnlockManager.unlocks[0].isFinished()) {
            if (UnlockManager.unlocks[0].isSucceeded()) {
                return ((StringPair)UnlockManager.unlocks[0].getResult()).getFirst();
            }
            UnlockManager.unlocks[0] = (ResultJob)loadUnlock(0);
        }
        return "";
    }
    
    private static Job loadUnlock(final int n) {
        Job queryPrice;
        if (n < 0 && n >= UnlockManager.productIds.length) {
            queryPrice = null;
        }
        else {
            queryPrice = PurchaseManager.queryPrice(UnlockManager.productIds[n]);
            if (queryPrice != null) {
                queryPrice.start();
            }
        }
        return queryPrice;
    }
    
    @Override
    public final void onPurchased(final String productId) {
        // Only a matching product id changes state. The save is written right after lockAll, so
        // the new flags persist.
        if (productId.equals(UnlockManager.productIds[0])) {
            UnitFlags.lockAll();
            SaveStateSerializer.serialize();
        }
    }
    
    static {
        UnlockManager.productIds = new String[] { "com.quanenia.solarola.unlock" };
        UnlockManager.initialized = false;
    }
}
