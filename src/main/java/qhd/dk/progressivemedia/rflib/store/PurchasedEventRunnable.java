/*
 * Passes the purchased product id to BillingManager's stored listener when run on the GL thread.
 */
package qhd.dk.progressivemedia.rflib.store;

final class PurchasedEventRunnable implements Runnable {
    private String    productId;

    PurchasedEventRunnable(String itemId) {
        productId = itemId;
    }

    @Override
    public void run() {
    	BillingManager.callback.onPurchased(productId);
    }
}
