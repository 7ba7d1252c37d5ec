/*
 * Stand-in for the Facebook Android SDK 4.x AppEventsLogger: app activation is only logged
 * (tag "AppEventsLogger").
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
