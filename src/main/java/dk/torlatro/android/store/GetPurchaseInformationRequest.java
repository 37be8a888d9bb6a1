/*
 * Asks the market for the details of the given notifications. A fresh nonce is registered with
 * Security before the call. The signed reply then arrives as a PURCHASE_STATE_CHANGED broadcast,
 * and verifyPurchase accepts it only if it echoes that nonce.
 */
package dk.torlatro.android.store;

import android.os.Bundle;
import android.os.RemoteException;

final class GetPurchaseInformationRequest extends BillingRequest {
    private long nonce;
    private final String[] notifyIds;

    public GetPurchaseInformationRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    @Override
    protected long execute() throws RemoteException {
        // The nonce is registered before the call is sent, so a reply can never arrive before it
        // is known.
        nonce = Security.generateNonce();
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("getPurchaseInformation", response);
        return response.getLong("REQUEST_ID",
                Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    protected void onError(RemoteException err) {
        super.onError(err);
        // No reply will come after a failure, so the nonce is dropped from the known set.
        Security.removeNonce(nonce);
    }
}
