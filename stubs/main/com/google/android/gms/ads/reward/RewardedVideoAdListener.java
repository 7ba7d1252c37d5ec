/*
 * Stand-in for the Google Mobile Ads SDK (AdMob): the callbacks of the rewarded video ad
 * (simplified: the reward carries no type or amount).
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewarded();

    void onRewardedVideoAdClosed();
}
