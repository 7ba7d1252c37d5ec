/*
 * Stand-in for the Facebook Android SDK 4.x FacebookSdk: nothing to set up; the call is logged
 * (tag "FacebookSdk").
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
