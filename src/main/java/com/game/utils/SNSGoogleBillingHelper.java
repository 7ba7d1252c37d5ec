/*
 * Drives each Google Play purchase along one path. buyItem launches the store flow and records the
 * pending SKU, and handleActivityResult picks up the returned purchase data. verifyPurchase then
 * sends that data to the server and remembers it until a verify callback grants the item and
 * consumes the purchase. The single shared instance keeps the bound service, the activity, the
 * pending SKU and the in-flight verifications between these calls.
 */
package com.game.utils;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.game.apphelper.SNSGameHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Google Play purchases: buy, then verify the order with the game server (paySendAndroid.php),
 * grant the item to the game and consume the purchase.
 */
public class SNSGoogleBillingHelper implements SNSPaymentSendListener {

    /**
     * Passed to launchPurchaseFlow; handleActivityResult returns false for any other request code,
     * so the caller can route that result elsewhere.
     */
    private static final int RC_PURCHASE = 10001;

    private static SNSGoogleBillingHelper helper = null;

    private InAppBillingService service = null;
    private Activity activity = null;
    /**
     * Set only when the launch returns OK; while set, buyItem throws instead of starting a second
     * purchase.
     */
    private String pendingSku = null;
    // purchase data text (the receipt sent to the server) -> purchase, while the server checks it
    private HashMap<String, JSONObject> verifying = new HashMap<String, JSONObject>();

    public static synchronized SNSGoogleBillingHelper getHelper() {
        if (helper == null) {
            helper = new SNSGoogleBillingHelper();
        }
        return helper;
    }

    /**
     * Replaces the stored activity on each call but binds the service only once.
     */
    public void startGoogleBillingService(Activity act) {
        activity = act;
        if (service == null) {
            service = InAppBillingService.bind(act);
        }
        queryInventory();
    }

    // Owned purchases not consumed yet (paid, but not granted) go to verification again.
    public void queryInventory() {
        if (service == null) {
            return;
        }
        for (String data : service.getPurchases()) {
            verifyPurchase(data);
        }
    }

    public void buyItem(String itemId) {
        if (pendingSku != null) {
            throw new IllegalStateException("purchase of " + pendingSku + " in progress");
        }
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        if (service == null) {
            mgr.logErrorInfo("billing not started, cannot buy " + itemId);
            return;
        }
        // For example, prefix "p" and item "gold" give "p.gold".
        String sku = mgr.getIAPPrefix() + "." + itemId;
        int code = service.launchPurchaseFlow(activity, sku, RC_PURCHASE, "");
        if (code == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            pendingSku = sku;
        } else {
            mgr.logErrorInfo("cannot buy " + sku + ": " + code);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PURCHASE) {
            return false;
        }
        // Cleared before any check, so a cancelled or failed purchase still lets buyItem run
        // again.
        String sku = pendingSku;
        pendingSku = null;
        // A null intent counts as code -1 with no purchase data, which takes the not-paid branch.
        int code = data == null ? -1 : data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1);
        String purchase = data == null ? null : data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || code != InAppBillingService.BILLING_RESPONSE_RESULT_OK
                || purchase == null) {
            SNSConfigManager.getConfigManager().logErrorInfo("purchase of " + sku + " not paid: " + code);
            return true;
        }
        verifyPurchase(purchase);
        return true;
    }

    private void verifyPurchase(String data) {
        // Keyed by the raw data string, so a purchase reported by both queryInventory and an
        // activity result reaches the server once at a time.
        if (verifying.containsKey(data)) {
            return;
        }
        try {
            JSONObject purchase = new JSONObject(data);
            if (purchase.optInt("purchaseState") != 0) {
                return;
            }
            String itemId = itemIdOf(purchase);
            // Registered before the request starts so repeat calls return early; the catch removes
            // it if parsing, a missing orderId or the request throws.
            verifying.put(data, purchase);
            int price = SNSGameHelper.getHelper().getIAPItemPriceInt(itemId);
            new SNSPaymentSendRequest(this, data).start(itemId, purchase.getString("orderId"), price);
        } catch (Exception e) {
            verifying.remove(data);
            SNSConfigManager.getConfigManager().logErrorInfo("cannot verify purchase " + data + ": " + e);
        }
    }

    private static String itemIdOf(JSONObject purchase) {
        String sku = purchase.optString("productId");
        // "p.gold" gives "gold"; with no dot, lastIndexOf is -1, so the whole SKU is returned.
        return sku.substring(sku.lastIndexOf('.') + 1);
    }

    @Override
    public void onVerifySuccess(boolean success, String resp) {
        // Matches the response to a purchase by its data string; an unknown or already handled
        // response does nothing.
        JSONObject purchase = verifying.remove(resp);
        if (purchase == null) {
            return;
        }
        // A rejected order leaves the map but is not consumed, so the next queryInventory sends it
        // again.
        if (!success) {
            SNSConfigManager.getConfigManager().logErrorInfo("order not verified: " + resp);
            return;
        }
        // Granting comes first, so if it throws, the purchase stays unconsumed.
        SNSGameHelper.getHelper().onBuyIAPItem(itemIdOf(purchase), 0, purchase.optString("orderId"));
        service.consumePurchase(purchase.optString("purchaseToken"));
    }

    @Override
    public void onVerifyFailed(String resp) {
        // Removing the entry lets the next queryInventory retry this purchase.
        verifying.remove(resp);
        SNSConfigManager.getConfigManager().logErrorInfo("order verification failed: " + resp);
    }
}
