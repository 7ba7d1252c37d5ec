/*
 * Adapts the Amazon purchasing callbacks to SNSAmazonIapManager. A successful user-data answer
 * sets the current user. Every purchase answer clears its request id and passes a receipt only
 * when the purchase was paid. A successful purchase-updates batch is replayed receipt by receipt
 * through handleReceipt, which filters out duplicates and periods when the manager is inactive.
 */
package com.game.utils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands the Amazon store's answers to the IAP manager.
 */
public class SNSAmazonPurchasingListener implements PurchasingListener {

    private SNSAmazonIapManager iapManager;

    public SNSAmazonPurchasingListener(SNSAmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUser(response.getUserData().getUserId());
        } else {
            SNSConfigManager.getConfigManager().logErrorInfo("Amazon user data: " + response.getRequestStatus());
        }
    }

    // Only a SUCCESSFUL purchase carries a paid receipt.
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        SNSConfigManager.getConfigManager().logErrorInfo("Amazon purchase " + response.getRequestId()
                + ": " + response.getRequestStatus());
        boolean paid = response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL;
        // A failed or cancelled purchase still reaches the manager, with a null receipt, so its
        // pending request id is removed.
        iapManager.onPurchaseAnswered(response.getRequestId().toString(), paid ? response.getReceipt() : null);
    }

    // Receipts paid earlier and not fulfilled yet.
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed updates request is ignored without logging; only a successful batch is
        // replayed.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            iapManager.handleReceipt(receipt);
        }
    }
}
