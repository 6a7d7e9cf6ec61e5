// Stand-in for Google Play Billing, which can't be had here: see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
