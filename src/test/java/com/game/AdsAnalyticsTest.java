/*
 * Checks, through SNSGameHelper, that a reward video rewards the game only once a video unit is
 * set. It also checks that analytics events reach the FirebaseAnalytics log tag, and that the one
 * event with an appsflyer parameter also reaches AppsFlyerLib.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.apphelper.SNSGameHelper;
import com.game.utils.SNSUMengHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class AdsAnalyticsTest extends GameTestCase {

    @Test
    public void rewardVideoRewardReachesTheGame() {
        launch(null);
        SNSGameHelper gh = SNSGameHelper.getHelper();
        gh.setAdmobKey("ca-app-pub-1", "banner-1", "interstitial-1", ""); // no video unit: nothing loads
        ShadowLooper.idleMainLooper();
        // The first call and the idle let any work it posts finish before the checked call.
        gh.hasADMobRewardVideo();
        ShadowLooper.idleMainLooper();
        assertFalse(gh.hasADMobRewardVideo());
        gh.playADMobRewardVideo("bonus");
        ShadowLooper.idleMainLooper();
        assertFalse(natives().contains("onVedioAdRewardNative()"));

        gh.setAdmobKey("ca-app-pub-1", "banner-1", "interstitial-1", "video-1");
        ShadowLooper.idleMainLooper();
        gh.hasADMobRewardVideo();
        ShadowLooper.idleMainLooper();
        assertTrue(gh.hasADMobRewardVideo());
        gh.playADMobRewardVideo("bonus");
        ShadowLooper.idleMainLooper();
        assertTrue(natives().contains("onVedioAdRewardNative()"));
    }

    @Test
    public void firebaseEventWithAppsflyerKeyReachesBoth() {
        launch(null);
        SNSGameHelper gh = SNSGameHelper.getHelper();
        gh.firebaseLogEvent("buy_coins", "{\"item\":\"coin2\",\"appsflyer\":\"1\"}");
        gh.firebaseLogEvent("spin", "{\"bet\":\"100\"}");
        gh.firebaseLogEvent("open", "not json at all"); // logged without parameters
        SNSUMengHelper.getHelper().eventAttributes("open", "{}", 1.5); // an empty object has no attribute names
        ShadowLooper.idleMainLooper();
        List<String> firebase = logs("FirebaseAnalytics");
        // Three Firebase entries, one per firebaseLogEvent; the eventAttributes call adds none
        // under this tag.
        assertEquals(3, firebase.size());
        assertTrue(firebase.get(0), firebase.get(0).startsWith("logEvent buy_coins") && firebase.get(0).contains("item=coin2"));
        assertTrue(firebase.get(1), firebase.get(1).startsWith("logEvent spin") && firebase.get(1).contains("bet=100"));
        assertTrue(firebase.get(2), firebase.get(2).startsWith("logEvent open"));
        List<String> appsflyer = logs("AppsFlyerLib");
        // Only buy_coins carries the appsflyer parameter, so it is the single AppsFlyer event.
        assertEquals(1, appsflyer.size());
        assertTrue(appsflyer.get(0), appsflyer.get(0).startsWith("trackEvent buy_coins"));
    }

    /**
     * Messages logged under a tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }
}
