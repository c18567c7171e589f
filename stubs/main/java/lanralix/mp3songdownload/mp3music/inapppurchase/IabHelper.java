// Stand-in for the in-app billing helper IabHelper and the store's billing service behind it, which cannot be had
// here. With no store it answers unpaid: setup reports billing unavailable (response 3) and a purchase flow fails
// (response 3, no Purchase). It never answers success by itself. Only a test may record an item as already owned,
// through recordOwnedForTest(sku) (kept in memory only, never persisted); a purchase flow for that item then
// answers response 7, "item already owned". Answers are delivered on the main looper.
package lanralix.mp3songdownload.mp3music.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    private static final Set<String> ownedForTest = new HashSet<>();

    private final Context context;
    private final String base64PublicKey;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * TEST ONLY: records that the store already holds {@code sku} for this user, as if bought earlier.
     * Nothing in the app calls it; it lasts until {@link #clearOwnedForTest()} or the end of the process.
     */
    public static synchronized void recordOwnedForTest(String sku) {
        ownedForTest.add(sku);
    }

    /** TEST ONLY: forgets every item recorded with {@link #recordOwnedForTest(String)}. */
    public static synchronized void clearOwnedForTest() {
        ownedForTest.clear();
    }

    private static synchronized boolean isOwned(String sku) {
        return ownedForTest.contains(sku);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        if (isOwned(sku)) {
            result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        } else {
            result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable, cannot buy: " + sku);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /** No purchase screen is ever started here, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
