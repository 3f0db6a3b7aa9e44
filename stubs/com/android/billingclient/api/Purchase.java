// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String skuType;
    private final String purchaseToken;

    /**
     * Built from sku, type and token, whereas the library's Purchase is built from the store's
     * JSON and signature.
     */
    Purchase(String sku, String skuType, String purchaseToken) {
        this.sku = sku;
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
