/*
 * A Runnable that StoreManager queues on the GL thread to tell the purchase listener that a SKU
 * was bought.
 */
package zallavel.dk.progressivemedia.rflib.store;

final class PurchasedEventTask implements Runnable {

	private String sku;
	
	PurchasedEventTask( String sku )
	{
		this.sku = sku;
	}
	
	@Override public final void run() {
		StoreManager.listener.onPurchased( this.sku );
	}

}
