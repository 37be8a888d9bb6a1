/*
 * Starts a billing purchase when a purchase task runs. It makes that task StoreManager's current
 * request so billing responses can finish it later.
 */
package normal.dk.progressivemedia.rflib.billing;

import normal.dk.progressivemedia.rflib.task.CompletionHandler;
import normal.dk.progressivemedia.rflib.task.LoadTask;

final class PurchaseCallback implements CompletionHandler {

    private String sku;
    PurchaseCallback(String sku) {
        this.sku = sku;
    }

    @Override
    public final void onFinished(LoadTask loadTask) {
        // Set before the billing call so responses find this task; the cast holds because
        // createRequest attaches this handler only to a PurchaseRequest.
        StoreManager.currentRequest = (PurchaseRequest)loadTask;

        boolean requestPurchase = StoreManager.billingService.requestPurchase(sku, null);
        if (!requestPurchase) {
            // A refused request fails at once and is cleared; an accepted one stays pending.
            loadTask.fail();
            StoreManager.currentRequest = null;
        }
    }

}
