/*
 * Handles the market's in-app billing protocol. Public calls and forwarded broadcasts each become
 * a BillingRequest that runs on the bound market binder or waits for it. An IN_APP_NOTIFY asks for
 * the purchase details. The PURCHASE_STATE_CHANGED reply is checked by Security, reported to
 * ResponseDispatcher, and confirmed back to the market. A RESPONSE_CODE broadcast is matched
 * through sentRequests to the request that caused it. The binder, the queue and the sent map are
 * static, so every instance shares them.
 */
package dk.torlatro.android.store;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.prisavia.PurchaseRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Talks to the market's billing service: binds it, runs the queued requests, and turns its
 * answers and broadcasts (forwarded by BillingReceiver) into calls on ResponseDispatcher.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /**
     * Null until onServiceConnected, and null again after a disconnect or a failed remote call;
     * requests test it to choose between running and queueing.
     */
    public static IMarketBillingService marketService;
    // The game's receiver of billing events
    public static BillingCallback ResponseDispatcher;

    /**
     * Requests waiting for the binding, run in arrival order by onServiceConnected.
     */
    static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests sent but not yet answered, keyed by the market's request id; each entry is removed
     * when its RESPONSE_CODE arrives.
     */
    static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Gives this object a base context, so that bindService and getPackageName work when it is
     * used without being started as a service.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    void handleCommand(Intent intent, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            // The single notification id is wrapped in a one-element array, because the request
            // sends a list.
            String[] notifyIds = { intent.getStringExtra("notification_id") };
            new GetPurchaseInformationRequest(this, startId, notifyIds).runRequest();
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id reads as -1, which never matches, because only ids of 0 or more
            // are stored.
            BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1));
            if (request != null) {
                // A missing response_code falls back to the ordinal of RESULT_ERROR.
                request.onResponse(ResponseCode.fromCode(
                        intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
            }
        }
    }

    boolean bindToMarketBillingService() {
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            // Setting the market's package makes the bind intent explicit.
            return bindService(intent.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception: " + e);
            return false;
        }
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupportedRequest(this).runRequest();
    }

    public boolean requestPurchase(String itemId, String developerPayload) {
        return new RequestPurchaseRequest(this, itemId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactionsRequest(this).runRequest();
    }

    // Only purchases whose signature verifies are handed on, then confirmed to the market.
    private void purchaseStateChanged(int startId, String signedData, String signature) {
        // Null means the signature, the JSON or the nonce failed, and then nothing is reported or
        // confirmed.
        List<PurchaseRecord> purchases = Security.verifyPurchase(signedData, signature);
        if (purchases == null) {
            return;
        }
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (PurchaseRecord purchase : purchases) {
            if (purchase.notifyId != null) {
                notifyIds.add(purchase.notifyId);
            }
            // Every verified order is reported with its state, including canceled and refunded
            // ones, not only completed purchases.
            ResponseDispatcher.notifyPurchase(purchase.item, purchase.itemId);
        }
        if (!notifyIds.isEmpty()) {
            // Only orders that carried a notification id are confirmed, and all of them go in one
            // request.
            new ConfirmNotificationsRequest(this, startId, notifyIds.toArray(new String[0])).runRequest();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Requests are drained front to back, and each one leaves the queue only after it has run.
        marketService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        while ((request = pendingRequests.peek()) != null) {
            // If one request's remote call fails, onError clears marketService, and the request
            // after it then finds no binder. The loop rebinds and stops, leaving that request at
            // the head for the next connection.
            if (!request.runIfConnected()) {
                bindToMarketBillingService();
                return;
            }
            pendingRequests.remove();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Requests made after this are queued and trigger a new bind.
        marketService = null;
    }
}
