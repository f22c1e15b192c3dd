// Stand-in for the Huawei ads SDK's RewardAdLoader: answers on the main thread with one rewarded video per slot.
package com.huawei.openalliance.ad.inter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.huawei.openalliance.ad.inter.data.IRewardAd;
import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;
import com.huawei.openalliance.ad.inter.listeners.RewardAdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardAdLoader implements IRewardAdLoader {
    /** How long the video plays before it completes and rewards. */
    public static final long VIDEO_MS = 5000;
    private final String[] adIds;
    private RewardAdListener listener;

    public RewardAdLoader(Context context, String[] adIds) {
        this.adIds = adIds;
    }

    @Override
    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAds(int deviceType, boolean test) {
        // deviceType and test are ignored, and the answer comes from HiAd.takeNextLoad instead of
        // an ad server request as in the SDK. The ads only show a coloured dialog, not a real
        // video.
        final int result = HiAd.takeNextLoad();
        if (result == HiAd.NO_ANSWER) return;
        final Map<String, List<IRewardAd>> ads = new HashMap<>();
        for (String id : adIds) ads.put(id, Collections.<IRewardAd>singletonList(new Ad()));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (result == 0) listener.onAdsLoaded(ads);
            else listener.onAdFailed(result);
        });
    }

    /** Plays in a dialog: completes and rewards after VIDEO_MS; a tap is a click; dismissing it closes the ad. */
    static class Ad implements IRewardAd {
        @Override
        public void show(Context context, final IRewardAdStatusListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            final Runnable complete = () -> {
                listener.onAdCompleted();
                listener.onRewarded();
            };
            View video = new View(context);
            video.setBackgroundColor(Color.rgb(0x43, 0xa0, 0x47));
            video.setOnClickListener(v -> listener.onAdClicked());
            Dialog dialog = new Dialog(context);
            dialog.setContentView(video);
            dialog.setOnDismissListener(d -> {
                main.removeCallbacks(complete);
                listener.onAdClosed();
            });
            dialog.show();
            main.post(listener::onAdShown);
            main.postDelayed(complete, VIDEO_MS);
        }
    }
}
