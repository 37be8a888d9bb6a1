/*
 * Asks the market billing service to resend past transactions, tagging the request with a fresh
 * nonce from Security. The resulting response code is passed to the dispatcher's onResponse.
 */
package dk.torlatro.android.store;

import android.os.Bundle;
import android.os.RemoteException;

public final class RestoreTransactionsRequest extends BillingRequest {
    /**
     * Held in a field so that onError can remove this nonce when the remote call throws.
     */
    private long nonce;

    public RestoreTransactionsRequest(BillingService service) {
        super(service, -1);
    }

    @Override
    protected long execute() throws RemoteException {
        nonce = Security.generateNonce();
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", nonce);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("restoreTransactions", response);
        return response.getLong("REQUEST_ID",
                Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    protected void onError(RemoteException err) {
        super.onError(err);
        // Remove the nonce that was generated for the failed request.
        Security.removeNonce(nonce);
    }


    @Override
    protected void onResponse(ResponseCode response) {
        BillingService.ResponseDispatcher.onResponse(response);
    }
}
