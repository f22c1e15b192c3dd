// Stand-in for the Huawei ads SDK's IRewardAd: a loaded rewarded video.
package com.huawei.openalliance.ad.inter.data;

import android.content.Context;

import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;

public interface IRewardAd {
    void show(Context context, IRewardAdStatusListener listener);
}
