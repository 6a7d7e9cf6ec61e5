// Stand-in for Google Play Billing, which can't be had here: see BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    // The flow never sells anything here, so the product is not kept.
    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
