package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.rflib.store.Price;
import zallavel.dk.progressivemedia.rflib.store.PurchaseListener;
import zallavel.dk.progressivemedia.rflib.store.StoreManager;
import zallavel.dk.progressivemedia.rflib.task.PayloadTask;
import zallavel.dk.progressivemedia.rflib.task.Task;

/** In-app store. {@link #init()} registers the listener and opens one price request per
    product; the getters must not be called before it.
    The class also implements
    {@link zallavel.dk.progressivemedia.rflib.store.PurchaseListener} so a successful purchase
    flips every entity to "done".
*/
public final class PurchaseStore implements PurchaseListener
{

    /** One price request per entry of {@code productIds[]}, opened in {@link #init()}. */
    private static PayloadTask[]   stores;

    /** Product identifiers. */
    private static String[] productIds = {"com.quanenia.solarola.unlock"};

    /** Has {@link #init()} run yet? */
    private static boolean           initialized = false;


    /** Starts a purchase request for the first product; may return {@code null}. */
    public static Task getStore(int obj)
    {
        // Each call opens a fresh purchase request; start is skipped when none is returned.
        Task ref = StoreManager.purchaseRequest(productIds[0]);
        if (ref != null) ref.start();
        return ref;
    }

    /** First-call initializer: arms purchase listener, fires {@link StoreManager#createRequest()},
        and opens one price request per product. */
    public static void init()
    {
        if (!initialized)
        {
            // The listener is registered before any request starts, and the flag makes later calls
            // do nothing; the getters need this first, since stores is null until then.
            StoreManager.onResponse(new PurchaseStore());
            StoreManager.createRequest().start();
            initialized = true;
            stores = new PayloadTask[productIds.length];
            for (int i = 0; i < stores.length; i++)
                stores[i] = (PayloadTask) openStore(i);
        }
    }

    /** Fetch the price string for a product. If the request has finished and succeeded, returns
        its in-store price; on failure, tries again with a fresh price request. */
    public static String getProductName()
    {
        // Callers poll: unfinished requests are skipped, failed ones are replaced, and "" is
        // returned until one succeeds.
        for (int i = 0; i < stores.length; i++)
        {
            if (stores[i].isFinished())
            {
                // The price of the first succeeded request is returned.
                if (stores[i].isSucceeded()) return ((Price) stores[i].getPayload()).getPrice();
                stores[i] = (PayloadTask) openStore(i);
            }
        }
        return "";
    }

    /** Product title, or {@code ""} until the product info comes back. */
    public static String getProductTitle(int obj)
    {
        // Only product 0 is read.
        if (stores[0].isFinished())
        {
            if (stores[0].isSucceeded()) return ((Price) stores[0].getPayload()).getTitle();
            stores[0] = (PayloadTask) openStore(0);                  // retry
        }
        return "";
    }

    /** Open one price request for a product. */
    private static Task openStore(int obj) {
        Task ref;
        if (obj < 0 && obj >= productIds.length)
            ref = null;
        else
        {
            ref = StoreManager.priceRequest(productIds[obj]);
            if (ref != null) ref.start();
        }
        return ref;
    }

    // A successful purchase of the unlock product marks every entity as done and saves.
    @Override
    public final void onPurchased(String productId) {
        // Only the unlock product id triggers this; productId must not be null.
        if (productId.equals(productIds[0]))
        {
            EntityFlags.markAllDone();
            // Saved after marking, so the saved state includes the done bits.
            SaveState.saveState();
        }
    }
}
