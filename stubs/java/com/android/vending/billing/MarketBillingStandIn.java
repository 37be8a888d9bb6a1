package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the market's billing service. Billing is supported, but nothing can be paid here:
 * every purchase ends as if the player had cancelled the checkout, and restoring finds nothing.
 * Answers arrive as the market's RESPONSE_CODE broadcasts.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private long lastRequestId;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Log.i("Market", method + (request.containsKey("ITEM_ID") ? " " + request.getString("ITEM_ID") : ""));
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = ++lastRequestId;
        response.putLong("REQUEST_ID", requestId);
        int answer = RESULT_OK;
        if ("REQUEST_PURCHASE".equals(method)) {
            // This intent wraps an empty Intent, so starting it opens no checkout screen, unlike
            // the market's purchase intent.
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            answer = RESULT_USER_CANCELED;
        }
        context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .setPackage(request.getString("PACKAGE_NAME"))
                .putExtra("request_id", requestId)
                .putExtra("response_code", answer));
        return response;
    }
}
