// Stand-in for the Huawei ads SDK's PPSBannerView: loads on the main thread and shows a plain banner.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.data.BannerSize;
import com.huawei.openalliance.ad.inter.listeners.BannerAdListener;

public class PPSBannerView extends FrameLayout {
    private BannerSize bannerSize = BannerSize.BANNER;
    private BannerAdListener listener;

    public PPSBannerView(Context context) { super(context); }

    /**
     * The slot id is ignored here, while the SDK uses it to pick which ad slot to request.
     */
    public void setAdId(String adId) { }
    public void setBannerSize(BannerSize size) { this.bannerSize = size; }
    public void setAdListener(BannerAdListener listener) { this.listener = listener; }

    public void loadAd() {
        final int result = HiAd.takeNextLoad();
        if (result == HiAd.NO_ANSWER) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == 0) {
                setMinimumHeight((int) (bannerSize.getHeight() * getResources().getDisplayMetrics().density));
                setBackgroundColor(Color.rgb(0x8e, 0x24, 0xaa));
            }
            if (listener == null) return;
            if (result == 0) listener.onAdLoaded();
            else listener.onAdFailedToLoad(result);
        });
    }
}
