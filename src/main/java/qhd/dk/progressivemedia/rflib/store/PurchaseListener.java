/*
 * Single-method callback that hands an implementer a purchased product's id string.
 */
package qhd.dk.progressivemedia.rflib.store;

public interface PurchaseListener {
    void onPurchased(String productId);
}
