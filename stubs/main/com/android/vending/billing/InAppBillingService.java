/*
 * Stand-in for the Google Play Store's in-app billing service (the version 3 API behind
 * IInAppBillingService): a purchase screen whose result comes back to the activity's
 * onActivityResult, the owned purchases, and their consumption. Simplified: one connection per
 * bind(), no signatures, purchases kept in memory.
 * This store takes no payment: its checkout answers every purchase "cancelled by the user".
 * Only a test may install a paying Checkout in the field `checkout`.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** The payment step of the store's purchase screen. */
    public interface Checkout {
        /** Charges the user for sku; returns the payment's order id, or null when nothing was paid. */
        String charge(String packageName, String sku);
    }

    /** No payment: every purchase is cancelled by the user. */
    public static Checkout checkout = new Checkout() {
        public String charge(String packageName, String sku) {
            return null;
        }
    };

    private static final String TAG = "InAppBilling";

    private final String packageName;
    // purchaseToken -> purchase data, owned until consumed
    private final LinkedHashMap<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

    private InAppBillingService(Context context) {
        packageName = context.getPackageName();
    }

    public static InAppBillingService bind(Context context) {
        Log.i(TAG, "bind " + context.getPackageName());
        return new InAppBillingService(context);
    }

    /**
     * Opens the purchase screen for sku; its result reaches activity.onActivityResult(requestCode,
     * RESULT_OK or RESULT_CANCELED, data with RESPONSE_CODE and, when paid, INAPP_PURCHASE_DATA).
     */
    public int launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
            final String developerPayload) {
        Log.i(TAG, "launchPurchaseFlow " + sku);
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Intent data = new Intent();
                int code = BILLING_RESPONSE_RESULT_USER_CANCELED;
                String orderId = checkout.charge(packageName, sku);
                if (orderId != null) {
                    String token = UUID.randomUUID().toString();
                    JSONObject purchase = new JSONObject();
                    try {
                        purchase.put("orderId", orderId);
                        purchase.put("packageName", packageName);
                        purchase.put("productId", sku);
                        purchase.put("purchaseTime", System.currentTimeMillis());
                        purchase.put("purchaseState", 0);
                        purchase.put("developerPayload", developerPayload);
                        purchase.put("purchaseToken", token);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    owned.put(token, purchase);
                    data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
                    code = BILLING_RESPONSE_RESULT_OK;
                }
                data.putExtra(RESPONSE_CODE, code);
                Log.i(TAG, "purchase " + sku + " -> " + code);
                deliverResult(activity, requestCode,
                        code == BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Purchase data (JSON text) of the purchases owned and not consumed yet. */
    public ArrayList<String> getPurchases() {
        ArrayList<String> list = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            list.add(purchase.toString());
        }
        return list;
    }

    public int consumePurchase(String purchaseToken) {
        Log.i(TAG, "consumePurchase " + purchaseToken);
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    // The purchase screen finishing: Activity.onActivityResult is protected.
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
