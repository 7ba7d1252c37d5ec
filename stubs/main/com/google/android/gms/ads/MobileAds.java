/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, the 11.x API): SDK start and the rewarded-video
 * instance. No ad network is reached: every ad loads at once and, when shown, reports closed
 * (a rewarded video also reports its reward), on the main looper. Simplified: ads load without an
 * AdRequest.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private static RewardedVideoAd rewardedVideoAd = null;

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "initialize " + applicationCode);
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }
}
