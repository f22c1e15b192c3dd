/*
 * Full-screen activity that plays a Huawei native video ad. It takes its ADParam and INativeAd
 * from Intent extras and reports clicks, a finished video and the close back through the ADParam.
 * onCreate binds the views and reports the show, then showAD loads the icon, sets the
 * call-to-action text and registers the ad, video view and download button with the SDK view. A
 * static reference to the live instance lets other code close it through cancleAD.
 */
package com.brilavan.huawei.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.AppDownloadButton;
import com.huawei.openalliance.ad.views.NativeVideoView;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.brilavan.ad.common.ADParam;
import com.brilavan.core.common.img.PictureLoader;
import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class HwNativeVideoAdActivity extends Activity {
    public static final String AD_PARAM = "AD_PARAM";
    public static final String AD_DATA = "AD_DATA";

    ViewHolder viewHolder = new ViewHolder();
    private INativeAd nativeAd;
    private ADParam adParam;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
     * older instance finishing does not clear a newer one.
     */
    private static HwNativeVideoAdActivity instance;

    public static HwNativeVideoAdActivity getInstance() {
        return instance;
    }

    /** Closes the ad; onDestroy reports it closed. */
    public void cancleAD() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        setContentView(R.layout.hw_native_video);
        // Both extras are read as Serializable under the keys above, so the launching Intent must
        // put them there.
        adParam = (ADParam) getIntent().getSerializableExtra(AD_PARAM);
        nativeAd = (INativeAd) getIntent().getSerializableExtra(AD_DATA);

        // 1.获取广告资源控件
        viewHolder.icon = findViewById(R.id.pps_icon);
        viewHolder.ppsShowDetailTv = findViewById(R.id.pps_show_detail_tv);
        viewHolder.ppsNativeView = findViewById(R.id.native_ad_container);
        viewHolder.nativeVideoView = findViewById(R.id.pps_video);
        viewHolder.ppsDownload = findViewById(R.id.pps_download);
        //2.监听广告点击事件
        viewHolder.ppsNativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adParam != null) {
                    adParam.onClicked();
                }
            }
        });
        //3.显示广告
        adParam.onADShow();
        showAD();
        LogUtil.d("HwNativeVideoAdActivity", "init BannerView");
    }

    @Override
    protected void onDestroy() {
        // The closed status is reported on every destroy, whether it comes from cancleAD, the back
        // key or the system.
        if (instance == this) instance = null;
        if (adParam != null) {
            adParam.setStatusClosed();
        }
        super.onDestroy();
    }

    public void showAD() {

        // On a failed icon load the icon stays empty and the rest of the ad still shows.
        new PictureLoader().getPictureBitmap(this, nativeAd.getIcon().getUrl(), new PictureLoader.PictureBitmapListener() {
            @Override
            public void onLoadSuccess(String path, Bitmap bitmap) {
                viewHolder.icon.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadFail(String path, String message) {

            }
        });

        viewHolder.ppsShowDetailTv.setText(nativeAd.getCta());

        // The list holds only the call-to-action text and is handed to the SDK together with the
        // ad and the video view.
        List<View> list = new ArrayList<>();
        list.add(viewHolder.ppsShowDetailTv);
        // 5.监听视频播放事件
        viewHolder.nativeVideoView.setVideoEventListener(new NativeVideoView.VideoEventListener() {
            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPause() {
            }

            @Override
            public void onVideoStop() {
            }

            @Override
            public void onVideoMute(boolean muted) {
            }

            @Override
            public void onVideoComplete() {
                // Success is reported only when the video plays to its end. The other video events
                // are ignored.
                if (adParam != null) {
                    adParam.openSuccess();
                }
            }

            @Override
            public void onControlPanelShow(boolean isCountDownDisplay, int countDown) {
            }

            @Override
            public void onControlPanelHide(boolean isCountDownDisplay, int countDown) {
            }
        });
        //6.注册视频容器
        viewHolder.ppsNativeView.register(nativeAd, list, viewHolder.nativeVideoView);
        // The download button is registered after the ad it downloads, and hidden when the ad
        // view refuses to register it.
        if (viewHolder.ppsNativeView.register(viewHolder.ppsDownload)) {
            viewHolder.ppsDownload.setVisibility(View.VISIBLE);
            viewHolder.ppsDownload.refreshStatus();
        } else {
            viewHolder.ppsDownload.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views looked up in onCreate so showAD can fill them.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView ppsShowDetailTv;
        public AppDownloadButton ppsDownload;
        public PPSNativeView ppsNativeView;
        public NativeVideoView nativeVideoView;
    }
}
