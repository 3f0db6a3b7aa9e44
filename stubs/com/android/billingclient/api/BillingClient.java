// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
// It answers unpaid: the store knows only the products that a test adds and pays only what a test sets paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    /** Play Billing's response codes, those that the plug-in uses. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    // The store: the type of each known sku, the skus set paid, and the owned purchases by token.
    private static final Map<String, String> products = new HashMap<String, String>();
    private static final Set<String> paid = new HashSet<String>();
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's call: the store sells sku, of type "inapp" or "subs". */
    public static void addProduct(String sku, String type) {
        products.put(sku, type);
    }

    /** A test's call: the next purchase flow of sku is paid. */
    public static void setPaid(String sku) {
        paid.add(sku);
    }

    /** A test's call: the store forgets every product, payment and purchase. */
    public static void resetStore() {
        products.clear();
        paid.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, whereas the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Answers OK at once on the caller's thread and never calls onBillingServiceDisconnected,
        // whereas the library answers only once its service connection is made, or fails.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            if (params.getSkuType().equals(products.get(sku))) {
                details.add(new SkuDetails(sku));
            }
        }
        // Answers on the caller's thread before returning, whereas the library answers later.
        listener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    /** Answers at once whether the flow starts; the player's outcome comes later to the listener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        // No purchase screen is shown, and an owned sku may be bought again, which the library
        // answers with ITEM_ALREADY_OWNED.
        if (!products.containsKey(sku)) {
            return BillingResponse.ITEM_UNAVAILABLE;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid.remove(sku)) {
                    final Purchase purchase = new Purchase(sku, products.get(sku), UUID.randomUUID().toString());
                    owned.put(purchase.getPurchaseToken(), purchase);
                    final List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        listener.onConsumeResponse(owned.remove(purchaseToken) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkuType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }
}
