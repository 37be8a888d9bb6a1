/*
 * Starts the purchase of one item. It sends a REQUEST_PURCHASE bundle with the item id and the
 * optional payload, then hands the returned PURCHASE_INTENT to the response dispatcher for
 * launching. The later response code goes to the dispatcher's processRequest together with this
 * request.
 */
package dk.torlatro.android.store;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public final class RequestPurchaseRequest extends BillingRequest {
    private String developerPayload;

    public RequestPurchaseRequest(BillingService service, String itemId, String developerPayload) {
        super(service, -1);
        // itemId is a field inherited from BillingRequest, not declared here.
        this.itemId = itemId;
        this.developerPayload = developerPayload;
    }

    @Override
    protected void onResponse(ResponseCode response) {
        BillingService.ResponseDispatcher.processRequest(this, response);
    }
    @Override
    protected long execute() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", itemId);
        // Note that the developer payload is optional.
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        PendingIntent pendingIntent
                = response.getParcelable("PURCHASE_INTENT");
        // Without a pending intent there is nothing to launch, so the invalid request id is
        // returned and REQUEST_ID is never read.
        if (pendingIntent == null) {
            Log.e("BillingService", "Error with requestPurchase");
            return Constants.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        Intent intent = new Intent();
        BillingService.ResponseDispatcher.startIntentSender(pendingIntent, intent);
        return response.getLong("REQUEST_ID",
                Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
}
