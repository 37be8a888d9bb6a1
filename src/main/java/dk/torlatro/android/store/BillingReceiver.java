/*
 * Forwards every broadcast it receives to BillingService as a start command.
 */
package dk.torlatro.android.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED) and
 * hands them, extras and all, to the billing service.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the intent keeps its action and extras, and setClass retargets the copy at
        // BillingService, whose onStartCommand dispatches on the action.
        context.startService(new Intent(intent).setClass(context, BillingService.class));
    }
}
