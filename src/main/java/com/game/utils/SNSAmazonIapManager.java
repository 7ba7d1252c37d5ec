package com.game.utils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.game.apphelper.SNSGameHelper;

import java.util.HashMap;

/**
 * Amazon purchases: each paid receipt is verified with the game server (paySendAndroid.php),
 * granted to the game and then fulfilled. While inactive (the activity paused) receipts are left
 * unfulfilled; the purchase updates asked for on resume bring them back.
 */
public class SNSAmazonIapManager implements SNSPaymentSendListener {

    private SNSAmazonPurchaseListener store;
    private boolean active = false;
    // receipt JSON text (sent to the server) -> receipt, while the server checks it
    private HashMap<String, Receipt> verifying = new HashMap<String, Receipt>();

    public SNSAmazonIapManager(SNSAmazonPurchaseListener store) {
        this.store = store;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void setAmazonUser(String userId) {
        store.setCurrentUser(userId);
    }

    // The answer to a purchase request: forget the request, and verify the receipt when paid.
    public void onPurchaseAnswered(String requestId, Receipt receipt) {
        store.getRequestIDs().remove(requestId);
        if (receipt != null) {
            handleReceipt(receipt);
        }
    }

    public void handleReceipt(Receipt receipt) {
        String receiptText = receipt.toJSON().toString();
        if (!active || verifying.containsKey(receiptText)) {
            return;
        }
        verifying.put(receiptText, receipt);
        try {
            String itemId = itemIdOf(receipt);
            int price = SNSGameHelper.getHelper().getIAPItemPriceInt(itemId);
            new SNSPaymentSendRequest(this, receiptText).start(itemId, receipt.getReceiptId(), price);
        } catch (Exception e) {
            verifying.remove(receiptText);
            SNSConfigManager.getConfigManager().logErrorInfo("cannot verify receipt " + receiptText + ": " + e);
        }
    }

    // The SKU is getIAPPrefix() ("<prefix>.") followed by the item id.
    private String itemIdOf(Receipt receipt) {
        String sku = receipt.getSku();
        String prefix = store.getIAPPrefix();
        return sku.startsWith(prefix) ? sku.substring(prefix.length()) : sku;
    }

    @Override
    public void onVerifySuccess(boolean success, String resp) {
        Receipt receipt = verifying.remove(resp);
        if (receipt == null) {
            return;
        }
        if (!success) {
            SNSConfigManager.getConfigManager().logErrorInfo("receipt not verified: " + resp);
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }
        SNSGameHelper.getHelper().onBuyIAPItem(itemIdOf(receipt), 0, receipt.getReceiptId());
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
    }

    @Override
    public void onVerifyFailed(String resp) {
        verifying.remove(resp);
        SNSConfigManager.getConfigManager().logErrorInfo("receipt verification failed: " + resp);
    }
}
