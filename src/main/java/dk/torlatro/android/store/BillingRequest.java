/*
 * A request either runs at once through the bound market binder or joins
 * BillingService.pendingRequests until onServiceConnected drains that queue. When execute returns
 * a request id of 0 or more, the request is filed in sentRequests under that id. BillingService
 * later removes it there when the matching RESPONSE_CODE broadcast arrives, and calls onResponse.
 * Subclasses supply execute and build their Bundle from makeRequestBundle.
 */
package dk.torlatro.android.store;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * One request to the market's billing service. It runs at once when the service is bound, or is
 * queued until the binding is made; its answer arrives later as a RESPONSE_CODE broadcast.
 */
public abstract class BillingRequest {
    private final BillingService service;
    // The product a purchase request is for; the receivers read it through this base class.
    public String itemId;

    public BillingRequest(BillingService service, int startId) {
        this.service = service;
    }

    /**
     * Runs the request, binding to the market first if needed. Returns false when the market's
     * billing service can't be bound.
     */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        if (service.bindToMarketBillingService()) {
            BillingService.pendingRequests.add(this);
            return true;
        }
        return false;
    }

    /**
     * Returns false only when no market binder is held. A RemoteException still counts as run,
     * because onError has already dealt with it.
     */
    boolean runIfConnected() {
        if (BillingService.marketService == null) {
            return false;
        }
        try {
            long requestId = execute();
            // A negative id, such as the -1 default, can't be matched to a later broadcast, so
            // such a request is not tracked.
            if (requestId >= 0) {
                BillingService.sentRequests.put(requestId, this);
            }
        } catch (RemoteException e) {
            onError(e);
        }
        return true;
    }

    /**
     * Clearing marketService makes the next runIfConnected return false, so later requests rebind
     * instead of calling the failed binder.
     */
    protected void onError(RemoteException err) {
        Log.w("BillingService", "remote billing service crashed");
        BillingService.marketService = null;
    }

    /**
     * Called by BillingService with the code from the RESPONSE_CODE broadcast that carries this
     * request's id; the base version does nothing.
     */
    protected void onResponse(ResponseCode responseCode) {
    }

    protected abstract long execute() throws RemoteException;

    /**
     * Every request carries these three keys, and subclasses add their own fields before sending.
     */
    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", service.getPackageName());
        return request;
    }

    protected void logResponseCode(String method, Bundle response) {
        // A missing RESPONSE_CODE key reads as 0, which maps to RESULT_OK.
        ResponseCode responseCode = ResponseCode.fromCode(response.getInt("RESPONSE_CODE"));
        Log.i("BillingService", method + " received " + responseCode);
    }
}
