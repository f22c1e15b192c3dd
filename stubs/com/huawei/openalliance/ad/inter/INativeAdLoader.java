// Stand-in for the Huawei ads SDK's INativeAdLoader.
package com.huawei.openalliance.ad.inter;

import com.huawei.openalliance.ad.inter.listeners.NativeAdListener;

public interface INativeAdLoader {
    void setListener(NativeAdListener listener);
    void loadAds(int deviceType, boolean test);
}
