/*
 * Connects the game's task queue to the in-app billing service, with one static instance
 * registered as the service's response dispatcher. Class initialisation looks up the activity's
 * startIntentSender by reflection, creates and wires the service, checks billing support and fills
 * the product tables. Purchase and restore tasks become currentRequest, the one pending
 * transaction. The three service callbacks settle it by calling succeed or fail and then clearing
 * it. Purchases reach the game through the stored PurchaseListener, run on the GL thread.
 */
package qhd.dk.progressivemedia.rflib.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingCallback;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseItem;
import dk.torlatro.android.store.ResponseCode;

import java.lang.reflect.Method;

import qhd.dk.progressivemedia.rflib.task.DataTask;
import qhd.dk.progressivemedia.rflib.task.Task;
import qhd.dk.progressivemedia.rflib.task.TaskQueue;

public final class BillingManager implements BillingCallback {
    /**
     * Only one transaction is tracked at a time; starting another replaces it, and every path that
     * settles it also resets it to null.
     */
    static PurchaseTransaction      currentRequest = null;
    static BillingService           billingService;
    private static String           lastProduct;
    /**
     * productIds, productCodes and productPrices are parallel arrays that share the same product
     * index.
     */
    static String[]                 productIds;
    static int[]                    productCodes;
    static float[]                  productPrices;
    static PurchaseListener         callback;
    private static BillingManager   instance = new BillingManager();
    private static TaskQueue        queue = new TaskQueue();
    private static Method           startIntentSenderMethod;
    /**
     * Matches the five parameters of Activity.startIntentSender: an IntentSender, a fill-in Intent
     * and three int flag arguments.
     */
    private static final Class[]    startSenderParamTypes = new Class[]{android.content.IntentSender.class, android.content.Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
    private static Object[]         invokeArgs = new Object[5];
    
    static {
        try {
			// When the lookup fails the method stays null, and startIntentSender falls back to
			// PendingIntent.send.
			startIntentSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", startSenderParamTypes);
		} catch (SecurityException e) {
			startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
    	// The dispatcher and context are set up before checkBillingSupported() is called.
    	BillingService.ResponseDispatcher = instance;
    	billingService = new BillingService();
    	billingService.setContext(PMActivity.instance);
    	billingService.checkBillingSupported();
        produceProductNames();
    }

    public static DataTask queryPrice(String itemId) {
        DataTask task = new DataTask();
        // Marked prepared up front; PriceQueryCallback supplies the price when the task completes,
        // or fails the task for an unknown id.
        task.markPrepared();
        task.setCompletionListener(new PriceQueryCallback(itemId));
        return task;
    }
    
    public static Task createRestoreTask() {
    	Task result = new Task();
    	result.setCompletionListener(new ShowCallback());
    	return result;
    }

    /**
     * Stores the listener used for PURCHASED notifications and starts a transaction on the shared
     * queue. Once it completes, RestoreCallback asks for a restore unless one has already
     * succeeded.
     */
    public static void onResponse(PurchaseListener listener) {
        callback = listener;
        lastProduct = null;
        currentRequest = new PurchaseTransaction();
        currentRequest.setScheduler(queue);
        currentRequest.setCompletionListener(new RestoreCallback());
        currentRequest.start();
    }
    
    public static void restoreTransactions() {
        billingService.restoreTransactions();
    }

    /**
     * The task is only configured here, not started; when it completes, PurchaseCallback issues
     * the actual purchase request.
     */
    public static Task createPurchaseTask(String itemId) {
        Task task = new PurchaseTransaction();
        task.setScheduler(queue);
        task.setCompletionListener(new PurchaseCallback(itemId));
        return task;
    }

    @Override
    public void startIntentSender(PendingIntent pendingIntent,
            Intent intent) {
    	if (startIntentSenderMethod!=null)
    	{
	        try {
	        	// The mask, values and extra flag arguments are all 0, so the fill-in intent
	        	// changes no intent flags.
	        	invokeArgs[0] = pendingIntent.getIntentSender();
	        	invokeArgs[1] = intent;
	        	invokeArgs[2] = Integer.valueOf(0);
	        	invokeArgs[3] = Integer.valueOf(0);
	        	invokeArgs[4] = Integer.valueOf(0);
	            startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
	        } catch (Exception e) {
	            String message = "error starting activity: " + e;
	        }
        }
        else
        {
	        try {
	            // The fallback sends the pending intent with the activity as context, code 0 and
	            // the same fill-in intent.
	            pendingIntent.send(PMActivity.instance, 0, intent);
	        }
	        catch (PendingIntent.CanceledException ce) {
	            String message = "error starting activity:" + ce;
	        }
    	}
    }

    @Override
    public void processRequest(BillingRequest request, ResponseCode code) {
        switch (code) {
            // RESULT_OK succeeds only if notifyPurchase has already marked the transaction
            // finished. Otherwise a restore is requested, and the restore response settles the
            // transaction.
            case RESULT_OK:
                if (currentRequest != null) {
                    if (currentRequest.finished) {
                        currentRequest.succeed();
                        currentRequest = null;
                    } else {
                    	billingService.restoreTransactions();
                    }
                }
                break;
            // Cancellation and unavailable items fail the transaction in the same way as the
            // service errors below.
            case RESULT_ITEM_UNAVAILABLE:
            case RESULT_USER_CANCELED:
                if (currentRequest != null) {
                    currentRequest.fail();
                    currentRequest = null;
                }
                break;
            case RESULT_SERVICE_UNAVAILABLE:
            case RESULT_BILLING_UNAVAILABLE:
            case RESULT_DEVELOPER_ERROR:
            case RESULT_ERROR:
                if (currentRequest != null) {
                    String message = code + ": " + request.itemId;
                    currentRequest.fail();
                    currentRequest = null;
                }
                break;
            default:
                {
                    String message = "responseCodeReceived: " + code + ": " + request.itemId;
                    break;
                }
        }
    }

    @Override
    public void notifyPurchase(PurchaseItem purchaseItem, String itemId) {
        // Marked finished before the purchase state is checked, so a later RESULT_OK succeeds even
        // for cancelled or refunded items.
        if (currentRequest != null) {
            currentRequest.finished = true;
        }
        switch (purchaseItem) {
            case PURCHASED:
                if (callback != null) {
                	// The listener runs on the GL thread rather than on the billing callback's
                	// thread.
                	PMActivity.instance.queueEventOnGL(new PurchasedEventRunnable(itemId));
                }
                break;
            case CANCELED:
            case REFUNDED:
            default:
            	break;
        }
    }

    @Override
    public void onResponse(ResponseCode responsecode) {
        // An OK restore is remembered in private preferences, which stops RestoreCallback from
        // requesting another restore.
        if (responsecode == ResponseCode.RESULT_OK) {
        	SharedPreferences prefs = PMActivity.instance.getPreferences(Context.MODE_PRIVATE);
            prefs.edit().putBoolean("PMInAppStore.transActionsRestored", true).commit();
            if (currentRequest != null) {
                currentRequest.succeed();
                currentRequest = null;
            }
        } else {
            if (currentRequest != null) {
                String message = "RestoreTransactions failed: " + responsecode;
                currentRequest.fail();
                currentRequest = null;
            }
        }
    }

    private static void produceProductNames() {
    	// A single product: its id, a StringTable key and a price, all at index 0.
    	productIds = new String[1];
    	productIds[0] = "com.quanenia.solarola.unlock";
    	productCodes = new int[1];
    	productCodes[0] = 5505024;
    	productPrices = new float[1];
    	productPrices[0] = 0.99f;
    }
}
