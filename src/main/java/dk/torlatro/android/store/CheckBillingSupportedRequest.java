/*
 * Sends a CHECK_BILLING_SUPPORTED bundle to the market billing service and logs the response code
 * that comes back.
 */
package dk.torlatro.android.store;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

final class CheckBillingSupportedRequest extends BillingRequest {
    public CheckBillingSupportedRequest(BillingService service) {
        super(service, -1);
    }

    @Override
    protected long execute() throws RemoteException {
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        // RESPONSE_CODE is read as an int and mapped to ResponseCode; if the key is absent, getInt
        // yields 0.
        ResponseCode responseCode = ResponseCode.fromCode(
                (int) response.getInt("RESPONSE_CODE"));
        Log.i("BillingService", "CheckBillingSupported response code: " +
                responseCode);
        Boolean billingSupported = false;
        switch (responseCode) {
            case RESULT_OK:
                billingSupported = true;
                break;
            default:
                break;
        }

        // The invalid request id constant is returned for every response code.
        return Constants.BILLING_RESPONSE_INVALID_REQUEST_ID;
    }
}
