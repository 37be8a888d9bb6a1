package qhd.dk.progressivemedia.rflib.store;

import qhd.dk.progressivemedia.rflib.task.Task;

/**
 * The PurchaseTransaction class represents an in-app purchase transaction
 * requested from the billing service.
 */
public final class PurchaseTransaction extends Task {

    /**
     * Set by notifyPurchase. processRequest succeeds the transaction on RESULT_OK only once this
     * is true.
     */
    public boolean finished = false;
    
    public PurchaseTransaction() {
    }
}
