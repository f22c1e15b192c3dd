// Stand-in for the Huawei ads SDK's NativeVideoView: "plays" a bound native ad for VIDEO_MS.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeVideoView extends FrameLayout {
    public static final long VIDEO_MS = 5000;

    public interface VideoEventListener {
        void onVideoStart();
        void onVideoPause();
        void onVideoStop();
        void onVideoMute(boolean muted);
        void onVideoComplete();
        void onControlPanelShow(boolean isCountDownDisplay, int countDown);
        void onControlPanelHide(boolean isCountDownDisplay, int countDown);
    }

    private VideoEventListener listener;

    public NativeVideoView(Context context) { super(context); }
    public NativeVideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setVideoEventListener(VideoEventListener listener) {
        this.listener = listener;
    }

    /**
     * Plays no video: it only posts start, then complete after VIDEO_MS, whereas the SDK view
     * plays the ad's actual video.
     */
    void play() {
        setBackgroundColor(Color.BLACK);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> { if (listener != null) listener.onVideoStart(); });
        main.postDelayed(() -> { if (listener != null) listener.onVideoComplete(); }, VIDEO_MS);
    }
}
