// Stand-in for Google Play Billing's client, which can't be had here. It answers at once, on the caller's thread,
// and never sells anything: a billing flow ends unpaid, and the account owns only what test code puts in OWNED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<Purchase> OWNED = new ArrayList<>();
    private PurchasesUpdatedListener listener;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /**
     * The context is ignored here.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Unlike the library's builder, which throws when no purchases listener is set or pending
     * purchases were not enabled, this build checks nothing and returns the same object.
     */
    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku, params.getSkuType()));
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase owned = find(params.getPurchaseToken());
        OWNED.remove(owned);
        responseListener.onConsumeResponse(ownedResult(owned), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase owned = find(params.getPurchaseToken());
        if (owned != null)
            owned.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(ownedResult(owned));
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : OWNED)
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        return null;
    }

    private static BillingResult ownedResult(Purchase owned) {
        return new BillingResult(owned == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
    }
}
