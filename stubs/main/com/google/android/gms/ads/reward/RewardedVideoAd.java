/*
 * Stand-in for the Google Mobile Ads SDK (AdMob): the rewarded video ad. It loads at once (an
 * empty ad unit id fails with ERROR_CODE_INVALID_REQUEST) and, when shown, plays to the end:
 * it reports the reward, then closed, on the main looper.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private RewardedVideoAdListener listener = null;
    private String adUnitId = null;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId) {
        Log.i("MobileAds", "rewarded video loadAd " + adUnitId);
        this.adUnitId = adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("MobileAds", "rewarded video show " + adUnitId + " loaded=" + loaded);
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onRewarded();
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }
}
