/*
 * Wraps the Play Billing client for a Unity game: it connects, looks up in-app product details,
 * launches purchases and reports outcomes to the Unity object "AndroidManager" through
 * UnitySendMessage. Calls run lazily: Pay connects when m_connectComplete is false, fetches
 * product details when none are cached, then launches the billing flow. Flow results, and owned
 * purchases replayed by QueryPurchases after each connect, arrive in purchasesUpdatedListener,
 * which splits them by m_skuSpacialList. Listed SKUs are acknowledged and kept; the others go to
 * Unity for verification and are consumed only when Unity calls OnVertifyPurchaseOver with the
 * index it was given.
 */
package com.unity3d.player;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayManager {
    private Activity CurrentActivity;
    private BillingClient billingClient;
    /**
     * Null until the first successful details query, then replaced wholesale by each later one;
     * FindSkuDetails searches it.
     */
    private List<SkuDetails> m_skuDetailsList;
    /**
     * SKUs that are acknowledged rather than verified and consumed; null means none.
     */
    private List<String> m_skuSpacialList;
    /**
     * Built by SetSkuIDS and read only when a query runs, so it must be set before QuerySkuDetails
     * or Pay need product details.
     */
    private SkuDetailsParams m_skuDetailsParams;
    /**
     * True only between an OK setup result and the next failed setup or disconnect; Pay and
     * QuerySkuDetails reconnect whenever it is false.
     */
    private boolean m_connectComplete = false;
    /**
     * Set by the constructor, so it refers to the most recently constructed manager.
     */
    public static PayManager Instance;
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
            System.out.println("[PayManagerAndroid] PurchasesUpdatedListener: " + "code:" + billingResult.getResponseCode() + " ," + "message:" + billingResult.getDebugMessage());
            // The response code belongs to the whole call, not to each purchase, so every purchase
            // in the list takes the same branch; an empty list sends nothing.
            if (list != null) {
                for (Purchase purchase : list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Special SKUs are acknowledged; all others go through verification and are consumed
                        if (SkuIsSpacial(purchase.getSku()))
                            handlePurchasePURCHASED(purchase);
                        else
                            VertifyPurchase(purchase, false);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Failure payloads are "sku,code": 2 for a user cancel, 103 for any other
                        // non-OK code.
                        UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", purchase.getSku() + ",2");
                    } else {
                        UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", purchase.getSku() + ",103");
                    }
                }
            } else {
                // Reached on a result without purchases, including from QueryPurchases when its
                // result carries no list.
                UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", "null,103");
            }
        }
    };

    /**
     * Only builds the client; nothing connects until StartConnect, QuerySkuDetails or Pay runs,
     * and every later billing call goes through this client.
     */
    public PayManager(Activity context) {
        System.out.println("[PayManagerAndroid]: Init");
        Instance = this;
        CurrentActivity = context;
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        System.out.println("[PayManagerAndroid]: Init Complete");
    }

    /**
     * Asynchronous: the callbacks run from the setup listener after this returns. On success
     * complete runs first, then owned purchases are replayed through QueryPurchases.
     */
    public void StartConnect(Action<String> complete, Action<String> fail) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                System.out.println("[PayManagerAndroid] StartConnect billingResult.getResponseCode():" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    m_connectComplete = true;
                    if (complete != null)
                        complete.Run("Connect Complete");
                    OnConnectComplete();
                } else {
                    // fail receives only the fixed text, not the library's response code.
                    m_connectComplete = false;
                    if (fail != null)
                        fail.Run("Connect Fail");

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next Pay or QuerySkuDetails call starts a new
                // connection.
                m_connectComplete = false;
                System.out.println("[PayManagerAndroid] onBillingServiceDisconnected!");
            }
        });
    }

    private void OnConnectComplete() {
        // Replaying owned in-app purchases on each connect sends any that are unconsumed or
        // unacknowledged through the same handling as new purchases.
        QueryPurchases();
    }

    public void SetSpacialList(String skuid) {
        // A string of one character or less clears the list; "a,b" becomes [a, b]. Entries are not
        // trimmed, so "a, b" keeps a leading space on the second SKU.
        if (skuid != null && skuid.length() > 1) {
            m_skuSpacialList = Arrays.asList(skuid.split(","));
        } else {
            m_skuSpacialList = null;
        }
    }

    public void SetSkuIDS(String skuid) {
        System.out.println("[PayManagerAndroid] SetSkuIDS");
        // Parses like SetSpacialList; the params are only stored here, and the query itself runs
        // later in querySkuDetails.
        if (skuid != null && skuid.length() > 1) {
            List<String> skuList = Arrays.asList(skuid.split(","));
            for (String s : skuList)
                System.out.println("[PayManagerAndroid] QuerySkuDetails:" + s);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            m_skuDetailsParams = params.build();
        } else {
            m_skuDetailsParams = null;
        }
    }

    public void QuerySkuDetails(Action<String> complete, Action<String> fail) {
        System.out.println("[PayManagerAndroid] QuerySkuDetails");
        // When not connected, the details query is chained onto the connect callback, and that
        // lambda reads m_skuDetailsParams when it runs, not now.
        if (!m_connectComplete)
            StartConnect(message -> querySkuDetails(m_skuDetailsParams, complete, fail), fail);
        else
            querySkuDetails(m_skuDetailsParams, complete, fail);
    }

    private void querySkuDetails(SkuDetailsParams skuParams, Action<String> complete, Action<String> fail) {
        System.out.println("[PayManagerAndroid] querySkuDetails");
        // With no params or an empty SKU list it returns without calling complete or fail, so a
        // waiting Pay sends no PayFail either.
        if (skuParams == null || skuParams.getSkusList() == null || skuParams.getSkusList().size() == 0) {
            System.out.println("[PayManagerAndroid] SkuDetailsParams == null");
            return;
        }
        com.android.billingclient.api.SkuDetailsResponseListener skuDetailsResponseListener = new com.android.billingclient.api.SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult,
                                             List<SkuDetails> list) {
                System.out.println("[PayManagerAndroid] onSkuDetailsResponse: " + "code:"
                        + billingResult.getResponseCode() + " ," + "message:" + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails sd : list) {
                        System.out.println("[PayManagerAndroid] onSkuDetailsResponse: sku:" + sd.getSku() + " price:" + sd.getPrice() + " rawJson:" + sd.getOriginalJson());
                    }
                    // The cached list is replaced, so SKUs that were only in an earlier query are
                    // no longer found by FindSkuDetails.
                    m_skuDetailsList = list;
                    // Without a callback Unity is notified directly; with one, the caller decides
                    // what to report.
                    if (complete != null)
                        complete.Run("Query Complete");
                    else
                        UnityPlayer.UnitySendMessage("AndroidManager", "QuerySkuDetailsComplete", "");

                } else {
                    if (fail != null)
                        fail.Run("Quality Fail");
                    else
                        UnityPlayer.UnitySendMessage("AndroidManager", "QuerySkuDetailsFail", "");
                }
            }
        };
        billingClient.querySkuDetailsAsync(skuParams, skuDetailsResponseListener);
    }

    /**
     * Returns a fixed string and only logs its argument.
     */
    public String Test(String v) {
        System.out.println("[PayManagerAndroid] Test:" + v);
        return "Return To Unity";
    }

    /**
     * Failure codes sent to Unity: 101 connect failed, 102 details query failed, 100 SKU not in
     * the cached details, 103 billing flow failed to launch.
     */
    public void Pay(String skuId) {
        System.out.println("[PayManagerAndroid] Pay:" + skuId);
        Runnable runQuery = () -> {
            // Details are fetched only when none are cached, so a later SetSkuIDS takes effect
            // only after an explicit QuerySkuDetails.
            if (m_skuDetailsList == null) {
                QuerySkuDetails(complete -> _pay(skuId), fail -> {
                    UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", skuId + ",102");
                    System.out.println("[PayManagerAndroid] Pay Fail:" + fail);
                });
            } else {
                _pay(skuId);
            }
        };
        if (!m_connectComplete) {
            // After this complete callback runs runQuery, StartConnect also calls QueryPurchases,
            // so owned purchases are replayed while this purchase proceeds.
            StartConnect(complete -> runQuery.run(), fail -> {
                UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", skuId + ",101");
                System.out.println("[PayManagerAndroid] Pay Fail:" + fail);
            });
        } else {
            runQuery.run();
        }
    }

    public void _pay(String skuId) {
        SkuDetails skuDetails = FindSkuDetails(skuId);
        if (skuDetails == null) {
            System.out.println("[PayManagerAndroid] skuDetails == null ID:" + skuId);
            UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", skuId + ",100");
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        // An OK result only means the purchase screen opened; the purchase itself arrives later in
        // purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow(CurrentActivity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
            UnityPlayer.UnitySendMessage("AndroidManager", "PayFail", skuId + ",103");
        System.out.println("[PayManagerAndroid] Pay responseCode:" + responseCode);
    }

    /**
     * Linear search by exact SKU match; returns null when no entry matches.
     */
    public SkuDetails FindSkuDetails(String skuId) {
        for (SkuDetails item : m_skuDetailsList) {
            if (item.getSku().equals(skuId))
                return item;
        }
        return null;
    }

    /**
     * Exact-match lookup; a null list counts as no special SKUs.
     */
    public boolean SkuIsSpacial(String skuId) {
        if (m_skuSpacialList == null)
            return false;
        for (String item : m_skuSpacialList) {
            if (item.equals(skuId))
                return true;
        }
        return false;
    }

    /**
     * Entries are only ever appended, so an index sent to Unity keeps pointing at the same
     * purchase.
     */
    List<Purchase> vertifyingPurchase = new ArrayList<>();

    void VertifyPurchase(Purchase purchase, boolean restore) {
        vertifyingPurchase.add(purchase);
        // Tab-separated payload: SKU, token, order id, list index, restore flag. The first
        // purchase sent gets index 0, the next gets 1, and so on.
        UnityPlayer.UnitySendMessage("AndroidManager", "VertifyPurchase", purchase.getSku() + "\t" + purchase.getPurchaseToken() + "\t" + purchase.getOrderId() + "\t" + (vertifyingPurchase.size() - 1) + "\t" + restore);
    }

    public void OnVertifyPurchaseOver(int index) {
        // Unity calls this with the index from VertifyPurchase to have that purchase consumed; an
        // index that was never handed out throws from List.get.
        handlePurchase(vertifyingPurchase.get(index));
    }

    /**
     * Consuming makes an in-app SKU purchasable again; the result is only logged and Unity is not
     * told.
     */
    private void handlePurchase(Purchase purchase) {
        System.out.println("[PayManagerAndroid] handlePurchase: order id:" + purchase.getSku());
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    System.out.println("[PayManagerAndroid] onConsumeResponse: Complete");
                } else {
                    System.out.println("[PayManagerAndroid] onConsumeResponse: fail");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    private void handlePurchasePURCHASED(Purchase purchase) {
        System.out.println("[PayManagerAndroid] handlePurchasePURCHASED:" + purchase.getSku());
        // Purchases in any other state, such as pending, fall through with no message to Unity.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A new special purchase is reported as PaySuccessful only after its acknowledge call
            // succeeds; an acknowledge failure is only logged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                com.android.billingclient.api.AcknowledgePurchaseResponseListener billingListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            UnityPlayer.UnitySendMessage("AndroidManager", "PaySuccessful", purchase.getSku() + "\t" + purchase.getPurchaseToken() + "\t" + purchase.getOrderId());
                            System.out.println("[PayManagerAndroid] acknowledgePurchase: Complete");
                        } else {
                            System.out.println("[PayManagerAndroid] acknowledgePurchase: Fail");
                        }
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingListener);
            } else {
                System.out.println("[PayManagerAndroid] isAcknowledged(): True");
                // Already acknowledged means it was handled on an earlier pass, so Unity gets
                // CheckRestore instead of PaySuccessful.
                UnityPlayer.UnitySendMessage("AndroidManager", "CheckRestore", purchase.getSku() + "\t" + purchase.getPurchaseToken() + "\t" + purchase.getOrderId());
            }
        }
    }

    public void QueryPurchases() {
        System.out.println("[PayManagerAndroid] QueryPurchases");
        // Synchronous call listing owned in-app purchases; its result is pushed through the same
        // listener as live purchase updates.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(
                com.android.billingclient.api.BillingClient.SkuType.INAPP);
        purchasesUpdatedListener.onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
    }

    public void __RemoveAllFXHP() {
        System.out.println("[PayManagerAndroid] __RemoveAllFXHP");
        // An empty list, unlike null, still makes SkuIsSpacial false for every SKU, so the replay
        // that follows sends all owned purchases to verification and consumption.
        m_skuSpacialList = new ArrayList<String>();
        QueryPurchases();
    }
}
