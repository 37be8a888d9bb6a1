/*
 * Ties one store product to the game. init() registers an instance as the purchase listener, opens
 * the store and starts a price query per product id. The getters poll those query tasks, and
 * onPurchased marks every slot visited and saves. init() runs its body only once and must come
 * before the getters, which index products.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.rflib.engine.StringPair;
import large.dk.progressivemedia.rflib.storage.SaveState;
import large.dk.progressivemedia.rflib.store.PurchaseListener;
import large.dk.progressivemedia.rflib.store.StoreManager;
import large.dk.progressivemedia.rflib.job.AsyncJob;
import large.dk.progressivemedia.rflib.job.Task;

public final class UnlockManager implements PurchaseListener {

	private static Task[] products;
	private static String[] productIds = { "com.quanenia.solarola.unlock" };
	private static boolean initialized = false;

	public static void init() {
		if (!initialized) {
			StoreManager.initialize(new UnlockManager());
			StoreManager.openStore().start();
			initialized = true;
			products = new Task[productIds.length];
			for (int i = 0; i < products.length; i++) {
				// Each query starts at once; its result is read later by polling.
				products[i] = (Task) loadProduct(i);
			}
		}
	}

	public static AsyncJob getProduct(int index) {
		// Starts the purchase job if the store returned one; a null result passes through to the
		// caller.
		AsyncJob result = StoreManager
				.createPurchase(productIds[0]);
		if (result != null) {
			result.start();
		}
		return result;
	}

	public static String getUnlockedData(int index) {
		// Returns the payload's first string once the query has succeeded. A failed query is
		// restarted and "" is returned, and "" is also returned while the query is still running.
		if (products[0].isFinished()) {
			if (products[0].isSucceeded()) {
				StringPair p = (StringPair) products[0].getPayload();
				return p.getFirst();
			}
			products[0] = (Task) loadProduct(0);
		}
		return "";
	}

	public static String getUnlockedId() {
		// Returns the second string of the first query that has succeeded, restarting each failed
		// query it passes along the way.
		for (int i = 0; i < productIds.length; i++) {
			if (products[i].isFinished()) {
				if (products[i].isSucceeded()) {
					StringPair p = (StringPair) products[i].getPayload();
					return p.getSecond();
				}
				products[i] = (Task) loadProduct(i);
			}
		}
		return "";
	}

	private static AsyncJob loadProduct(int index) {
		AsyncJob result = null;
		if (index >= 0
				|| index < productIds.length) {
			result = StoreManager.queryPrice(productIds[index]);
			if (result != null) {
				result.start();
			}
		}
		return result;
	}

	@Override
	public final void onPurchased(String id) {
		// Only the listed product id unlocks anything; the save follows the flag change so the
		// change is stored.
		if (id.equals(productIds[0])) {
			UnitFlags.markAll();
			SaveState.save();
		}
	}
}
