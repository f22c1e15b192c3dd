// Stand-in for the host ad framework's NativeData: native ad data the game builds its own view from.
package com.brilavan.ad.nat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class NativeData {
    public interface RegisterListener {
        void registerAd(ViewGroup group, List<View> clickViews, FrameLayout.LayoutParams videoParams);
    }

    private RegisterListener registerListener;

    public void setRegisterListener(RegisterListener listener) {
        this.registerListener = listener;
    }

    /** Called by the game once its view for this ad is built. */
    public void registerAd(ViewGroup group, List<View> clickViews, FrameLayout.LayoutParams videoParams) {
        if (registerListener != null) registerListener.registerAd(group, clickViews, videoParams);
    }
}
