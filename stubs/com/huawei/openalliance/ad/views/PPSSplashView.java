// Stand-in for the Huawei ads SDK's PPSSplashView: loads on the main thread, shows for DISPLAY_MS, then dismisses.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.inter.HiAd;
import com.huawei.openalliance.ad.inter.listeners.AdListener;

public class PPSSplashView extends FrameLayout {
    public static final long DISPLAY_MS = 3000;
    private AdListener listener;

    public PPSSplashView(Context context) { super(context); }
    public PPSSplashView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * These setters ignore their arguments here, whereas the SDK uses the slot parameters in its
     * request and shows the logo and media name with the splash ad.
     */
    public void setAdSlotParam(AdSlotParam param) { }
    public void setLogoResId(int resId) { }
    public void setMediaNameResId(int resId) { }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd() {
        final int result = HiAd.takeNextLoad();
        if (result == HiAd.NO_ANSWER) return;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener == null) return;
            if (result != 0) {
                listener.onAdFailedToLoad(result);
                return;
            }
            setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
            listener.onAdLoaded();
            main.postDelayed(listener::onAdDismissed, DISPLAY_MS);
        });
    }
}
