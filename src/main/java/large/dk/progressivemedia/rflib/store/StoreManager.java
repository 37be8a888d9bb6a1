/*
 * Connects the game's asynchronous jobs to a BillingService. The static initializer looks up the
 * activity's startIntentSender by reflection, registers the single instance as the service's
 * response dispatcher and checks billing support, so PMActivity.instance must exist before first
 * use. Purchase and startup-restore jobs are held in currentPurchase, a single slot. The billing
 * callbacks processRequest, notifyPurchase and onResponse complete or fail whatever job it holds
 * and then clear it, so only one purchase or restore is tracked at a time.
 */
package large.dk.progressivemedia.rflib.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingCallback;
import dk.torlatro.android.store.BillingRequest;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.PurchaseItem;
import dk.torlatro.android.store.ResponseCode;

import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.CallbackQueue;
import large.dk.progressivemedia.rflib.job.Task;

import java.lang.reflect.Method;

public final class StoreManager implements BillingCallback {
    /**
     * Receives finished purchases. It is set by initialize, and notifyPurchase skips notification
     * while it is null.
     */
    static PurchaseListener listener;
    private static String pendingSku;
    /**
     * Shared sink given to every PurchaseSession created here; price and store-opening jobs are
     * not given one.
     */
    private static CallbackQueue queue = new CallbackQueue();

    private static StoreManager instance = new StoreManager();
    /**
     * Null when no billing result is awaited. Every completion or failure path below clears it,
     * and a new purchase overwrites it.
     */
    static PurchaseSession currentPurchase = null;

    /**
     * Argument array reused on every reflective call, filled in the order of
     * intentSenderParamTypes.
     */
    private static Object[] invokeArgs = new Object[5];
    /**
     * Parameter types of Activity.startIntentSender: IntentSender, Intent, flagsMask, flagsValues
     * and extraFlags.
     */
    private static final Class[] intentSenderParamTypes = new Class[]{
        IntentSender.class,
        Intent.class,
        int.class,
        int.class,
        int.class};
    private static Method startIntentSenderMethod;

    static BillingService billing;

    static {
        try {
            // If the lookup throws, the method stays null and startIntentSender falls back to
            // PendingIntent.send.
            startIntentSenderMethod = PMActivity.instance.getClass().getMethod(
                "startIntentSender", intentSenderParamTypes);
        } catch (java.lang.SecurityException e) { startIntentSenderMethod = null; }
        catch (java.lang.NoSuchMethodException e) { startIntentSenderMethod = null; }

        BillingService.ResponseDispatcher = instance;
        billing = new BillingService();
        billing.setContext(PMActivity.instance);
        billing.checkBillingSupported();
    }

    /**
     * Parallel arrays indexed like productIds. productCodes holds the StringTable key that
     * PriceQuery reads, and prices holds the price as a float.
     */
    static int[] productCodes;
    static float[] prices;
    static String[] productIds = 
        new String[] {"com.quanenia.solarola.unlock"};

    static {
        productCodes = new int[1];
        int index = 0;
        productCodes[index++] = 5505024;

        prices = new float[1];
        index = 0;
        prices[index++] = 0.99f;
    }
    
    /**
     * The returned job is not started here. When its listener runs, PurchaseRequest stores the job
     * as currentPurchase and asks billing for the item.
     */
    public static AsyncJob createPurchase( String sku )
    {
        PurchaseSession job = new PurchaseSession();
        job.setSink( queue );
        job.setListener( new PurchaseRequest( sku ) );
        
        return job;
    }

    public static Task queryPrice( String sku )
    {
        Task job = new Task();

        job.defer();
        // PriceQuery answers from the local tables, with no billing call.
        job.setListener( new PriceQuery( sku ) );

        return job;
    }

    static public void initialize( PurchaseListener listener )
    {
        StoreManager.listener = listener;

        pendingSku = null;

        // Starts a session whose RestoreCheck listener asks billing to restore transactions if
        // that has not yet succeeded; onResponse later completes or fails it.
        currentPurchase = new PurchaseSession();
        currentPurchase.setSink( queue );
        currentPurchase.setListener( new RestoreCheck() );
        currentPurchase.start(); 
    }

    public static AsyncJob openStore() {
        AsyncJob job = new AsyncJob();
        job.setListener(new OpenStoreCallback());

        return job;
    }

    // Index of the product id in productIds, or -1 if it is not known.
    static int indexOfProduct( String sku )
    {
        // A null or unknown sku never matches and yields -1. If an id appeared twice, the first
        // match would win.
        for( int index = 0; index < productIds.length; index++ )
        {
            if( productIds[index].equals( sku ) )
                return index;
        }

        return -1;
    }

    @Override
    public final void startIntentSender( PendingIntent pi, Intent it )
    {
        // This code uses reflection to call startIntentSender() if it exists.
        if (startIntentSenderMethod != null) {
            try {
                // The three trailing zeros fill the flagsMask, flagsValues and extraFlags
                // parameters.
                invokeArgs[0] = pi.getIntentSender();
                invokeArgs[1] = it;
                invokeArgs[2] = 0;
                invokeArgs[3] = 0;
                invokeArgs[4] = 0;
                startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
            } catch (Exception e) {
                String message = "error starting activity: " + e;
            }
        } else {
            // startIntentSender is not available, so send the PendingIntent directly
            try {
                // Without the reflected method, the PendingIntent is sent with PMActivity.instance
                // as context, request code 0 and the given Intent.
                pi.send(PMActivity.instance, 0, it);
            } catch (android.app.PendingIntent.CanceledException e) {
                String message = "error starting activity:" + e;
            }
        }
    }

    public static void restoreTransactions() {
        // Called by RestoreCheck and by processRequest; the result arrives in onResponse.
        billing.restoreTransactions();
    }

    @Override
    public final void processRequest(
        BillingRequest request, ResponseCode responseCode )
    {
        // Only the current session is affected, so with none waiting every result is ignored.
        switch( responseCode )
        {
            case RESULT_OK:
                if( currentPurchase != null )
                {
                    // responded is set by notifyPurchase. An OK without it asks for a restore
                    // instead, and the session stays open until onResponse settles it.
                    if( currentPurchase.responded )
                    {
                        currentPurchase.complete();
                        currentPurchase = null;
                    }
                    else
                    {
                        restoreTransactions();
                    }
                }
                break;

            // Cancellation, errors and an unavailable item all fail the waiting session and clear
            // the slot the same way.
            case RESULT_USER_CANCELED:
                if( currentPurchase != null )
                {
                    currentPurchase.fail();
                    currentPurchase = null;
                }
                break;

            case RESULT_DEVELOPER_ERROR:
            case RESULT_BILLING_UNAVAILABLE:
            case RESULT_SERVICE_UNAVAILABLE:
            case RESULT_ERROR:
                if( currentPurchase != null )
                {
                    String message = responseCode + ": " + request.itemId;
                    currentPurchase.fail();
                    currentPurchase = null;
                }
                break;

            case RESULT_ITEM_UNAVAILABLE:
                if( currentPurchase != null )
                {
                    currentPurchase.fail();
                    currentPurchase = null;
                }
                break;
            default:
                String message = "responseCodeReceived: " + responseCode + ": " + request.itemId;
                break;
        }
    }

    @Override
    public final void notifyPurchase(
        PurchaseItem purchaseItem, String orderId )
    {
        // Marked before the switch, so a later RESULT_OK in processRequest completes the session
        // instead of starting a restore.
        if( currentPurchase != null )
            currentPurchase.responded = true;

        // Only PURCHASED triggers the listener; other states only set responded.
        switch( purchaseItem )
        {
            case PURCHASED:
                if( listener != null )
                {
                    // The orderId, not the product id, is what reaches onPurchased.
                    PMActivity.instance.queueEventOnGL(
                        new PurchasedNotifier( orderId ) );
                }
                break;
        }
    }

    @Override
    public final void onResponse( ResponseCode code )
    {
        // Result of a restore. On success the flag is stored under the key RestoreCheck reads, so
        // later launches skip the restore.
        if( code == ResponseCode.RESULT_OK )
        {
            SharedPreferences prefs =
                PMActivity.instance.getPreferences( Context.MODE_PRIVATE );
            SharedPreferences.Editor ed = prefs.edit();

            ed.putBoolean( "PMInAppStore.transActionsRestored", true );
            ed.commit();

            if( currentPurchase != null ) {
                currentPurchase.complete();
                currentPurchase = null;
            }
        }
        else
        {
            if( currentPurchase != null )
            {
                String message = "RestoreTransactions failed: " +
                    code;
                // On failure the flag stays unset, so the next RestoreCheck asks for a restore
                // again.
                currentPurchase.fail();
                currentPurchase = null;
            }
        }
    }
}
