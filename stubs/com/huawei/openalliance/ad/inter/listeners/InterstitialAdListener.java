// Stand-in for the Huawei ads SDK's InterstitialAdListener.
package com.huawei.openalliance.ad.inter.listeners;

public interface InterstitialAdListener {
    void onAdLoaded();
    void onAdFailed(int errorCode);
    void onAdClicked();
    void onAdClosed();
    void onAdOpened();
}
