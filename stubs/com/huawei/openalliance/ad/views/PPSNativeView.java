// Stand-in for the Huawei ads SDK's PPSNativeView: the view a native ad is bound to; clicks on it mark the ad clicked.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.openalliance.ad.inter.NativeAdLoader;
import com.huawei.openalliance.ad.inter.data.INativeAd;

import java.util.List;

public class PPSNativeView extends RelativeLayout {
    private INativeAd ad;

    public PPSNativeView(Context context) { super(context); }
    public PPSNativeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void register(INativeAd ad) {
        this.ad = ad;
    }

    /** Binds the download button to the registered ad; false when no ad is registered. */
    public boolean register(AppDownloadButton button) {
        return button != null && button.bind(ad);
    }

    /** Binds the ad, makes each click view count as a click on it, and plays it in the video view. */
    public void register(INativeAd ad, List<View> clickViews, NativeVideoView videoView) {
        this.ad = ad;
        for (View view : clickViews) view.setOnClickListener(v -> markClicked());
        if (videoView != null) videoView.play();
    }

    @Override
    public boolean performClick() {
        markClicked();
        return super.performClick();
    }

    private void markClicked() {
        if (ad instanceof NativeAdLoader.Ad) ((NativeAdLoader.Ad) ad).click();
    }
}
