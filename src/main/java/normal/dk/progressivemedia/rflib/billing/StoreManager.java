/*
 * Bridges game tasks to the billing service: factory methods build tasks whose completion handlers
 * issue billing calls, and the BillingCallback methods finish those tasks as responses arrive. At
 * most one PurchaseRequest is tracked in currentRequest, and whichever callback completes or fails
 * it also clears it, so later responses are ignored until a new request is installed. A purchase
 * flows from createRequest to PurchaseCallback calling requestPurchase, then notifyPurchase
 * marking purchaseCompleted, then processRequest completing it on RESULT_OK. Class initialization
 * reads PMActivity.instance, so the activity must exist first.
 */
package normal.dk.progressivemedia.rflib.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingCallback;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseItem;
import dk.torlatro.android.store.ResponseCode;

import normal.dk.progressivemedia.rflib.task.LoadTask;
import normal.dk.progressivemedia.rflib.task.ResultTask;
import normal.dk.progressivemedia.rflib.task.TaskQueue;

import java.lang.reflect.Method;

public final class StoreManager implements BillingCallback {
    private static Method startIntentSenderMethod;
    static BillingService billingService;

    /**
     * skus, skuCodes and skuPrices are parallel arrays; PriceLookupCallback finds a SKU's index
     * here and reads the other two arrays at that index.
     */
    static String[] skus;
    static int[] skuCodes;
    static float[] skuPrices;

    static PurchaseListener listener;
    private static TaskQueue baseRequest = new TaskQueue();

    private static StoreManager instance = new StoreManager();
    static PurchaseRequest currentRequest = null;
    /**
     * Shared argument array for the reflective call; all five slots are overwritten on every call.
     */
    private static Object[] invokeArgs = new Object[5];
    private static String pendingSku;
    private static final Class[] startIntentSenderParams = new Class[]{
        IntentSender.class, Intent.class,
        int.class, int.class, int.class,
    };

    static {
        // Activity.startIntentSender is looked up reflectively; when it is missing, PendingIntent.send is used instead
        try {
            startIntentSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", startIntentSenderParams);
        } catch (SecurityException e) {
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            startIntentSenderMethod = null;
        }

        // Registered before the service is created so that its responses reach this instance's
        // callbacks.
        BillingService.ResponseDispatcher = instance;

        billingService = new BillingService();
        billingService.setContext(PMActivity.instance);
        billingService.checkBillingSupported();

        skus = new String[] {
            "com.quanenia.solarola.unlock"
        };

        skuCodes = new int[] {
            5505024
        };

        skuPrices = new float[] {
            0.99f
        };
    }

    /**
     * The returned task resolves to a PriceInfo for storeCode, or fails if storeCode is not in
     * skus; its completion is deferred to that handler.
     */
    public static ResultTask createPurchase(String storeCode) {
        ResultTask task = new ResultTask();
        task.deferCompletion();
        task.setListener(new PriceLookupCallback(storeCode));
        return task;
    }

    public static LoadTask createStoreOpen() {
        LoadTask task = new LoadTask();
        task.setListener(new OpenRequestCallback());
        return task;
    }

    /**
     * Installs the listener and starts an opening request whose handler may trigger a transaction
     * restore; onResponse later completes or fails it. This replaces whatever currentRequest held.
     */
    public static void open(PurchaseListener purchaseManager) {
        listener = purchaseManager;
        pendingSku = null;
        currentRequest = new PurchaseRequest();
        currentRequest.setSink(baseRequest);
        currentRequest.setListener(new RestoreOnStartCallback());
        currentRequest.start();
    }

    /**
     * The returned request is not started here; when its handler runs, it becomes currentRequest
     * and asks the service to buy sku.
     */
    public static LoadTask createRequest(String sku) {
        PurchaseRequest request = new PurchaseRequest();
        request.setSink(baseRequest);
        request.setListener(new PurchaseCallback(sku));
        return request;
    }

    public static void refresh() {
        billingService.restoreTransactions();
    }

    @Override
    public final void startIntentSender(PendingIntent intent, Intent fillInIntent) {
        // Reflective path: passes the pending intent's sender, the fill-in intent and 0 for each
        // of the three int parameters, in the order given by startIntentSenderParams.
        if (startIntentSenderMethod != null) {
            try {
                invokeArgs[0] = intent.getIntentSender();
                invokeArgs[1] = fillInIntent;
                invokeArgs[2] = 0;
                invokeArgs[3] = 0;
                invokeArgs[4] = 0;
                startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
            } catch (Exception e) {
                String message = "error starting activity: " + e;
            }
        } else {
            try {
                // Fallback sends the pending intent directly with result code 0.
                intent.send(PMActivity.instance, 0, fillInIntent);
            } catch (PendingIntent.CanceledException e) {
                String message = "error starting activity:" + e;
            }
        }
    }

    @Override
    public final void processRequest(BillingRequest request, ResponseCode response_code) {
        switch (response_code) {
            case RESULT_OK:
                // RESULT_OK alone does not finish a purchase: without a prior notifyPurchase it
                // starts a restore, and onResponse then decides the outcome.
                if (currentRequest != null) {
                    if (currentRequest.purchaseCompleted) {
                        currentRequest.complete();
                        currentRequest = null;
                    } else {
                        billingService.restoreTransactions();
                    }
                }
                break;
            case RESULT_USER_CANCELED:
                if (currentRequest != null) {
                    currentRequest.fail();
                    currentRequest = null;
                }
                break;
            // All service-side errors fail and clear the pending request in the same way.
            case RESULT_ERROR:
            case RESULT_SERVICE_UNAVAILABLE:
            case RESULT_BILLING_UNAVAILABLE:
            case RESULT_DEVELOPER_ERROR:
                if (currentRequest != null) {
                    String message = response_code + ": " + request.itemId;
                    currentRequest.fail();
                    currentRequest = null;
                }
                break;
            case RESULT_ITEM_UNAVAILABLE:
                if (currentRequest != null) {
                    currentRequest.fail();
                    currentRequest = null;
                }
                break;
            default:
                String message = "responseCodeReceived: " + response_code + ": " + request.itemId;
                break;
        }
    }

    @Override
    public final void notifyPurchase(PurchaseItem item, String sku) {
        // The flag is set for any item state, not only PURCHASED, so a following RESULT_OK
        // completes the request in either case.
        if (currentRequest != null) {
            currentRequest.purchaseCompleted = true;
        }

        switch (item) {
            case PURCHASED:
                // The listener is reached through queueEventOnGL, not called directly from this
                // callback.
                if (listener != null) {
                    PMActivity.instance.queueEventOnGL(new PurchasedEventRunnable(sku));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResponse(ResponseCode responseCode) {
        // The successful restore is recorded before the request completes, so
        // RestoreOnStartCallback skips the restore on later opens; commit writes synchronously.
        if (responseCode == ResponseCode.RESULT_OK) {
            SharedPreferences pref = PMActivity.instance.getPreferences(0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("PMInAppStore.transActionsRestored", true);
            editor.commit();

            if (currentRequest != null) {
                currentRequest.complete();
                currentRequest = null;
            }
        } else {
            // Any other code fails the request and leaves the flag unset, so the next open
            // retries.
            if (currentRequest != null) {
                String message = "RestoreTransactions failed: " + responseCode;
                currentRequest.fail();
                currentRequest = null;
            }
        }
    }
}
