/*
 * Sends the ids of handled purchase notifications to the market billing service in a
 * CONFIRM_NOTIFICATIONS request and returns the request id the service assigns.
 */
package dk.torlatro.android.store;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {
    private String[] notifyIds;

    /**
     * @param notifyIds notification IDs that correspond to notifications
     *     that have been verified
     */
    public ConfirmNotificationsRequest(BillingService service, int startId,
            String[] notifyIds) {
        // Keeps the caller's startId, where the other requests here pass -1.
        super(service, startId);
        this.notifyIds = notifyIds;
    }

    @Override
    protected long execute() throws RemoteException {
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        logResponseCode("confirmNotifications", response);
        // Falls back to the invalid request id when the response has no REQUEST_ID.
        return response.getLong("REQUEST_ID",
                Constants.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
}
