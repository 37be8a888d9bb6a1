/*
 * Completes a price query. The product id is found by linear search in BillingManager's product
 * table, and the task fails if the id is absent. Otherwise the task receives a Price built from
 * the stored float price with currency DKK, then succeeds.
 */
package qhd.dk.progressivemedia.rflib.store;

import qhd.dk.progressivemedia.rflib.task.CompletionListener;
import qhd.dk.progressivemedia.rflib.task.DataTask;
import qhd.dk.progressivemedia.rflib.task.Task;
import qhd.dk.progressivemedia.rflib.util.StringTable;

final class PriceQueryCallback implements CompletionListener {
    private String    productId;

    PriceQueryCallback(String itemId) {
        productId = itemId;
    }

    @Override
    public void onComplete(Task task) {
        DataTask dataTask = (DataTask) task;

        int itemIndex = -1;
        for (int i = 0; i < BillingManager.productIds.length; i++) {
        	if (BillingManager.productIds[i].equals(productId)) {
        		itemIndex = i;
        		break;
        	}
        }
        if (itemIndex < 0) {
            dataTask.fail();
            return;
        }        
        
        StringTable.getString(BillingManager.productCodes[itemIndex]);
        // Float concatenation gives the string; for example, 0.99f becomes "0.99".
        String priceString = "" + BillingManager.productPrices[itemIndex];
        Price price = new Price(priceString, "DKK");
        dataTask.setValue(price);
        dataTask.succeed();
    }
}
