/*
 * Registers one listener with BillingManager, starts a restore, and keeps a started price query
 * task for each product id for later polling. getPrice and getDescription return an empty string
 * while a query is pending. They replace a failed query with a new one, so a later call can
 * succeed. init must run before either of them, because products is null until then.
 */
package qhd.dk.progressivemedia.game;

import qhd.dk.progressivemedia.rflib.store.PurchaseListener;
import qhd.dk.progressivemedia.rflib.store.Price;
import qhd.dk.progressivemedia.rflib.store.BillingManager;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.task.DataTask;
import qhd.dk.progressivemedia.rflib.task.Task;

// In-app purchase setup, product price and description lookup, and unlock handling.
public final class StoreManager implements PurchaseListener {
	private static DataTask[] products;
	private static String[] productIds = new String[] { "com.quanenia.solarola.unlock" };
	private static boolean initialized = false;

	public static Task getProduct(int index) {
		Task task = BillingManager.createPurchaseTask(productIds[0]);
		if(task != null)
			task.start();

		return task;
	}

	public static void init() {
		// initialized is set after registering, so repeat calls neither add a second listener nor
		// restart the restore.
		if (initialized) return;

		BillingManager.onResponse(new StoreManager());
		BillingManager.createRestoreTask().start();
		initialized = true;
		products = new DataTask[productIds.length];

		for(int i = 0; i < products.length; i++) {
			products[i] = (DataTask)loadProduct(i);
		}
	}

	public static String getPrice()  {
		for (int i = 0;i < productIds.length;i++)
			if(products[i].isFinished()) {
				if (products[i].isSucceeded())
					return ((Price) products[i].getValue()).getPrice();
				 else products[i] = (DataTask)loadProduct(i);
			}

		return "";
	}

	public static String getDescription(int index) {
			if(products[0].isFinished()) {
				if (products[0].isSucceeded())
					return ((Price) products[0].getValue()).getDescription();
				else products[0] = (DataTask)loadProduct(0);
			}

		return "";
	}

	private static Task loadProduct(int slot) {
		Task task;
		if (slot < 0 && slot >= productIds.length)
			task = null;
		else {
			task = BillingManager.queryPrice(productIds[slot]);
			if (task != null) task.start();
		}

		return task;
	}

	@Override
	public final void onPurchased(String productId) {
		// markAll runs before StateSerializer.save, so the saved state includes the new marks.
		if (productId.equals(productIds[0])) {
			ObjectFlags.markAll();
			StateSerializer.save();
		}
	}
}
