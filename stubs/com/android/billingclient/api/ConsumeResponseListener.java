// Stand-in for the Play Billing client library, which is not served here; not part of the plug-ins' jar.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
