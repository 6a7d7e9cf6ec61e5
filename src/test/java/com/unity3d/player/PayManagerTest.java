package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * Kept so restoreConsole can put it back; without that, later tests would print into this
     * test's buffer.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<String> answers = new ArrayList<>();
    private PayManager payManager;

    @Before
    public void start() {
        // OWNED is static and outlives each test, so without this one test's purchases would leak
        // into the next.
        BillingClient.OWNED.clear();
        System.setOut(new PrintStream(printed, true));
        payManager = new PayManager(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    private boolean sent(String method, String message) {
        // The trailing newline makes the message match a whole line: sent("PayFail", "x,100")
        // matches "...AndroidManager.PayFail: x,100", but sent("PayFail", "x,10") does not.
        return printed.toString().contains("UnitySendMessage AndroidManager." + method + ": " + message + "\n");
    }

    // Only a test gives the account a purchase: the billing stand-in never sells anything.
    private void own(String sku, String token) {
        BillingClient.OWNED.add(new Purchase(sku, token, "order-" + token));
    }

    @Test
    public void startsAndAnswersTest() {
        assertEquals(payManager, PayManager.Instance);
        assertEquals("Return To Unity", payManager.Test("hello"));
    }

    @Test
    public void connectReplaysOwnedPurchasesForTheServerCheck() {
        own("coins", "t1");
        payManager.StartConnect(answers::add, answers::add);
        assertEquals(List.of("Connect Complete"), answers);
        assertTrue(sent("VertifyPurchase", "coins\tt1\torder-t1\t0\tfalse"));
    }

    @Test
    public void queryConnectsFirstAndAnswersByCallbackOrMessage() {
        payManager.SetSkuIDS("a,b");
        payManager.QuerySkuDetails(answers::add, answers::add);
        assertEquals(List.of("Query Complete"), answers);
        // With null callbacks the answer goes to the game instead, as QuerySkuDetailsComplete with
        // an empty message.
        payManager.QuerySkuDetails(null, null);
        assertTrue(sent("QuerySkuDetailsComplete", ""));
    }

    @Test
    public void blankProductListAsksNothing() {
        payManager.SetSkuIDS("a");
        payManager.QuerySkuDetails(answers::add, answers::add);
        payManager.Pay("a");
        assertEquals(List.of(), answers);
        assertFalse(printed.toString().contains("PayFail"));
    }

    @Test
    public void payLaunchesTheFlowForListedProductsOnly() {
        payManager.SetSkuIDS("a,b");
        payManager.Pay("b");
        assertTrue(sent("PayFail", "null,103"));
        payManager.Pay("x");
        assertTrue(sent("PayFail", "x,100"));
    }

    @Test
    public void specialProductIsAcknowledgedOnceThenRestored() {
        payManager.SetSpacialList("c,d");
        own("d", "t2");
        payManager.QueryPurchases();
        assertTrue(sent("PaySuccessful", "d\tt2\torder-t2"));
        assertFalse(sent("CheckRestore", "d\tt2\torder-t2"));
        payManager.QueryPurchases();
        assertTrue(sent("CheckRestore", "d\tt2\torder-t2"));
        assertFalse(printed.toString().contains("VertifyPurchase"));
    }

    @Test
    public void finishedCheckConsumesThePurchaseAtThatIndex() {
        own("a", "t3");
        own("b", "t4");
        payManager.QueryPurchases();
        assertTrue(sent("VertifyPurchase", "b\tt4\torder-t4\t1\tfalse"));
        // 1 is b's place in the queried list, so consuming it leaves only t3 owned.
        payManager.OnVertifyPurchaseOver(1);
        assertEquals(1, BillingClient.OWNED.size());
        assertEquals("t3", BillingClient.OWNED.get(0).getPurchaseToken());
    }

    @Test
    public void clearedSpecialListsSendOwnedProductsToTheCheck() {
        own("d", "t5");
        payManager.SetSpacialList("d");
        payManager.QueryPurchases();
        payManager.SetSpacialList("d,e");
        payManager.__RemoveAllFXHP();
        // d reaches VertifyPurchase twice, once with 0 and once with 1 as the fourth field, and
        // never reaches PaySuccessful.
        assertTrue(sent("VertifyPurchase", "d\tt5\torder-t5\t0\tfalse"));
        assertTrue(sent("VertifyPurchase", "d\tt5\torder-t5\t1\tfalse"));
        assertFalse(printed.toString().contains("PaySuccessful"));
    }
}
