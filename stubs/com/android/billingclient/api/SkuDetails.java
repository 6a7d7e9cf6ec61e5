// Stand-in for Google Play Billing, which can't be had here: see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    // No price list is had here.
    public String getPrice() {
        return "";
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}";
    }
}
