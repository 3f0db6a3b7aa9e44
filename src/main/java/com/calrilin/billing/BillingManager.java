/*
 * Wraps one static Play Billing client for Unity callers. Each operation returns ERROR when no
 * client exists, otherwise it runs through startCommand. When no connection is marked,
 * startCommand connects first and reports a setup failure to the caller instead of running the
 * operation. Only one purchase can be pending: requestPurchase stores its callback and SKU, and
 * the shared purchases listener delivers the matching purchase or the error once and then clears
 * it. connect is the only place that creates the client, so it must run before the other methods
 * do more than report ERROR.
 */
package com.calrilin.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class BillingManager
{
    /**
     * Set by requestPurchase and cleared once a result is delivered; while it is set, further
     * requestPurchase calls get ERROR.
     */
    private static UnityCallback mPurchaseCallback = null;
    private static String mTargetSku;
    /**
     * False at start and after a disconnect, which makes startCommand reconnect before the next
     * operation.
     */
    private static boolean mConnected = false;
    private static BillingClient mBillingClient;

    /**
     * On OK, only the purchase whose SKU equals mTargetSku reaches the callback; if none matches,
     * the callback is kept and nothing is reported. Any other code, or OK with a null list, is
     * passed on with null data. Updates that arrive with no pending callback are dropped.
     */
    private static final PurchasesUpdatedListener mMasterPurchaseListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases)
        {
            if (mPurchaseCallback != null) {
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(mTargetSku)) {
                            mPurchaseCallback.onResult(responseCode, purchase);
                            mPurchaseCallback = null;
                            break;
                        }
                    }
                } else {//handle any other error codes.
                    mPurchaseCallback.onResult(responseCode, null);
                    mPurchaseCallback = null;
                }
            }
        }
    };

    /**
     * Creates the client once, on the UI thread, but starts a new connection on every call. The
     * callback gets the setup code, and later -1 if the service disconnects, so it can be called
     * more than once.
     */
    static void connect(final UnityCallback callback)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if ( mBillingClient == null )
                {
                    mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                            .setListener(mMasterPurchaseListener)
                            .build();
                }

                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                        // The callback runs before mConnected is updated, so startCommand's
                        // waiting operation runs directly inside it rather than through the flag.
                        callback.onResult(billingResponseCode, null);
                        mConnected = true;
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        callback.onResult(-1, null);
                        mConnected = false;
                    }
                });
            }
        });
    }

    static void querySkuDetails(final String[] skus, final String skuType, final UnityCallback callback)
    {
        if (mBillingClient == null)
        {
            callback.onResult(BillingClient.BillingResponse.ERROR, null);
            return;
        }

        // The parameters are prepared now and built only when the command runs, after any connect.
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Arrays.asList(skus)).setType(skuType);

        startCommand(callback, new Runnable()
        {
            @Override
            public void run()
            {
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList) {
                        callback.onResult(responseCode, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     oldSkus - previously owned skus being replaced by this purchase
     */

    static void requestPurchase(final String sku, final String[] oldSkus, final String skuType, final UnityCallback callback)
    {
        if (mBillingClient == null)
        {
            callback.onResult(BillingClient.BillingResponse.ERROR, null);
            return;
        }

        // A second purchase is refused while one is pending, before any flow starts.
        if ( mPurchaseCallback != null )
        {
            callback.onResult(BillingClient.BillingResponse.ERROR, null);
            return;
        }

        final BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSku(sku).setType(skuType);
        if (oldSkus != null)
        {
            for (String oldSku : oldSkus)
            {
                flowParams.addOldSku(oldSku);
            }
        }

        // Stored before launching so that the listener can match a purchase that completes right
        // after the flow starts.
        mPurchaseCallback = callback;
        mTargetSku = sku;

        startCommand(callback, new Runnable()
        {
            @Override
            public void run()
            {
                int result = mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams.build());
                // A launch failure is reported here and the pending callback cleared; on OK the
                // outcome arrives later through the listener.
                if (result != BillingClient.BillingResponse.OK)
                {
                    callback.onResult(result, null);
                    mPurchaseCallback = null;
                }
            }
        });
    }

    /**
     consume a purchase by its purchase token
     */

    static void consumePurchase(final String purchaseToken, final UnityCallback callback)
    {
        if (mBillingClient == null)
        {
            callback.onResult(BillingClient.BillingResponse.ERROR, null);
            return;
        }

        startCommand(callback, new Runnable()
        {
            @Override
            public void run()
            {
                mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken)
                    {
                        // Only the response code is passed on; the token returned by the library
                        // is dropped.
                        callback.onResult(responseCode, null);
                    }
                });
            }
        });
    }

    static void queryPurchases(final String skuType, final UnityCallback callback)
    {
        if (mBillingClient == null)
        {
            callback.onResult(BillingClient.BillingResponse.ERROR, null);
            return;
        }

        startCommand(callback, new Runnable()
        {
            @Override
            public void run()
            {
                // This call is synchronous and runs on the UI thread once connected; the callback
                // gets its response code and purchase list.
                Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(skuType);
                callback.onResult(purchases.getResponseCode(), purchases.getPurchasesList());
            }
        });
    }

    /**
     * When marked connected, the operation is posted to the UI thread. Otherwise it runs from the
     * connect callback only on OK, and any other code goes to the caller with null data. A later
     * disconnect calls the same wrapper with -1, which also reaches the caller.
     */
    private static void startCommand(final UnityCallback callback, final Runnable runnable)
    {
        if ( mConnected )
        {
            UnityPlayer.currentActivity.runOnUiThread(runnable);
        }
        else
        {
            connect
            (
                new UnityCallback()
                {
                    @Override
                    public void onResult(int resultCode, Object data)
                    {
                        if ( resultCode != BillingClient.BillingResponse.OK )
                        {
                            callback.onResult(resultCode, null);
                        }
                        else
                        {
                            runnable.run();
                        }
                    }
                }
            );
        }
    }
}
