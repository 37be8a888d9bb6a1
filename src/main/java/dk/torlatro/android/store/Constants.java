/*
 * Shared billing values.
 */
package dk.torlatro.android.store;

public class Constants {
    // Returned by a request that the market gave no request id for
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
