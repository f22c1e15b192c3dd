/*
 * Shows a Huawei SDK native ad in a title-less dialog with a transparent background, sized from
 * the ad's first image, and reports what happens to it through DialogADListener. The constructor
 * builds everything at once: it inflates the layout, starts loading the image, and registers the
 * ad and its download button with the SDK view. loadState records how the image load ended, and
 * shown records whether showAD has run. Together they decide whether onADPresent fires inside
 * showAD or when the image arrives, and whether showAD refuses to show at all. Every dismissal
 * runs through cancleAD, which reports the close.
 */
package com.brilavan.huawei.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.inter.data.INativeAd;
import com.huawei.openalliance.ad.views.AppDownloadButton;
import com.huawei.openalliance.ad.views.PPSNativeView;
import com.huawei.openalliance.ad.views.interfaces.OnClickActionListener;
import com.brilavan.core.common.img.PictureLoader;

public class HwNativeDialogView extends Dialog {
    private Context context;
    private Activity activity;
    private INativeAd nativeAd;
    private boolean shown;
    private FrameLayout closeContainer;
    private ImageView closeButton;
    private DialogADListener adListener = null;
    /**
     * Set once the SDK accepts a click on the download button; nothing in this class resets it.
     */
    public boolean downBtnClickFlag = false;
    /**
     * 0 while the image is still loading, 1 after it loaded, 2 when there is no URL or the load
     * failed.
     */
    private int loadState = 0;
    public interface DialogADListener{
        void onADClosed();
        void onADError(int code, String errorMsg);
        void onADPresent();
        void onADClicked();
    }
    /**
     * The context is cast to Activity, so it must be one. The listener cannot be set until
     * construction ends, so an image error raised during construction reaches the caller only
     * through showAD.
     */
    public HwNativeDialogView(Context context, INativeAd nativeAd){
        super(context);
        requestNoTitle();
        Window dialogWindow = this.getWindow();
        if (null != dialogWindow) {
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(Color.TRANSPARENT);
            dialogWindow.setBackgroundDrawable(colorDrawable);
        }
        this.setCanceledOnTouchOutside(false);
        this.context = context;
        // The dismiss listener turns every dismissal into a cancleAD call.
        this.activity = ((Activity) context);
        this.nativeAd = nativeAd;
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancleAD();
            }
        });
        addAdView();
    }

    private void addAdView() {
        Log.d("Huawei_AD", "NativeDialogView addView");
        PPSNativeView adView = (PPSNativeView) LayoutInflater.from(this.context).inflate(R.layout.hw_native_plaque, null);
        int dialogWidth = 0;
        int dialogHeight=0;
        // Portrait takes 90% of the screen width and derives the height; landscape takes 90% of
        // the height and derives the width. In both, 115dp is kept for the title and button area,
        // and integer division truncates. For example, a 1080x1920 screen with a 600x300 image at
        // density 3 gives width 972 and height 972*300/600 + 345 = 831.
        if(getScreenWidth(activity)<getScreenHeight(this.context)){
            dialogWidth = (int) (0.9 * getScreenWidth(this.context));
            dialogHeight =  dialogWidth*nativeAd.getImageInfos().get(0).getHeight()/nativeAd.getImageInfos().get(0).getWidth() + dpToPx(115);
        }else{
            dialogHeight = (int)(0.9*getScreenHeight(this.context));
            // Only the image part of the height, without the 115dp, is scaled by the image's
            // width/height ratio.
            dialogWidth = (dialogHeight- dpToPx(115))*nativeAd.getImageInfos().get(0).getWidth()/nativeAd.getImageInfos().get(0).getHeight();
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        if (getWindow() != null) {
            getWindow().addContentView(adView, lp);
        }
        //1.find view
        ImageView imgPic = (ImageView) adView.findViewById(R.id.img_pic);
        TextView tvTitle = (TextView) adView.findViewById(R.id.tv_title);
        TextView tvLable = (TextView) adView.findViewById(R.id.tv_lable);
        AppDownloadButton ppsDownload = (AppDownloadButton) adView.findViewById(R.id.ad_download_btn);
        closeButton = adView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        // A click listener makes the container clickable, so taps around the close button stop
        // there and do not fall through to the ad view's touch listener.
        closeContainer = adView.findViewById(R.id.btn_close_container);
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        //2.set value ad value
        String pictureUrl = nativeAd.getImageInfos().get(0).getUrl();
        // A missing or empty URL counts as a failed load, so a later showAD reports an error
        // instead of showing the dialog.
        if(pictureUrl==null || nativeAd.getImageInfos().get(0).getUrl().equals("")){
            loadState = 2;
            if (adListener != null) {
                adListener.onADError(404, "not have img");
            }
        }else{
            Log.d("Huawei_AD", "url="+nativeAd.getImageInfos().get(0).getUrl());
            new PictureLoader().getPictureBitmap(getContext(), nativeAd.getImageInfos().get(0).getUrl(), new PictureLoader.PictureBitmapListener() {
                @Override
                public void onLoadSuccess(String path, Bitmap bitmap) {
                    imgPic.setImageBitmap(bitmap);
                    // If showAD already ran while the image was pending, the present event is sent
                    // here. Otherwise showAD sends it after the load.
                    if (shown && adListener != null) {
                        adListener.onADPresent();
                    }
                    loadState = 1;
                }

                @Override
                public void onLoadFail(String path, String message) {
                    loadState = 2;
                    if (adListener != null) {
                        adListener.onADError(404, message);
                    }
                }
            });
        }
        //3.register
        adView.register(nativeAd);
        //4.注册下载控件
        if (adView.register(ppsDownload)) {
            ppsDownload.setVisibility(View.VISIBLE);
            // refreshStatus lets the button show its current download state as soon as it becomes
            // visible.
            ppsDownload.refreshStatus();
            ppsDownload.setClickActionListener(new OnClickActionListener() {
                public void onClickActionValid(AppDownloadButton appDownloadButton) {
                    downBtnClickFlag = true;
                }
                public void onClickActionFailed(AppDownloadButton appDownloadButton) {
                }
                public void onLeftAdPage(AppDownloadButton appDownloadButton) {
                }
            });
        } else {
            ppsDownload.setVisibility(View.GONE);
        }

        adView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // onADClicked fires on the first touch-down that reaches the ad view itself.
                // Returning false leaves the event to the normal view handling.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    if(adListener != null){
                        if(adListener != null) {
                            adListener.onADClicked();
                        }
                    }
                }
                return false;
            }
        });

        tvTitle.setText(nativeAd.getTitle() == null ? "" : nativeAd.getTitle());
        tvLable.setText(nativeAd.getLabel() == null ? "" : nativeAd.getLabel());

    }
    public static int dpToPx(float dp) {

        // Uses the system density rather than this dialog's context. For example, 115dp at density
        // 3.0 gives 345 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);

    }
    private void requestNoTitle(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Uses the default display's metrics, which can differ from the dialog's own window size.
        return outMetrics.heightPixels;

    }
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * A showing dialog is dismissed first, and the dismiss listener calls back here once it is
     * gone, so onADClosed fires once. Dismissing an already dismissed dialog does not call the
     * dismiss listener again, so this does not loop through onDismiss.
     */
    public void cancleAD() {
        if (isShowing()) {
            dismiss();
            return;
        }
        if(adListener != null) {
            adListener.onADClosed();
        }
        dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * With the image loaded, the present event fires before show(). After a failure it reports
     * error -1 and does not show. While still loading it shows the dialog and defers the present
     * event to the load callback.
     */
    public void showAD() {
        Log.d("Huawei_AD", "showAD");
        if (loadState == 1) {
            if (adListener != null) {
                adListener.onADPresent();
            }
        } else if(loadState == 2) {
            if(adListener != null) {
                adListener.onADError(-1, "not have img");
            }
            return;
        }
        show();
        // shown is set after show() so a load success arriving later knows to send onADPresent.
        shown = true;
        return;
    }
    public boolean getAdDataIsClicked(){
        // Reports the SDK's own clicked state, and false when there is no ad.
        if(nativeAd != null){
            return nativeAd.isClicked();
        }
        return false;

    }

    /**
     * Only stores the listener. It should be called before showAD, or the present and error events
     * from showAD and the image load go nowhere.
     */
    public void loadInProcess(DialogADListener listener) {
        adListener = listener;
    }
}
