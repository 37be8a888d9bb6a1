/*
 * Single-method callback that hands an implementer the SKU string of a purchase.
 */
package normal.dk.progressivemedia.rflib.billing;

public interface PurchaseListener {
    void onPurchased(String sku);
}
