/*
 * Callback that receives the sku of a product once it is bought.
 */
package zallavel.dk.progressivemedia.rflib.store;

public interface PurchaseListener {
	void onPurchased( String sku );
}
