// Stand-in for the Huawei ads SDK's IRewardAdStatusListener.
package com.huawei.openalliance.ad.inter.listeners;

public interface IRewardAdStatusListener {
    void onAdShown();
    void onAdClicked();
    void onAdCompleted();
    void onAdClosed();
    void onAdError(int errorCode, int extraCode);
    void onRewarded();
}
