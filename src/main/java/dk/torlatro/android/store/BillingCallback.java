/*
 * Billing event hooks for launching a pending intent, for a request's response code, for an item
 * purchase notice and for a bare response code.
 */
package dk.torlatro.android.store;

import android.app.PendingIntent;
import android.content.Intent;

public interface BillingCallback {
    public void startIntentSender(PendingIntent pendingIntent,
                                          Intent intent);

    public void processRequest(BillingRequest request, ResponseCode responseCode);

    public void notifyPurchase(PurchaseItem item, String productId);

    public void onResponse(ResponseCode responseCode);
}
