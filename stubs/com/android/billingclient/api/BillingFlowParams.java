// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class BillingFlowParams {
    private String sku;
    private String skuType;
    private final List<String> oldSkus = new ArrayList<String>();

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

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public Builder addOldSku(String oldSku) {
            params.oldSkus.add(oldSku);
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
