/*
 * Answers a price request from StoreManager's local product table instead of the billing service.
 * It places a Price built from the stored figure into the task payload, or fails the task when the
 * SKU is not listed.
 */
package zallavel.dk.progressivemedia.rflib.store;

import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.task.PayloadTask;
import zallavel.dk.progressivemedia.rflib.task.Task;
import zallavel.dk.progressivemedia.rflib.task.TaskHandler;

final class PriceRequestAction implements TaskHandler {
	
	private String sku;

	PriceRequestAction( String sku )
	{
		this.sku = sku;
	}

	
	@Override
	public final void onComplete( Task task )
	{
		PayloadTask payload = (PayloadTask) task;
		int index = -1;
		// Uses the first match; the index addresses skus, itemCodes and prices together.
		for ( int i=0 ; i<StoreManager.skus.length ; i++ )
		{
			if ( StoreManager.skus[i].equals(sku) )
			{
				index = i;
				break;
			}
		}
		if( index < 0 )
		{
			payload.fail();
			return;
		}
		
		StringTable.getString(StoreManager.itemCodes[index]);
		// Uses the float's string form, so 0.99f becomes "0.99".
		String price = "" + StoreManager.prices[index];
		payload.setPayload( new Price(price,"DKK") );
		payload.succeed();
	}

}
