// Stand-in for the Huawei ads SDK's AppDownloadButton: a button bound to a native ad.
package com.huawei.openalliance.ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.interfaces.OnClickActionListener;

public class AppDownloadButton extends Button {
    private INativeAd ad;
    private OnClickActionListener listener;

    public AppDownloadButton(Context context) { super(context); }
    public AppDownloadButton(Context context, AttributeSet attrs) { super(context, attrs); }

    boolean bind(INativeAd ad) {
        this.ad = ad;
        return ad != null;
    }

    public void refreshStatus() {
        setText(ad == null ? "" : ad.getCta());
    }

    public void setClickActionListener(OnClickActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // Only reports the click to the listener; the SDK's button also starts the advertised
        // app's download.
        if (listener != null) {
            if (ad != null) listener.onClickActionValid(this);
            else listener.onClickActionFailed(this);
        }
        return super.performClick();
    }
}
