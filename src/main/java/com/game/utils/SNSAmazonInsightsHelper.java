package com.game.utils;

import android.app.Activity;

/**
 * Amazon Insights session: the service is retired, so this only keeps the activity.
 */
public class SNSAmazonInsightsHelper {

    private static SNSAmazonInsightsHelper helper = null;
    private Activity m_activity = null;

    public static synchronized SNSAmazonInsightsHelper getHelper() {
        if (helper == null) {
            helper = new SNSAmazonInsightsHelper();
        }
        return helper;
    }

    public void initSession(Activity activity) {
        m_activity = activity;
    }
}
