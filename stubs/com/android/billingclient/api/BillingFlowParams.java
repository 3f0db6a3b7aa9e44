// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        // The store knows each product's type and has no upgrades: the type and old skus are not kept.
        public Builder setType(String skuType) {
            return this;
        }

        public Builder addOldSku(String oldSku) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
