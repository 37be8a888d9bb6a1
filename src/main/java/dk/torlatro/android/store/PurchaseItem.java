/*
 * Maps the market's numeric purchase state to a name by its position.
 */
package dk.torlatro.android.store;

/**
 * The state of a purchase, in the order of the market's purchaseState values.
 */
public enum PurchaseItem {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseItem fromState(int state) {
        // A state outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return values()[state];
    }
}
