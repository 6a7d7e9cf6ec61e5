// Stand-in for Google Play Billing, which can't be had here: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku, purchaseToken, orderId;
    boolean acknowledged;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    /**
     * Built from three fields here, while the library's Purchase is built from the purchase's JSON
     * and its signature.
     */
    public Purchase(String sku, String purchaseToken, String orderId) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    // The account owns only completed purchases.
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
