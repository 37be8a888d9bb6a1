/*
 * A Runnable queued by notifyPurchase that passes its stored string to
 * StoreManager.listener.onPurchased. It is queued only when listener is set.
 */
package large.dk.progressivemedia.rflib.store;

final class PurchasedNotifier implements Runnable
{
    private String sku;

    PurchasedNotifier( String sku )
    {
        this.sku = sku;
    }

    @Override
    public void run()
    {
        StoreManager.listener.onPurchased( sku );
    }
}
