/*
 * Load task for one billing request, with a flag that notifyPurchase sets.
 */
package normal.dk.progressivemedia.rflib.billing;

import normal.dk.progressivemedia.rflib.task.LoadTask;

public final class PurchaseRequest extends LoadTask {
    public boolean purchaseCompleted = false;
}
