package dk.torlatro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;


import com.android.vending.billing.MarketBillingStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The billing flow through the store's own classes, against the market stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
    /**
     * Callback calls in the order they arrived, as short text lines.
     */
    private final List<String> calls = new ArrayList<String>();
    private Application app;
    private BillingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BillingService keeps its binding and request queues in static fields, which would
        // otherwise carry the previous test's state into this one.
        BillingService.marketService = null;
        BillingService.pendingRequests.clear();
        BillingService.sentRequests.clear();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(app));
        // Replaces the static dispatcher, so every callback lands in calls.
        BillingService.ResponseDispatcher = new BillingCallback() {
            public void startIntentSender(PendingIntent pendingIntent, Intent intent) {
                calls.add("checkout");
            }

            public void processRequest(BillingRequest request, ResponseCode responseCode) {
                calls.add("request " + request.itemId + " " + responseCode);
            }

            public void notifyPurchase(PurchaseItem item, String productId) {
                calls.add("purchase " + item + " " + productId);
            }

            public void onResponse(ResponseCode responseCode) {
                calls.add("restore " + responseCode);
            }
        };
        // A service built directly rather than through Robolectric, with the application as its
        // context; the services that deliver() builds are separate instances.
        service = new BillingService();
        service.setContext(app);
    }

    // The market's broadcasts reach the receiver, which starts the billing service on them.
    private void deliver() {
        ShadowLooper.idleMainLooper();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(BillingService.class, command).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> marketRequests() {
        List<String> requests = new ArrayList<String>();
        // Every message logged under the Market tag, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Market"))
            requests.add(item.msg);
        return requests;
    }

    @Test
    public void checkingSupportBindsTheMarketAndAsksIt() {
        assertTrue(service.checkBillingSupported());
        deliver();
        // The binding happens during delivery. The check after deliver() shows the market
        // connected and exactly one request sent.
        assertTrue(BillingService.marketService != null);
        assertEquals(List.of("CHECK_BILLING_SUPPORTED"), marketRequests());
    }

    @Test
    public void aPurchaseOpensTheCheckoutAndEndsUnpaid() {
        assertTrue(service.requestPurchase("com.quanenia.solarola.unlock", null));
        deliver();
        // A checkout callback, then a user-cancelled result for the item, with no purchase
        // callback between them.
        assertEquals(List.of("checkout", "request com.quanenia.solarola.unlock RESULT_USER_CANCELED"), calls);
    }

    @Test
    public void restoringFindsNothing() {
        assertTrue(service.restoreTransactions());
        deliver();
        // Restoring reports RESULT_OK, and no purchase is notified.
        assertEquals(List.of("restore RESULT_OK"), calls);
    }

    @Test
    public void confirmingSendsTheNotifyIds() {
        // Support is checked first, and the confirm request then follows it in the log.
        service.checkBillingSupported();
        deliver();
        assertTrue(new ConfirmNotificationsRequest(service, 1, new String[] { "n1" }).runRequest());
        deliver();
        assertEquals(List.of("CHECK_BILLING_SUPPORTED", "CONFIRM_NOTIFICATIONS"), marketRequests());
        // Confirming produces no callback at all.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aNotifiedPurchaseAsksForItsInformation() {
        service.checkBillingSupported();
        deliver();
        // An IN_APP_NOTIFY broadcast addressed to this package, carrying one notification id, as
        // the market would send it.
        app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .setPackage(app.getPackageName()).putExtra("notification_id", "n1"));
        deliver();
        assertEquals(List.of("CHECK_BILLING_SUPPORTED", "GET_PURCHASE_INFORMATION"), marketRequests());
    }

    @Test
    public void nonceRules() {
        // A generated nonce stays known until it is removed.
        long nonce = Security.generateNonce();
        assertTrue(Security.isNonceKnown(nonce));
        Security.removeNonce(nonce);
        assertFalse(Security.isNonceKnown(nonce));

    }

    @Test
    public void anUnverifiedPurchaseIsNotGranted() {
        long nonce = Security.generateNonce();
        String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
                + "\"packageName\":\"com.quanenia.solarola\",\"productId\":\"com.quanenia.solarola.unlock\","
                + "\"purchaseTime\":1,\"purchaseState\":0}]}";
        // The signature doesn't verify against the data, so verifyPurchase gives null. The same
        // data broadcast as a state change grants nothing and calls no callback.
        assertNull(Security.verifyPurchase(data, "c2lnbmF0dXJl"));
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .setPackage(app.getPackageName())
                .putExtra("inapp_signed_data", data).putExtra("inapp_signature", "c2lnbmF0dXJl"));
        deliver();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void unknownResponseCodesAreErrors() {
        // 1 maps to the user-cancelled code; 7 and -1, which the enum doesn't map, fall back to
        // RESULT_ERROR.
        assertEquals(ResponseCode.RESULT_USER_CANCELED, ResponseCode.fromCode(1));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromCode(7));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromCode(-1));
    }
}
