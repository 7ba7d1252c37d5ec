/*
 * Tests in-app purchases against the local GameServer. Each test either keeps the store's default
 * checkout, which never pays, or installs a fake one with paidStore. It then calls buyIAPItem and
 * inspects three things: the paySendAndroid.php requests, the stat/payment.php reports and the
 * purchase callbacks in the native call log. The checkout is a static field, so the @After method
 * puts the saved default back between tests.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.game.apphelper.SNSGameHelper;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.GameServer;

public class PurchaseTest extends GameTestCase {
    /**
     * Read when the class loads, before any test here replaces the static field, so it keeps the
     * unpaid default checkout.
     */
    private static final InAppBillingService.Checkout UNPAID = InAppBillingService.checkout;

    @After
    public void unpaidStore() {
        InAppBillingService.checkout = UNPAID;
    }

    // The store takes the payment and answers with this order id.
    private static void paidStore(final String orderId) {
        // Ignores the package and the SKU and returns the same order id for every charge, so
        // buying twice in one test repeats one order.
        InAppBillingService.checkout = new InAppBillingService.Checkout() {
            public String charge(String packageName, String sku) {
                return orderId;
            }
        };
    }

    /**
     * The server's record is shared by all tests and never cleared, so only the iapID filter
     * narrows it to one item.
     */
    private static List<Map<String, String>> orders(String iapID) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : GameServer.start().requests("/paySendAndroid.php")) {
            if (iapID.equals(r.get("iapID"))) {
                out.add(r);
            }
        }
        return out;
    }

    private static Map<String, String> stat(String tid) {
        for (Map<String, String> r : GameServer.start().requests("/stat/payment.php")) {
            if (tid.equals(r.get("tid"))) {
                return r;
            }
        }
        return null;
    }

    private static int purchaseCallbacks() {
        int n = 0;
        for (String call : natives()) {
            n += call.startsWith("callLuaPurchaseCallbackNative") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void unpaidStoreGrantsNothing() {
        launchAndSync();
        SNSGameHelper.getHelper().buyIAPItem("com.game.coin1");
        assertTrue(runUntil(() -> logged("purchase of com.game.coin1 not paid"), 3000));
        run(300);
        assertEquals(0, orders("coin1").size());
        assertEquals(0, purchaseCallbacks());
    }

    @Test
    public void paidOrderIsVerifiedAndGranted() {
        launchAndSync();
        // A random UUID order id keeps this tid out of the used-order set that GameServer.pay
        // keeps across tests. It also means stat() can only match a report from this test.
        String order = "GPA." + UUID.randomUUID();
        paidStore(order);
        // The SKU has a capital C; both the callback and the recorded request are expected to use
        // the iapID coin2.
        SNSGameHelper.getHelper().buyIAPItem("com.game.Coin2");
        assertTrue(runUntil(() -> purchaseCallbacks() > 0, 5000));
        assertEquals("callLuaPurchaseCallbackNative(" + order + ", coin2, GooglePlay)",
                nativeCall("callLuaPurchaseCallbackNative"));
        Map<String, String> sent = orders("coin2").get(0);
        assertEquals(order, sent.get("tid"));
        assertEquals("999", sent.get("price"));
        // For a receipt that is not JSON, GameServer.pay only requires googleOrder, the first of
        // its order fields, to contain the tid.
        assertTrue(sent.get("googleOrder").contains(order));
        assertEquals(SNSGameHelper.getHelper().getCurrentUserID(), sent.get("userID"));
        // then reported to the stat server, without the receipt
        assertTrue(runUntil(() -> stat(order) != null, 3000));
        assertEquals("999", stat(order).get("price"));
        assertNull(stat(order).get("googleOrder"));
    }

    @Test
    public void rejectedOrderGrantsNothing() {
        launchAndSync();
        // Both purchases below charge this one order id, so the second request repeats a tid the
        // server has already stored.
        paidStore("GPA." + UUID.randomUUID());
        SNSGameHelper.getHelper().buyIAPItem("com.game.gem1");
        assertTrue(runUntil(() -> purchaseCallbacks() == 1, 5000));
        // the same order again: the server answers success 0
        SNSGameHelper.getHelper().buyIAPItem("com.game.gem1");
        assertTrue(runUntil(() -> logged("order not verified"), 5000));
        // GameServer.pay answers success 0 for the repeated tid. Both requests are recorded, but
        // only the first is granted and called back.
        assertEquals(2, orders("gem1").size());
        assertEquals(1, purchaseCallbacks());
    }

    @Test
    public void catalogueFromIapItemList() {
        launchAndSync();
        SNSGameHelper gh = SNSGameHelper.getHelper();
        List<String> ids = gh.getIAPItemIDList();
        assertEquals(Arrays.asList("coin1", "coin2", "coin3", "gem1", "gem2"), ids);
        assertEquals("Chest of Coins", gh.getIAPItemName("coin3"));
        // Lookups also accept upper-case COIN2 and special_gems2, which convertAndroidItemID maps
        // to gem2. The unknown coin9 gives 0 as a count and null as a price.
        assertEquals(120000, gh.getIAPItemCount("COIN2"));
        assertEquals(130, gh.getIAPItemCount("special_gems2"));
        assertEquals(0, gh.getIAPItemCount("coin9"));
        assertEquals("$9.99", gh.getIAPItemPrice("coin2"));
        assertEquals("$1.99", gh.getIAPItemPrice("gem1"));
        assertNull(gh.getIAPItemPrice("coin9"));
        assertEquals("gem2", gh.convertAndroidItemID("Special_Gems2"));
        assertEquals(1, gh.getIAPItemType("coin"));
        assertEquals(2, gh.getIAPItemType("gem"));
        assertEquals(105, gh.getIAPItemType("slot machine key"));
        assertEquals(0, gh.getIAPItemType("hat"));
    }
}
