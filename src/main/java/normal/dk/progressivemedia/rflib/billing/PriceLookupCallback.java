/*
 * Answers a price query for one SKU. It looks the SKU up in StoreManager's parallel tables, then
 * either fails the result task or fills it with a PriceInfo and completes it.
 */
package normal.dk.progressivemedia.rflib.billing;

import normal.dk.progressivemedia.rflib.task.CompletionHandler;
import normal.dk.progressivemedia.rflib.task.LoadTask;
import normal.dk.progressivemedia.rflib.task.ResultTask;
import normal.dk.progressivemedia.rflib.util.StringTable;

final class PriceLookupCallback implements CompletionHandler {
    private String sku;

    PriceLookupCallback(String sku) {
        this.sku = sku;
    }

    @Override
    public final void onFinished(LoadTask loadTask) {
        ResultTask task = (ResultTask) loadTask;
        // Holds the matched table index, not a price; a value still at -1 after the loop means the
        // SKU is not listed, so the task fails.
        int itemPrice = -1;
        for (int i=0; i<StoreManager.skus.length; i++) {
            if (StoreManager.skus[i].equals(sku)) {
                itemPrice = i;
                break;
            }
        }
        if (itemPrice < 0) {
            task.fail();
        } else {
            StringTable.getString(StoreManager.skuCodes[itemPrice]);
            // Concatenating the float gives its decimal text, e.g. 0.99f becomes "0.99", which is
            // paired with a fixed currency code.
            String cents = "" + StoreManager.skuPrices[itemPrice];
            task.setValue(new PriceInfo(cents, "DKK"));
            task.complete();
        }
    }

}
