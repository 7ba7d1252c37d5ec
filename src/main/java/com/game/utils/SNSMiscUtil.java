/*
 * Reads the device model, OS release, brand and the default locale's language and country, mapping
 * each null to an empty string.
 */
package com.game.utils;

import android.os.Build;

import java.util.Locale;

/*
 * Device information; never null (callers URL-encode the values).
 */
public class SNSMiscUtil {

    public static String getDeviceModel() {
        return notNull(Build.MODEL);
    }

    public static String getOSVersion() {
        return notNull(Build.VERSION.RELEASE);
    }

    public static String getDeviceBrand() {
        return notNull(Build.BRAND);
    }

    public static String getDeviceLanguage() {
        return notNull(Locale.getDefault().getLanguage());
    }

    public static String getDeviceCountry() {
        return notNull(Locale.getDefault().getCountry());
    }

    /**
     * Null becomes an empty string; other values pass through unchanged.
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }
}
