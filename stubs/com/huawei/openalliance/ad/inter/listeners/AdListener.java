// Stand-in for the Huawei ads SDK's splash AdListener.
package com.huawei.openalliance.ad.inter.listeners;

public interface AdListener {
    void onAdLoaded();
    void onAdDismissed();
    void onAdFailedToLoad(int errorCode);
}
