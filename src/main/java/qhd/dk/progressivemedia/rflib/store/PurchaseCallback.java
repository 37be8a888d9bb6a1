/*
 * When a purchase task completes, it becomes BillingManager's current request and a purchase is
 * requested; if the service refuses, the task fails and the request is cleared.
 */
package qhd.dk.progressivemedia.rflib.store;

import qhd.dk.progressivemedia.rflib.task.CompletionListener;
import qhd.dk.progressivemedia.rflib.task.Task;

final class PurchaseCallback implements CompletionListener {
    private String    productId;

    PurchaseCallback(String itemId) {
        productId = itemId;
    }

    @Override
    public void onComplete(Task task) {
    	BillingManager.currentRequest = (PurchaseTransaction) task;
    	if (!BillingManager.billingService.requestPurchase(productId, null)) {
			task.fail();
			BillingManager.currentRequest = null;
        }        
    }
    
}
