/*
 * Binds the host's ad views to a loaded native ad through the agent. When the container has no
 * parent yet, it waits 200 ms once, using RegisterRetryTask.
 */
package com.brilavan.huawei.ADAgents;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;

import java.util.List;

class AdRegisterListener implements NativeData.RegisterListener{
    final AdLoadListener adLoadListener;
    final NativeAdData adData;

    AdRegisterListener(AdLoadListener listener, NativeAdData data) {
        this.adLoadListener = listener;
        this.adData = data;
    }

    @Override
    public void registerAd(ViewGroup group, List<View> views, FrameLayout.LayoutParams adVideoParams) {
        // A container without a parent is not yet placed in a window, so registration is deferred.
        if (group.getParent() == null) {
            group.postDelayed(new RegisterRetryTask(this, group, views), 200);
        } else {
            adLoadListener.nativeAgent.registerNativeView(group, views, adLoadListener.adParam, adData);
        }
    }
}
