// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Holds only the sku, whereas the library's also gives price and title.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
