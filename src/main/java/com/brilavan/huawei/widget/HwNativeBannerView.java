/*
 * Native banner view that wraps one Huawei native ad handed to its constructor, which sizes and
 * inflates the layout and keeps it invisible. loadInProcess attaches the BannerADListener. showAD
 * binds the ad to the PPSNativeView and loads its first image, and only when that image arrives
 * are the icon, texts and visibility set and onADPresent fired. The close button and a press on
 * the banner report to the same listener.
 */
package com.brilavan.huawei.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.brilavan.ad.common.ADParam;
import com.brilavan.core.common.img.PictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.huawei.util.HuaweiInitUtil;

public class HwNativeBannerView extends RelativeLayout {
    public static class ViewHolder {
        public TextView app_name;
        public TextView desc;
        public ImageView icon;
        public PPSNativeView ppsNativeView;
        public ImageView close;
    }

    private INativeAd adData;
    ViewHolder viewHolder = new ViewHolder();
    BannerADListener listener = null;

    public HwNativeBannerView(Context context, INativeAd nativeAd, ADParam adParam) {
        super(context);
        this.adData = nativeAd;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        String width = adParam.getValue("width");
        // The width and height params are pixel counts given as strings: "720" gives 720 px, an
        // empty value gives MATCH_PARENT, and a non-numeric value makes parseInt throw.
        params.width = width.length() > 0 ? Integer.parseInt(width) : LayoutParams.MATCH_PARENT;
        String height = adParam.getValue("height");
        params.height = height.length() > 0 ? Integer.parseInt(height) : LayoutParams.MATCH_PARENT;

        int layout = R.layout.hw_native_banner_tradition;
        // Only an unset height picks the size by orientation. Landscape switches to the landscape
        // layout at 50 dp, portrait keeps the traditional layout at 55 dp, and any other
        // orientation stays at MATCH_PARENT. An explicit height always uses the traditional
        // layout.
        if (params.height == LayoutParams.MATCH_PARENT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layout = R.layout.hw_native_banner_landscape;
                params.height = DipUtils.dip2px(context, 50);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.height = DipUtils.dip2px(context, 55);
            }
        }
        LogUtil.d(HuaweiInitUtil.TAG, "with=" + params.width + "  height=" + params.height);
        View newView = LayoutInflater.from(context).inflate(layout, null);
        newView.setLayoutParams(params);
        this.addView(newView);
        // Stays hidden until the image load in showAD succeeds.
        this.setVisibility(INVISIBLE);

        viewHolder.ppsNativeView = newView.findViewById(R.id.native_ad_container);
        viewHolder.app_name = newView.findViewById(R.id.label_app_name);
        viewHolder.desc = newView.findViewById(R.id.app_tv_desc);
        viewHolder.icon = newView.findViewById(R.id.resource_icon);
        viewHolder.close = newView.findViewById(R.id.close);
        viewHolder.close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancleAD();
            }
        });
        newView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // The listener field is read once into a local, so the null check and the call
                    // see the same object even if the field is replaced meanwhile.
                    BannerADListener temp = listener;
                    if (temp != null)
                        temp.onADClicked();
                }
                // Returning false leaves the press to normal touch handling; this listener only
                // reports it.
                return false;
            }
        });
        LogUtil.d(HuaweiInitUtil.TAG, "init BannerView");
    }

    /**
     * Only logs; the ad itself arrives through the constructor.
     */
    private void loadBannerAd() {
        LogUtil.d(HuaweiInitUtil.TAG, "loadBannerAD");
    }

    public interface BannerADListener {
        void onADPresent();

        void onADClosed();

        void onADError(int code, String msg);

        void onADClicked();
    }

    /**
     * Only notifies the listener; removing or hiding the view is left to it.
     */
    public void cancleAD() {
        BannerADListener temp = listener;
        if (temp != null)
            temp.onADClosed();
    }

    public void loadInProcess(BannerADListener listener) {
        this.listener = listener;
        loadBannerAd();
    }

    /**
     * Returns true as soon as the image load starts, before the banner appears; the outcome comes
     * later through onADPresent or onADError.
     */
    public boolean showAD() {
        if (adData == null) {
            this.setVisibility(INVISIBLE);
            return false;
        }
        viewHolder.ppsNativeView.register(adData);
        // Uses the ad's first image, so the ad must carry at least one image entry or get(0)
        // throws.
        new PictureLoader().getPictureBitmap(getContext(), adData.getImageInfos().get(0).getUrl(), new PictureLoader.PictureBitmapListener() {
            @Override
            public void onLoadSuccess(String url, Bitmap bitmap) {
                viewHolder.icon.setImageBitmap(bitmap);
                setVisibility(VISIBLE);
                LogUtil.d(HuaweiInitUtil.TAG, "mAdData.getDescription():" + adData.getDescription());
                // Title and description are shown only when non-empty; otherwise those views keep
                // their layout visibility.
                if (!(TextUtils.isEmpty(adData.getDescription()))) {
                    viewHolder.desc.setVisibility(VISIBLE);
                    viewHolder.desc.setText(adData.getDescription());
                }
                LogUtil.d(HuaweiInitUtil.TAG, "mAdData.getTitle():" + adData.getTitle());
                if (!(TextUtils.isEmpty(adData.getTitle()))) {
                    viewHolder.app_name.setVisibility(VISIBLE);
                    viewHolder.app_name.setText(adData.getTitle());
                }
                BannerADListener temp = listener;
                if (temp != null)
                    temp.onADPresent();
            }

            @Override
            public void onLoadFail(String url, String errMsg) {
                BannerADListener temp = listener;
                if (temp != null) {
                    // On failure the banner stays invisible and error code 404 is reported.
                    temp.onADError(404, "图片加载失败");
                }
            }
        });
        return true;
    }
}
