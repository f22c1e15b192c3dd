// Stand-in for the Huawei ads SDK's InterstitialAd: loads on the main thread, shows in a dialog.
package com.huawei.openalliance.ad.inter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.huawei.openalliance.ad.inter.listeners.InterstitialAdListener;

public class InterstitialAd {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The slot id is ignored here, while the SDK uses it to pick which ad slot to request.
     */
    public void setAdId(String adId) { }
    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }
    public boolean isLoaded() { return loaded; }

    public void loadAd() {
        // The outcome comes from HiAd.takeNextLoad instead of an ad server request as in the SDK.
        final int result = HiAd.takeNextLoad();
        if (result == HiAd.NO_ANSWER) return;
        main.post(() -> {
            loaded = result == 0;
            if (listener == null) return;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailed(result);
        });
    }

    /** A tap on the ad is a click; dismissing the dialog closes the ad. */
    public void show() {
        loaded = false;
        View content = new View(context);
        content.setBackgroundColor(Color.rgb(0xfb, 0x8c, 0x00));
        content.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(); });
        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> { if (listener != null) listener.onAdClosed(); });
        dialog.show();
        main.post(() -> { if (listener != null) listener.onAdOpened(); });
    }
}
