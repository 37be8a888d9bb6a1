/*
 * Carries a purchased SKU to the store listener; StoreManager queues it to run on the GL thread.
 */
package normal.dk.progressivemedia.rflib.billing;

final class PurchasedEventRunnable implements Runnable {
    private String sku;

    PurchasedEventRunnable(String sku) {
        this.sku = sku;
    }

    @Override
    public final void run() {
        StoreManager.listener.onPurchased(sku);
    }
}
