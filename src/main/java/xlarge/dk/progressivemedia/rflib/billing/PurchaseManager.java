/*
 * Drives in-app purchases through BillingService and reports their outcome as jobs. Callers get
 * jobs from purchaseItem, queryPrice, createShowRequest and init. A purchase job's callback claims
 * the single shared activeRequest slot. The billing service then calls back into this class
 * through processRequest, notifyPurchase, onResponse and startIntentSender; these mark that
 * request succeeded or failed and clear the slot. Only one request is tracked at a time, so a new
 * one replaces whatever was active. Completed purchases reach the registered PurchaseListener
 * through queueEventOnGL.
 */
package xlarge.dk.progressivemedia.rflib.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.store.BillingService;
import dk.torlatro.android.store.BillingCallback;

import java.lang.reflect.Method;

import xlarge.dk.progressivemedia.rflib.job.Job;
import xlarge.dk.progressivemedia.rflib.job.JobQueue;
import xlarge.dk.progressivemedia.rflib.job.ResultJob;

public final class PurchaseManager implements BillingCallback
{
  /**
   * Set by init. While it is null, notifyPurchase queues no purchased event.
   */
  static PurchaseListener callback;
  private static String lastSku;
  private static JobQueue requestFactory = new JobQueue();
  private static PurchaseManager instance = new PurchaseManager();
  /**
   * The one StoreRequest that billing responses settle. Every handler that marks it done also
   * nulls it, so a late response finds nothing to change.
   */
  static StoreRequest activeRequest = null;
  static BillingService billingService;
  static String[] productIds;
  static int[] productCodes;
  static float[] productPrices;
  private static Object[] invokeArgs;
  private static Method startIntentSenderMethod;
  private static final Class[] startIntentSenderParams = { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };

  /**
   * Runs on first use of the class and reads PMActivity.instance, so the activity must exist
   * before any member here is touched. This class is registered as the response dispatcher before
   * the service is created and asked whether billing is supported.
   */
  static
  {
    invokeArgs = new Object[5];
    // Looked up by reflection; when missing, PendingIntent.send is used instead
    try
    {
      startIntentSenderMethod = PMActivity.instance.getClass().getMethod("startIntentSender", startIntentSenderParams);
    }
    catch (SecurityException localSecurityException)
    {
      startIntentSenderMethod = null;
    }
    catch (NoSuchMethodException localNoSuchMethodException)
    {
      startIntentSenderMethod = null;
    }
    BillingService.ResponseDispatcher = instance;
    billingService = new BillingService();
    billingService.setContext(PMActivity.instance);
    billingService.checkBillingSupported();
    // The three product tables are parallel arrays indexed by findProductIndex, so a product needs
    // an entry at the same position in each.
    productIds = new String[] { "com.quanenia.solarola.unlock" };
    productCodes = new int[] { 5505024 };
    productPrices = new float[] { 0.99F };
  }

  public static Job createShowRequest()
  {
    Job localJob = new Job();
    localJob.setCallback(new ShowRequestListener());
    return localJob;
  }

  public static ResultJob queryPrice(String paramString)
  {
    ResultJob localResultJob = new ResultJob();
    localResultJob.setInline();
    localResultJob.setCallback(new PriceRequestListener(paramString));
    return localResultJob;
  }

  /**
   * No billing call happens here. PurchaseRequestListener makes it when the job's callback fires.
   */
  public static Job purchaseItem(String paramString)
  {
    StoreRequest localStoreRequest = new StoreRequest();
    localStoreRequest.setDispatcher(requestFactory);
    localStoreRequest.setCallback(new PurchaseRequestListener(paramString));
    return localStoreRequest;
  }

  public static void restoreTransactions()
  {
    billingService.restoreTransactions();
  }

  /**
   * Linear search comparing each id with equals. It returns -1 when nothing matches, including for
   * a null argument.
   */
  static int findProductIndex(String paramString)
  {
    for (int i = 0; i < productIds.length; i++)
    {
      if (productIds[i].equals(paramString))
        return i;
    }
    return -1;
  }

  /**
   * Also installs a fresh activeRequest, replacing any pending one. Its RestoreCheckListener runs
   * a restore unless the saved preference flag shows that one already succeeded.
   */
  public static void init(PurchaseListener paramPurchaseListener)
  {
    callback = paramPurchaseListener;
    lastSku = null;
    activeRequest = new StoreRequest();
    activeRequest.setDispatcher(requestFactory);
    activeRequest.setCallback(new RestoreCheckListener());
    activeRequest.start();
  }

  @Override
  public final void startIntentSender(PendingIntent paramPendingIntent, Intent paramIntent)
  {
    if (startIntentSenderMethod != null)
    {
      try
      {
        invokeArgs[0] = paramPendingIntent.getIntentSender();
        invokeArgs[1] = paramIntent;
        // The three zeros fill the int parameters listed in startIntentSenderParams after the
        // IntentSender and Intent.
        invokeArgs[2] = Integer.valueOf(0);
        invokeArgs[3] = Integer.valueOf(0);
        invokeArgs[4] = Integer.valueOf(0);
        startIntentSenderMethod.invoke(PMActivity.instance, invokeArgs);
      }
      catch (Exception localException)
      {
        String str = "error starting activity: " + localException;
      }
    }
    else
    {
      try
      {
        paramPendingIntent.send(PMActivity.instance, 0, paramIntent);
      }
      catch (PendingIntent.CanceledException localCanceledException)
      {
        String str = "error starting activity:" + localCanceledException;
      }
    }
  }

  @Override
  public final void notifyPurchase(dk.torlatro.android.store.PurchaseItem paramPurchaseItem, String paramString)
  {
    // Any purchase notification flags the active request as finished, whatever the purchase state.
    // processRequest reads this flag on RESULT_OK.
    if (activeRequest != null)
      activeRequest.finished = true;
    switch (paramPurchaseItem)
    {
    case PURCHASED:
      // The null check is made here because PurchasedEventRunnable calls callback without one.
      if (callback != null)
        PMActivity.instance.queueEventOnGL(new PurchasedEventRunnable(paramString));
      break;
    default:
      break;
    }
  }

  @Override
  public final void processRequest(dk.torlatro.android.store.BillingRequest paramRequest, dk.torlatro.android.store.ResponseCode paramResponseCode)
  {
    switch (paramResponseCode)
    {
    // Cancellation or an unavailable item fails the active request and frees the slot.
    case RESULT_ITEM_UNAVAILABLE:
    case RESULT_USER_CANCELED:
      if (activeRequest != null)
      {
        activeRequest.markFailed();
        activeRequest = null;
      }
      break;
    case RESULT_SERVICE_UNAVAILABLE:
    case RESULT_BILLING_UNAVAILABLE:
    case RESULT_DEVELOPER_ERROR:
    case RESULT_ERROR:
      if (activeRequest != null)
      {
        StoreRequest localStoreRequest = activeRequest;
        String str2 = paramResponseCode + ": " + paramRequest.itemId;
        localStoreRequest.markFailed();
        activeRequest = null;
      }
      break;
    case RESULT_OK:
      if (activeRequest != null)
      {
        // finished means notifyPurchase already arrived, so the request succeeds now. Otherwise a
        // restore is requested and the request stays active until onResponse or a later response
        // settles it.
        if (activeRequest.finished)
        {
          activeRequest.markSucceeded();
          activeRequest = null;
          break;
        }
        billingService.restoreTransactions();
      }
      break;
    // Other codes leave activeRequest untouched.
    default:
      {
        String str1 = "responseCodeReceived: " + paramResponseCode + ": " + paramRequest.itemId;
        break;
      }
    }
  }

  @Override
  public final void onResponse(dk.torlatro.android.store.ResponseCode paramResponseCode)
  {
    // A successful restore is remembered in preferences so that RestoreCheckListener skips it
    // later. It also completes whatever request is active, including a purchase left waiting by
    // the restore started in processRequest.
    if (paramResponseCode == dk.torlatro.android.store.ResponseCode.RESULT_OK)
    {
      SharedPreferences.Editor localEditor = PMActivity.instance.getPreferences(0).edit();
      localEditor.putBoolean("PMInAppStore.transActionsRestored", true);
      localEditor.commit();
      if (activeRequest != null)
      {
        activeRequest.markSucceeded();
        activeRequest = null;
      }
    }
    else if (activeRequest != null)
    {
      StoreRequest localStoreRequest = activeRequest;
      String str = "RestoreTransactions failed: " + paramResponseCode;
      localStoreRequest.markFailed();
      activeRequest = null;
    }
  }
}
