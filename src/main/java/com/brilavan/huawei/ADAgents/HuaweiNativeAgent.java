package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.View.NativeBannerView;
import com.norneVio.View.NativeDialogView;
import com.norneVio.View.NativeVideoAdActivity;
import com.selnoVio.VigameLog;

//华为信息流广告代理
public class HuaweiNativeAgent {

    public static final String TAG = "HuaweiNativeAgent";
    public static final String AGENTNAME = "HuaweiNative";

    private Activity    mActivity = null;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    private SparseArray<NativeDialogView> mNativeDialogViewMap = new SparseArray<NativeDialogView>();
    private ADParam showingNativeDialogADParam;

    /**
     * ====================== Intersitial ============================
     */
    public void loadIntersitial(final ADParam adParam) {

        VigameLog.i(TAG, "loadIntersitial  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

       String appid = HuaweiADManager.getInstance().getAppId();
       String slotid = "";
        if(!TextUtils.isEmpty(adParam.getCode())){
             slotid = new String(adParam.getCode().trim());
        }
        VigameLog.i(TAG, "loadIntersitial: code = "+slotid);
        NativeDialogView ginterstitialAd = new NativeDialogView(mActivity,appid,slotid);
        ginterstitialAd.loadInProcess(new NativeDialogView.DialogADListener() {
            @Override
            public void onADLoaded(NativeDialogView dialogView) {
                VigameLog.i(TAG, "NativeIntersitial:onADLoaded  id = "+adParam.getId());
                adParam.setStatusLoadSuccess();

                ADManager.getInstance().onADTJ(adParam, 0 , 1);
            }

            @Override
            public void onADError(NativeDialogView dialogView, final int errorCode, final String errorMsg) {
                VigameLog.i(TAG, String.format("NativeIntersitial onADError, error code: %d, error msg: %s",
                        errorCode, errorMsg));

                ADManager.getInstance().onADTJ(adParam, 0 ,0);

                adParam.setStatusLoadFail();
            }

            @Override
            public void onADPresent(NativeDialogView dialogView) {
                VigameLog.i(TAG, "NativeIntersitial:onADPresent  id = " + adParam.getId());

                ADManager.getInstance().onADTJ(adParam, 1 , 1);
                showingNativeDialogADParam = adParam;
                adParam.openSuccess();
            }

            @Override
            public void onADClosed(NativeDialogView dialogView) {
                VigameLog.i(TAG, "NativeIntersitial:onADClosed  id = " + adParam.getId());

                showingNativeDialogADParam=null;
                adParam.setStatusClosed();
            }

            @Override
            public void onADClicked(NativeDialogView dialogView) {
                VigameLog.i(TAG, "NativeIntersitial:onADClicked");

                ADManager.getInstance().onADTJ(adParam, 2, 1);
                adParam.onClicked();
            }
        });
        mNativeDialogViewMap.put(adParam.getId(),ginterstitialAd);
    }

    public void openIntersitial(final ADParam adParam){
        VigameLog.d(TAG, "Open native Intersitial");
        NativeDialogView ginterstitialAd = mNativeDialogViewMap.get(adParam.getId());
        if (ginterstitialAd != null) {
            ginterstitialAd.showAD();
        }
    }

    /**
     * =================================  Banner ===============================
     */
    private FrameLayout mBannerAdContainer = null;
    

    public void loadBanner(final ADParam adParam ) {
        if (mBannerAdContainer == null) {
            mBannerAdContainer = new FrameLayout(mActivity);
            mActivity.addContentView(mBannerAdContainer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        adParam.setStatusLoadSuccess();

        VigameLog.i(TAG, "Load native banner");
    }

    private Handler mOpenBannerHandler;
    private Runnable mOpenBannerRunnable;
    private NativeBannerView mBannerAdview;
    private  boolean canOpenbanner;

    public void openBanner(final ADParam adParam){
        canOpenbanner = true;
        VigameLog.i(TAG, "Open native banner  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        String appid = HuaweiADManager.getInstance().getAppId();

        String slotid = "";
        if(!TextUtils.isEmpty(adParam.getCode())){
            slotid = new String(adParam.getCode().trim());
        }
        if (mBannerAdview == null){

            mBannerAdview = new NativeBannerView(mActivity,appid,slotid,adParam,mBannerAdContainer);
        }
        mBannerAdview.loadInProcess(new NativeBannerView.BannerADListener() {
            @Override
            public void onADLoaded(NativeBannerView bannerView) {
                VigameLog.i(TAG, "NativeBanner:onADLoaded");

                ADManager.getInstance().onADTJ(adParam, 0 ,1);
                if(adParam.getStatus() == ADParam.ADItemStaus_Closed){
                    return;
                };
                openNativeBanner(adParam);
            }

            @Override
            public void onADError(NativeBannerView bannerView, final int errorCode, final String errorMsg) {
                VigameLog.i(TAG, String.format("NativeBanner onADError, error code: %d, error msg: %s",
                        errorCode, errorMsg));

                ADManager.getInstance().onADTJ(adParam, 0 ,0);
                adParam.setStatusLoadFail();
                adParam.openFail();

            }

            @Override
            public void onADPresent(NativeBannerView bannerView) {
                VigameLog.i(TAG, "NativeBanner:onADPresent");

                ADManager.getInstance().onADTJ(adParam, 1 , 1);
                adParam.openSuccess();
            }

            @Override
            public void onADClosed(NativeBannerView bannerView) {
                VigameLog.i(TAG, "NativeBanner:onADClosed");
            }

            @Override
            public void onADClicked(NativeBannerView bannerView) {
                ADManager.getInstance().onADTJ(adParam, 2, 1);
                adParam.onClicked();
            }
        });

        mOpenBannerHandler = new Handler();
        mOpenBannerRunnable = new Runnable() {

            @Override
            public void run() {
                openBanner(adParam);
            }

        };

        mOpenBannerHandler.postDelayed(mOpenBannerRunnable, 30 * 1000);
    }

    private void openNativeBanner(final ADParam adParam) {
        if (mBannerAdContainer != null && mBannerAdview != null && canOpenbanner)  {
            setBannerLayoutParam(adParam);
            mBannerAdContainer.removeAllViews();
            if (mBannerAdview.getParent() == null) {
                mBannerAdContainer.addView(mBannerAdview);
            }
            mBannerAdview.showAD();
        } else {
            adParam.openFail();
            ADManager.getInstance().onADTJ(adParam, 0 , 0);
        }
    }

    private void setBannerLayoutParam(final ADParam adParam) {

        FrameLayout.LayoutParams bannerAdContainParam = (FrameLayout.LayoutParams) mBannerAdContainer.getLayoutParams();

        int x = -1;
        int y = -1;

        String xstr = adParam.getValue("x");
        if (xstr.length() > 0) {
            x = Integer.parseInt(xstr);
        }

        String ystr = adParam.getValue("y");
        if (ystr.length() > 0) {
            y = Integer.parseInt(ystr);
        }

        bannerAdContainParam.setMargins(x, y, -1, -1);
        if (x == -1)
        {
            bannerAdContainParam.gravity = Gravity.CENTER_HORIZONTAL;
        }
        if (y == -1)
        {
            bannerAdContainParam.gravity = Gravity.BOTTOM;
        }
        VigameLog.d(TAG, " x==" + x + "  y==" + y);
        mBannerAdContainer.setLayoutParams(bannerAdContainParam);


    }

    public void closeBanner(final ADParam adParam) {
        canOpenbanner = false;

        if (mBannerAdContainer != null) {
            mBannerAdContainer.removeAllViews();
        }

            if (mBannerAdview != null) {
                mBannerAdview.cancleAD();
                mBannerAdview.destroyDrawingCache();
            }
        if (mOpenBannerHandler != null) {
            mOpenBannerHandler.removeCallbacks(mOpenBannerRunnable);
        }
        VigameLog.i(TAG, "closeBanner -----------");
    }

    /**
     * =================================  Video ===============================
     */
    public void loadVideo(final ADParam adParam ) {

        adParam.setStatusLoadSuccess();

        VigameLog.i(TAG, "Load native video");
    }

    public void openVideo(final ADParam adParam) {

        VigameLog.i(TAG, "Open native video  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        String appid = HuaweiADManager.getInstance().getAppId();

        String slotid = "";
        if(!TextUtils.isEmpty(adParam.getCode())){
            slotid = new String(adParam.getCode().trim());
        }
        Intent intent = new Intent(mActivity, NativeVideoAdActivity.class);
        intent.putExtra("appid",appid);
        intent.putExtra("code",slotid);
        intent.putExtra("adparam",adParam);

        mActivity.startActivity(intent);


    }

    public void closeVideo(final ADParam adParam) {
        if(NativeVideoAdActivity.getInstant()!=null){
            NativeVideoAdActivity.getInstant().cancleAD();
        }

    }

    public void onPause(Activity activity) {
        if (mOpenBannerHandler != null && mOpenBannerRunnable != null) {
            mOpenBannerHandler.removeCallbacks(mOpenBannerRunnable);
        }
    }

    public void onResume(Activity activity) {
        if (mOpenBannerHandler != null && mOpenBannerRunnable != null) {
            mOpenBannerHandler.postDelayed(mOpenBannerRunnable, 30 * 1000);
        }

        if(showingNativeDialogADParam!=null){
            int  id = showingNativeDialogADParam.getId();
            NativeDialogView ginterstitialAd = mNativeDialogViewMap.get(id);
            if((ginterstitialAd!=null&&ginterstitialAd.getmAdDataIsClicked())||(ginterstitialAd!=null&&ginterstitialAd.downBtnClickFlag)){
                ginterstitialAd.cancleAD();
                mNativeDialogViewMap.remove(id);
            }
        }
    }

}
