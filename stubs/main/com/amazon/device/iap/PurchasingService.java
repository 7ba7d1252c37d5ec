/*
 * Stand-in for the Amazon In-App Purchasing API v2 (PurchasingService): user data, purchases,
 * purchase updates (receipts not fulfilled yet) and fulfillment, each answered to the registered
 * PurchasingListener on the main looper. Receipts are kept in memory.
 * This store takes no payment: its checkout answers every purchase FAILED.
 * Only a test may install a paying Checkout in the field `checkout`.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public final class PurchasingService {

    /** The payment step of the store's purchase dialog. */
    public interface Checkout {
        /** Charges the user for sku; returns the receipt id of the payment, or null when nothing was paid. */
        String charge(String userId, String sku);
    }

    /** No payment: every purchase fails. */
    public static Checkout checkout = new Checkout() {
        public String charge(String userId, String sku) {
            return null;
        }
    };

    public static final boolean IS_SANDBOX_MODE = true;

    private static final String TAG = "AmazonIAP";
    private static PurchasingListener listener = null;
    private static UserData user = null;
    // receiptId -> receipt, until fulfilled
    private static final LinkedHashMap<String, Receipt> unfulfilled = new LinkedHashMap<String, Receipt>();

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        user = new UserData("amzn1.account." + Integer.toHexString(context.getPackageName().hashCode()));
        Log.i(TAG, "registerListener " + user.getUserId());
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user));
            }
        });
        return id;
    }

    public static RequestId purchase(final String sku) {
        final RequestId id = new RequestId();
        Log.i(TAG, "purchase " + sku + " " + id);
        post(new Runnable() {
            public void run() {
                String receiptId = checkout.charge(user.getUserId(), sku);
                if (receiptId == null) {
                    listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null));
                    return;
                }
                Receipt receipt = new Receipt(receiptId, sku, new Date());
                unfulfilled.put(receiptId, receipt);
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(unfulfilled.values())));
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
        unfulfilled.remove(receiptId);
    }

    private static void post(Runnable r) {
        if (listener == null) {
            Log.w(TAG, "no listener registered");
            return;
        }
        new Handler(Looper.getMainLooper()).post(r);
    }
}
