/*
 * Starts a billing purchase for one SKU when its task runs. The task becomes StoreManager's
 * pending request before the call, so billing callbacks can finish it later. If the service
 * rejects the request at once, the task fails and the pending slot is cleared.
 */
package zallavel.dk.progressivemedia.rflib.store;

import zallavel.dk.progressivemedia.rflib.task.Task;
import zallavel.dk.progressivemedia.rflib.task.TaskHandler;

final class PurchaseRequestAction implements TaskHandler 
{
	private String sku;

	PurchaseRequestAction( String sku )
	{
		this.sku = sku;
	}
	@Override
	public final void onComplete( Task task )
	{
		StoreRequest request = (StoreRequest) task;
		StoreManager.pendingRequest = request;
		boolean success;
		
		success = StoreManager.billingService.requestPurchase(sku, null);
		if ( !success )
		{
			task.fail();
			StoreManager.pendingRequest = null;
			return;
		}
	}
}
