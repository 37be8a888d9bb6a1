/*
 * Bridges the game's task-based store API and the billing service. Static setup registers the
 * single instance as the service's response dispatcher, checks billing support and defines a
 * one-product table. Store requests are StoreRequest tasks scheduled on requestQueue, and the one
 * being served sits in pendingRequest. The billing callbacks processRequest, notifyPurchase and
 * onResponse succeed or fail that request and clear the slot. Purchases reach the listener through
 * a PurchasedEventTask queued on the GL thread.
 */
package zallavel.dk.progressivemedia.rflib.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingCallback;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseItem;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.ResponseCode;

import java.lang.reflect.Method;

import zallavel.dk.progressivemedia.rflib.task.PayloadTask;
import zallavel.dk.progressivemedia.rflib.task.Task;
import zallavel.dk.progressivemedia.rflib.task.TaskQueue;

public final class StoreManager implements BillingCallback
{
	private static TaskQueue requestQueue = new TaskQueue();
	private static StoreManager instance = new StoreManager();
	static PurchaseListener listener;
	
	/**
	 * Only one request is tracked; assigning a new one replaces any earlier one without finishing
	 * it.
	 */
	static StoreRequest pendingRequest = null;

	/**
	 * Shared across calls and refilled each time startIntentSender uses the reflective path.
	 */
	private static Object[] invokeArgs = new Object[5];

	/**
	 * Parameter types matching Activity.startIntentSender(IntentSender, Intent, int, int, int).
	 */
	private static final Class[] START_INTENT_SENDER_PARAMS = 
	{
		IntentSender.class,
		Intent.class,
		int.class,
		int.class,
		int.class
	};

	private static Method startIntentSenderMethod;
	     
	/**
	 * Looks the method up by reflection and leaves it null when the activity class lacks it, in
	 * which case startIntentSender falls back to PendingIntent.send. PMActivity.instance must
	 * exist before this class initializes.
	 */
	static 
	{
	     try 
	     {
	         startIntentSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", START_INTENT_SENDER_PARAMS );
	     } 
	     catch (SecurityException e) 
	     {
	         startIntentSenderMethod = null;                              
	     } 
	     catch (NoSuchMethodException e) 
	     {
	         startIntentSenderMethod = null;                              
	     }
	}	 
	
	static BillingService billingService;
	static String[] skus;
	static int[] itemCodes;
	static float[] prices;
	static {
		BillingService.ResponseDispatcher = instance;
		billingService = new BillingService();
		billingService.setContext(PMActivity.instance);
		billingService.checkBillingSupported();
		// Position i in skus, itemCodes and prices describes the same product.
		skus = new String[] { "com.quanenia.solarola.unlock" };
		itemCodes = new int[]{ 5505024 };
		prices = new float[]{ 0.99f };
	}
	
	/**
	 * The returned request is marked ready but has no scheduler set here.
	 */
	public static PayloadTask priceRequest( String sku )
	{
		PayloadTask request = new PayloadTask();
		request.markReady();
		request.setHandler( new PriceRequestAction(sku) );
		return request;
	}
	
	public static Task createRequest()
	{
		Task task = new Task();
		task.setHandler( new FinishRequestAction() );
		return task;
	}
	
	// ---
	public static void onResponse( PurchaseListener listener )
	{
		StoreManager.listener = listener;
		lastSku = null;
		pendingRequest = new StoreRequest();
		pendingRequest.setScheduler( requestQueue );
		pendingRequest.setHandler( new RestoreTransactionsAction() );
		pendingRequest.start();
	}
	
	private static String lastSku;
	
	/**
	 * Returns the request unstarted; the caller must start it.
	 */
	public static Task purchaseRequest( String sku )
	{
		Task request = new StoreRequest();
		request.setScheduler( requestQueue );
		request.setHandler( new PurchaseRequestAction(sku) );
		return request;
	}
	
////////////////////////////////////////////////////////////////////////////////
// BILLING
	
	
	public static void restoreTransactions(){
		billingService.restoreTransactions();
	}
	
	// Starts the billing intent, through startIntentSender when the activity has it
	@Override public final void startIntentSender(PendingIntent pendingIntent, Intent broadcastIntent) {
		if(startIntentSenderMethod != null){
			try 
			{
				// The three zero arguments are the intent flag mask, flag values and extra flags,
				// autoboxed into the array.
				invokeArgs[0] = pendingIntent.getIntentSender();
				invokeArgs[1] = broadcastIntent;
				invokeArgs[2] = 0;
				invokeArgs[3] = 0;
				invokeArgs[4] = 0;
				startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);	
			} 
			catch ( Exception e ) 
			{
				String text = "error starting activity: " + e;
			}
		} else {
			try {
				pendingIntent.send(PMActivity.instance, 0, broadcastIntent);
			} catch (PendingIntent.CanceledException e) {
				String text = "error starting activity:" + e;
			}
		}
 	}
	
	// Handles the response code received for a request
	@Override public final void processRequest(BillingRequest purchaseRequest, ResponseCode responseCode) {
		switch (responseCode)
		{
			// If notifyPurchase already flagged a purchase, the pending request succeeds.
			// Otherwise a restore is requested and the request stays pending for a later callback.
			case RESULT_OK:
			if (pendingRequest != null)
			{
				if (pendingRequest.purchaseCompleted) {
					pendingRequest.succeed();
					pendingRequest = null;
					return;
				}
				billingService.restoreTransactions();
			}
			break;
			
			case RESULT_USER_CANCELED:
				if ( pendingRequest != null )
				{
					pendingRequest.fail();
					pendingRequest = null;
				}
			break;
	
			case RESULT_SERVICE_UNAVAILABLE:
			case RESULT_BILLING_UNAVAILABLE:
			case RESULT_ITEM_UNAVAILABLE:
			case RESULT_DEVELOPER_ERROR:
			case RESULT_ERROR:
				if ( pendingRequest != null )
				{
					String text = responseCode+": "+purchaseRequest.itemId;
					pendingRequest.fail();
					pendingRequest = null;
				}
			break;
			// Other codes leave any pending request untouched.
			default:
				String text = "responseCodeReceived: " + responseCode + ": " + purchaseRequest.itemId;
			}
	}

	@Override public final void notifyPurchase(PurchaseItem item, String id) {
		// The flag is set before the switch, so a notification of any item state counts, not only
		// PURCHASED.
		if (pendingRequest != null)
			pendingRequest.purchaseCompleted = true;
		switch (item){
			case PURCHASED:
	 			if(listener!=null) PMActivity.instance.queueEventOnGL(new PurchasedEventTask(id));
				break;
		}
 	}

	@Override public final void onResponse(ResponseCode responseCode) {
		if (responseCode == ResponseCode.RESULT_OK) {
			// Persisting the flag makes RestoreTransactionsAction skip the restore next time;
			// commit writes synchronously.
			SharedPreferences shared = PMActivity.instance.getPreferences(Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();  
			editor.putBoolean("PMInAppStore.transActionsRestored", true);
			editor.commit(); 
			if (pendingRequest != null)
			{
				pendingRequest.succeed();
				pendingRequest = null;
			}
		} else if ( pendingRequest != null ) {
			String text = "RestoreTransactions failed: "+responseCode;
			pendingRequest.fail();
			pendingRequest = null;
		}
	}
}
