/*
 * Tracks one store product. init registers an instance as the StoreManager listener, starts a
 * store-open task and starts a task from StoreManager.createPurchase for each product id. The
 * getters then poll those tasks: they return data from a completed task, restart one that finished
 * without completing, and return an empty string meanwhile. When the id matches, onPurchased sets
 * bit 8 on every FlagTable entry and saves the game state.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.rflib.billing.PurchaseListener;
import normal.dk.progressivemedia.rflib.billing.PriceInfo;
import normal.dk.progressivemedia.rflib.billing.StoreManager;
import normal.dk.progressivemedia.rflib.storage.GameStateSaver;
import normal.dk.progressivemedia.rflib.task.LoadTask;
import normal.dk.progressivemedia.rflib.task.ResultTask;

public final class UnlockManager implements PurchaseListener {
    private static ResultTask[] products;
    private static String[] productIds = new String[] { "com.quanenia.solarola.unlock" };

    private static boolean initialized = false;
	
	/**
	 * The argument is not used; the request is always for the first product id. A null task is
	 * returned without being started.
	 */
	public static LoadTask fetchProduct(int i) {
        LoadTask task = StoreManager.createRequest(productIds[0]);
        if (task != null) task.start();
		return task;
	}

	/**
	 * The initialized guard makes later calls do nothing. The getters read products, which exists
	 * only after this runs.
	 */
	public static void init() {
        if (!initialized) {
			StoreManager.open(new UnlockManager());

            LoadTask task = StoreManager.createStoreOpen();
            task.start();

			initialized = true;

			products = new ResultTask[productIds.length];
			for (int i = 0; i < products.length; i++) {
				products[i] = (ResultTask) loadProduct(i);
			}
		}
	}
	
	public static String getPurchasedId() {
		for (int i = 0; i < productIds.length; i++) {
			// A task that finished without completing is replaced each time it is polled, so
			// polling retries. An empty string means no completed result yet.
			if (products[i].isFinished()) {
				if (products[i].isCompleted()) {
					return ((PriceInfo) products[i].getValue()).getId();
				} else {
					products[i] = (ResultTask) loadProduct(i);
				}
			}
		}
		return "";
	}

	/**
	 * Polls product 0 in the same way as getPurchasedId but returns its name rather than its id;
	 * the argument is not used.
	 */
	public static String getFirstPurchase(int i) {
		if (products[0].isFinished()) {
			if (products[0].isCompleted()) {
				return ((PriceInfo) products[0].getValue()).getName();
			} else {
				products[0] = (ResultTask) loadProduct(0);
			}
		}
		return "";
	}

	private static LoadTask loadProduct(int i) {
        LoadTask task;
        if (i < 0 || i >= productIds.length) {
            task = null;
        } else {
            task = StoreManager.createPurchase(productIds[i]);
            if (task != null) task.start();
        }
		return task;
	}

	@Override
	public final void onPurchased(String product) {
		if (product.equals(productIds[0])) {
			FlagTable.markAll();
			GameStateSaver.saveState();
		}
	}
}
