/*
 * Issues random nonces and keeps the unused ones in a static set. When a signed purchase message
 * arrives, the message's RSA signature is checked first, then its nonce must be in that set. The
 * nonce is then removed, and only after that are the orders parsed into PurchaseRecords. The nonce
 * set is shared by every caller.
 */
package dk.torlatro.android.store;

import android.util.Base64;
import android.util.Log;

import com.prisavia.PurchaseRecord;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nonces for the requests that ask the market for purchases, and the check of the market's
 * signature on the purchases it sends.
 */
public class Security {
    private static final String TAG = "Security";
    /**
     * Nonces come from a SecureRandom, so replies can't be matched to a guessable value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Nonces issued and not yet used. Each one leaves when a reply carrying it verifies, or when
     * its request fails.
     */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    // The app's base64 public key from the market. It is not in the source tree, so no signature
    // verifies and no purchase is granted through this class.
    private static final String BASE64_PUBLIC_KEY = null;

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public static void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    /**
     * Looks up the set only and changes nothing.
     */
    public static boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    /**
     * Returns the purchases in signedData, or null when the signature doesn't verify, the data
     * can't be read or its nonce was not asked for.
     */
    public static List<PurchaseRecord> verifyPurchase(String signedData, String signature) {
        // The signature is checked before the JSON is parsed, so unverified data is never read.
        if (signedData == null || !verify(signedData, signature)) {
            Log.w(TAG, "purchase data not verified");
            return null;
        }
        ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
        try {
            JSONObject json = new JSONObject(signedData);
            // A missing nonce reads as 0 through optLong.
            long nonce = json.optLong("nonce");
            if (!isNonceKnown(nonce)) {
                Log.w(TAG, "Nonce not found: " + nonce);
                return null;
            }
            // Removing it makes each nonce good for one reply only, so a repeated message is
            // refused.
            removeNonce(nonce);
            JSONArray orders = json.optJSONArray("orders");
            // A missing orders array gives an empty list, not null.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // purchaseState, productId and purchaseTime are required: a missing one throws
                // JSONException, and the whole message is dropped even though its nonce was
                // already removed.
                purchases.add(new PurchaseRecord(PurchaseItem.fromState(order.getInt("purchaseState")),
                        order.getString("productId"), order.optString("notificationId", null),
                        order.optString("orderId", ""), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: ", e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature) {
        // Without a key or a signature nothing can verify, and the method returns false before any
        // crypto call.
        if (BASE64_PUBLIC_KEY == null || signature == null) {
            return false;
        }
        try {
            // The base64 key is decoded to X.509 bytes and turned into an RSA public key, then
            // checked with SHA1withRSA over the raw data.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature exception: " + e);
            return false;
        }
    }
}
