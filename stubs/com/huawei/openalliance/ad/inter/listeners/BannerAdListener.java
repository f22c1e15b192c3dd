// Stand-in for the Huawei ads SDK's BannerAdListener.
package com.huawei.openalliance.ad.inter.listeners;

public interface BannerAdListener {
    void onAdLoaded();
    void onAdFailedToLoad(int errorCode);
    void onAdClosed();
}
