/*
 * Stand-in for the GrowMobile SDK: takes the open and purchase reports and logs them
 * (tag "GrowMobileSDK").
 */
package com.growmobile;

import android.app.Activity;
import android.util.Log;

public class GrowMobileSDK {

    public static void initialize(Activity activity, String appKey, String appSecret) {
        Log.i("GrowMobileSDK", "initialize " + appKey + " " + appSecret);
    }

    public static void reportOpen() {
        Log.i("GrowMobileSDK", "reportOpen");
    }

    public static void reportInAppPurchase(String currency, float amount) {
        Log.i("GrowMobileSDK", "reportInAppPurchase " + currency + " " + amount);
    }
}
