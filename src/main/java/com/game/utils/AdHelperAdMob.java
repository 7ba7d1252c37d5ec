/*
 * Wraps AdMob interstitial and rewarded video ads in one shared instance. initialize stores the
 * activity. setAdmobKey then starts the SDK, builds both ads on that activity and asks each to
 * load. Each ad's close callback requests the next load, so after a successful load there is
 * normally one ad of each kind pending or ready. The show methods do nothing unless the SDK
 * reports the ad loaded, and a finished video calls the game helper's reward hook.
 */
package com.game.utils;

import android.app.Activity;

import com.game.apphelper.SNSGameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * AdMob interstitial and rewarded video ads, reached by name through callPluginMethod. The keys
 * come from the game (setAdmobKey); a closed ad is loaded again, a watched video rewards the game.
 */
public class AdHelperAdMob extends SNSPluginBase {

    private static AdHelperAdMob helper = null;
    private Activity m_activity = null;
    private InterstitialAd m_interstitialAd = null;
    private RewardedVideoAd m_rewardedVideoAd = null;
    private String m_videoUnitId = null;

    /**
     * Synchronized so concurrent first calls from different threads share one instance.
     */
    public static synchronized AdHelperAdMob getHelper() {
        if (helper == null) {
            helper = new AdHelperAdMob();
        }
        return helper;
    }

    /**
     * setAdmobKey builds both ads on the activity stored here, so this call has to come first.
     */
    public void initialize(Activity activity) {
        m_activity = activity;
    }

    // appId, banner unit (no banner is shown), interstitial unit, rewarded video unit
    public void setAdmobKey(String appId, String bannerUnitId, String interstitialUnitId, String videoUnitId) {
        MobileAds.initialize(m_activity, appId);

        m_interstitialAd = new InterstitialAd(m_activity);
        m_interstitialAd.setAdUnitId(interstitialUnitId);
        m_interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                SNSConfigManager.getConfigManager().logErrorInfo("admob interstitial failed to load: " + errorCode);
            }

            @Override
            public void onAdClosed() {
                // Reloading on close readies the next interstitial; a failed load is only logged,
                // and no retry is requested here.
                m_interstitialAd.loadAd();
            }
        });
        m_interstitialAd.loadAd();

        // Kept in a field so the close callback can request the next video with the same unit id.
        m_videoUnitId = videoUnitId;
        m_rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(m_activity);
        m_rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            public void onRewardedVideoAdLoaded() {
            }

            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                SNSConfigManager.getConfigManager().logErrorInfo("admob video failed to load: " + errorCode);
            }

            public void onRewarded() {
                // The reward is granted when the SDK reports the video as earned, not when the
                // player closes it.
                SNSGameHelper.getHelper().admobVedioAdReward();
            }

            public void onRewardedVideoAdClosed() {
                m_rewardedVideoAd.loadAd(m_videoUnitId);
            }
        });
        m_rewardedVideoAd.loadAd(m_videoUnitId);
    }

    public boolean isLoadInterstitialAd() {
        return m_interstitialAd != null && m_interstitialAd.isLoaded();
    }

    public void showInterstitialAd(String info) {
        // A show request made before the ad is ready is dropped silently, so callers check
        // isLoadInterstitialAd first if they need to know.
        if (isLoadInterstitialAd()) {
            m_interstitialAd.show();
        }
    }

    public boolean isLoadedRewardVideoAd() {
        return m_rewardedVideoAd != null && m_rewardedVideoAd.isLoaded();
    }

    public void showRewardedVideo(String info) {
        // Same rule as the interstitial: the request is ignored until isLoaded is true.
        if (isLoadedRewardVideoAd()) {
            m_rewardedVideoAd.show();
        }
    }
}
