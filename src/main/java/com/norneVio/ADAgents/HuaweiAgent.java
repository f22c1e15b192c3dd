/*
 * Drives Huawei splash, interstitial, banner and rewarded-video ads for ADParam objects, reporting
 * each result on the param and sending stats through ADManager.onADTJ. setActivity must be called
 * first, because the interstitial, banner and video paths build SDK objects from mActivity.
 * Interstitials are created and loaded in loadIntersitial, kept by id, and shown on open. Banners
 * are both loaded and shown in openBanner, with canAddBanner letting only one load run at a time.
 * loadVideo keeps the last loaded rewarded ad in mIRewardAd, and openVideo shows it. Whether a
 * reward arrived, tracked in openSuccess, decides what is reported on close.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.huawei.openalliance.ad.inter.IRewardAdLoader;
import com.huawei.openalliance.ad.inter.InterstitialAd;
import com.huawei.openalliance.ad.inter.RewardAdLoader;
import com.huawei.openalliance.ad.inter.data.BannerSize;
import com.huawei.openalliance.ad.inter.data.IRewardAd;
import com.huawei.openalliance.ad.inter.listeners.BannerAdListener;
import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;
import com.huawei.openalliance.ad.inter.listeners.InterstitialAdListener;
import com.huawei.openalliance.ad.inter.listeners.RewardAdListener;
import com.huawei.openalliance.ad.views.PPSBannerView;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.selnoVio.VigameLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HuaweiAgent {

    static final String TAG = "HuaweiAgent";

    /**
     * Static and overwritten on every loadVideo from the HUAWEI_AD_IS_TEST flag.
     */
    static private boolean IS_TEST = false;
    static private final int DEVICE_TYPE = 4;

    /**
     * Set to true by onRewarded, and read then reset by onAdClosed of the rewarded video.
     */
    private  boolean openSuccess;

    private Activity mActivity = null;
    /**
     * One InterstitialAd per ADParam id; a new load for the same id replaces the earlier one.
     */
    private HashMap<Integer, InterstitialAd> mInterstitialAdMap = new HashMap<>();
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Nothing is fetched here; the load is reported as successful right away, and the splash is
     * requested in openSplash.
     */
    public void loadSplash(final ADParam adParam) {
        VigameLog.i(TAG, "loadSplash, adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        adParam.setStatusLoadSuccess();
    }

    public void openSplash(final ADParam adParam){
        VigameLog.i(TAG, "openSplash  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        final String slotid = adParam.getCode();
        final String appid = HuaweiADManager.getInstance().getAppId();
        // The splash is requested with an empty auth token and the app id kept by HuaweiADManager.
        final String authtoken = "";
        HuaweiSplash huaweiSplash = new HuaweiSplash();
        huaweiSplash.openSplash(slotid, appid,authtoken, adParam);
    }



    /**
     * Overload for callers without an ADParam; its log labels the app id as the id and the slot as
     * the code.
     */
    public void openSplash( final String slotid,final String appid, final String authtoken){
        VigameLog.i(TAG, "openSplash  adParam.getId:" +  appid + " -- code:" + slotid);

        HuaweiSplash huaweiSplash = new HuaweiSplash();
        huaweiSplash.openSplash(slotid, appid,authtoken);
    }

    public void loadIntersitial(final ADParam adParam) {

        VigameLog.i(TAG, "loadIntersitial  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        // A null or empty code becomes an empty string; otherwise the code is trimmed.
        String code = !TextUtils.isEmpty(adParam.getCode()) ? new String(adParam.getCode()).trim() : "";
        InterstitialAd interstitialAd = new InterstitialAd(mActivity);
        interstitialAd.setAdId(code);
        interstitialAd.setAdListener(new InterstitialAdListener(){
            @Override
            public void onAdLoaded() {

                adParam.setStatusLoadSuccess();

                ADManager.getInstance().onADTJ(adParam, 0, 1);
                VigameLog.i(TAG, "loadIntersitial, onAdLoaded  getId:"+adParam.getId());
            }

            @Override
            public void onAdFailed(int errorCode) {
                adParam.setStatusLoadFail();

                ADManager.getInstance().onADTJ(adParam, 0 , 0);
                VigameLog.i(TAG, "loadIntersitial, onAdFailed  errorCode = "+errorCode+" getId:"+adParam.getId());
            }

            @Override
            public void onAdClicked() {

                adParam.onClicked();
                VigameLog.i(TAG, "loadIntersitial, onAdClicked  getId:"+adParam.getId());
                ADManager.getInstance().onADTJ(adParam, 2, 1);
            }

            @Override
            public void onAdClosed() {

                adParam.setStatusClosed();
                VigameLog.i(TAG, "loadIntersitial, onAdClosed  getId:"+adParam.getId());

            }

            @Override
            public void onAdOpened() {

                VigameLog.i(TAG, "loadIntersitial, onAdOpened ");
            }
        });
        interstitialAd.loadAd();
        // The ad is stored as soon as loadAd is called, before any result arrives, so
        // openIntersitial finds it even while loading or after a failed load.
        mInterstitialAdMap.put(adParam.getId(), interstitialAd);
    }

    public void openIntersitial(final ADParam adParam){
        InterstitialAd interstitialAd =  mInterstitialAdMap.get(adParam.getId());
        if (interstitialAd != null) {
            // Success is reported straight after show() returns; only a missing map entry leads to
            // openFail.
            interstitialAd.show();
            adParam.openSuccess();

            ADManager.getInstance().onADTJ(adParam, 1, 1);
        }
        else {
            adParam.openFail();

            ADManager.getInstance().onADTJ(adParam, 1, 0);
        }
    }


    /**
     * No request is made here; the banner is loaded and shown in openBanner.
     */
    public void loadBanner(final ADParam adParam) {

        adParam.setStatusLoadSuccess();
    }

    /**
     * False while a banner load is pending, set back to true when that load succeeds or fails.
     */
    private  boolean canAddBanner=true;

    public void openBanner(final ADParam adParam){
        VigameLog.i(TAG, "openBanner  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        String code = !TextUtils.isEmpty(adParam.getCode()) ? new String(adParam.getCode()).trim() : "";
        PPSBannerView ppsBannerView = new PPSBannerView(mActivity);
        ppsBannerView.setAdListener(new BannerAdListener() {
            @Override
            public void onAdFailedToLoad(int eCode) {
                canAddBanner=true;
                VigameLog.i(TAG, "BannerAdListener onAdFailedToLoad   eCode=" + eCode);

                ADManager.getInstance().onADTJ(adParam, 0 , 0);
                adParam.setStatusLoadFail();
                adParam.openFail();

            }

            @Override
            public void onAdLoaded() {
                canAddBanner=true;
                VigameLog.i(TAG, "BannerAdListener  onAdLoaded");

                ADManager.getInstance().onADTJ(adParam, 1 , 1);
                adParam.openSuccess();
                if(canAddBanner==false){
                    closeBanner(adParam);
                }
            }

            @Override
            public void onAdClosed() {
                VigameLog.i(TAG, "BannerAdListener  onAdClosed" );
                closeBanner(adParam);
            }
        });



        // While a load is pending, the new view has its listener set but is neither added nor
        // loaded, and adParam gets no result.
        if(canAddBanner==true) {
            canAddBanner=false;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            // Full width, wrapped height, placed at the bottom center of the "banner" slot.
            params.gravity = Gravity.BOTTOM|Gravity.CENTER;

            ADManager.getInstance().addView("banner", ppsBannerView, params);

            BannerSize size = BannerSize.BANNER;
            ppsBannerView.setAdId(code);
            ppsBannerView.setBannerSize(size);
            // The view is asked to refresh itself with a value of 60.
            ppsBannerView.setBannerRefresh(60);
            ppsBannerView.loadAd();
        }
    }

    /**
     * Removes whatever ADManager holds under "banner", not one particular view.
     */
    public void closeBanner(final ADParam adParam) {
        VigameLog.i(TAG, "closeBanner");
        ADManager.getInstance().closeAd("banner");
        adParam.setStatusClosed();
    }

    /**
     * 视频
     */
    private IRewardAdLoader adLoader = null;
    /**
     * Param of a video load put off because the protocol was not agreed; reLoadVideo retries it.
     */
    private ADParam videoParam = null;

    public void loadVideo(final ADParam adParam) {
        VigameLog.i(TAG, "loadVideo  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());

        // Until the user agrees to the protocol, no request is made and the param is kept for
        // reLoadVideo.
        if (!SettingsUtil.getInstance(mActivity).isAgreeProtocol()) {
            VigameLog.i(TAG, "fail to loadVideo ad,isAgreeProtocol = false");
            videoParam = adParam;
            return;
        }
        // The listener reads this field rather than the local adParam, so a later loadVideo makes
        // results of an earlier pending load report to the newer param.
        loadVideoParam = adParam;

        String code = !TextUtils.isEmpty(adParam.getCode()) ? new String(adParam.getCode()).trim() : "";
        IS_TEST = SettingsUtil.getMetaDataBooleanFromAppication(mActivity, "HUAWEI_AD_IS_TEST");
        // In test mode a fixed slot id is requested in place of the param's code.
        String adId = IS_TEST ? "e7hm5vx799" : code;
        adLoader = new RewardAdLoader(mActivity, new String[]{adId});
        adLoader.setListener(new RewardAdListener(){

            @Override
            public void onAdsLoaded(Map<String, List<IRewardAd>> rewardAdsMap) {

                VigameLog.i(TAG, "onAdsLoaded, ad.size:" + rewardAdsMap.size());

                // Every ad in every list runs the success path and is assigned to mIRewardAd, so
                // the last one wins. For example, one list with two ads gives two success reports
                // and keeps the second ad.
                for (Iterator<String> iter = rewardAdsMap.keySet().iterator(); iter.hasNext();) {

                    String key = iter.next();
                    List<IRewardAd> ads = rewardAdsMap.get(key);
                    if (ads == null || ads.isEmpty()) {
                        continue;
                    }
                    for (IRewardAd ad : ads) {

                        VigameLog.i(TAG, "loadVideo    onADLoad");

                        if( loadVideoParam != null) {

                            ADManager.getInstance().onADTJ(loadVideoParam, 0 , 1);
                            loadVideoParam.setStatusLoadSuccess();

                            mIRewardAd = ad;
                        }
                    }
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                VigameLog.e(TAG, "fail to load ad, errorCode is:" + errorCode);
                if( loadVideoParam != null) {
                    ADManager.getInstance().onADTJ(loadVideoParam, 0 , 0);
                    loadVideoParam.setStatusLoadFail();
                }
            }
        });
        adLoader.loadAds(DEVICE_TYPE, IS_TEST);
    }

    /**
     * Stays set after it is shown; only a later successful load replaces it.
     */
    private IRewardAd mIRewardAd = null;
    private ADParam loadVideoParam = null;
    private ADParam openVideoParam = null;

    /**
     * Music-stream volume saved when a video opens and written back when it closes.
     */
    private int currentVol = 0;
    public void openVideo(final ADParam adParam) {

        AudioManager audio = (AudioManager) mActivity. getSystemService(Context.AUDIO_SERVICE);
        currentVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Set before show, because every status callback reports to this field rather than to
        // adParam.
        openVideoParam = adParam;
        if( mIRewardAd != null) {
            mIRewardAd.show(mActivity, new IRewardAdStatusListener() {
                @Override
                public void onAdShown() { //onADShow
                    VigameLog.i(TAG, "loadVideo   onADShow");

                }
                @Override
                public void onAdClicked() { //onADClick
                    VigameLog.i(TAG, "loadVideo   onADClick");
                    if( openVideoParam != null) {
                        ADManager.getInstance().onADTJ(openVideoParam, 2, 1);
                        openVideoParam.onClicked();
                    }
                }
                @Override
                public void onAdCompleted() {
                    VigameLog.i(TAG, "loadVideo   onVideoComplete");
                }
                @Override
                public void onAdClosed() {  // onAdClose
                    VigameLog.i(TAG, "loadVideo   onADClose");
                    if( openVideoParam != null) {
                        // A close without onRewarded counts as a failed open and shows a short
                        // toast.
                        if(openSuccess == false){
                            openVideoParam.openFail();

                            ADManager.getInstance().onADTJ(openVideoParam, 0 , 0);
                            Toast.makeText(mActivity, "视频未播放完成", Toast.LENGTH_SHORT).show();
                        }
                        openVideoParam.setStatusClosed();
                        // Clearing the param makes later callbacks for this show do nothing, and
                        // openSuccess is reset for the next video.
                        openVideoParam = null;
                    }
                    openSuccess = false;
                    AudioManager audio = (AudioManager) mActivity. getSystemService(Context.AUDIO_SERVICE);
                    // Restores the volume saved in openVideo; flag 0 shows no volume UI.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC,currentVol,0);
                }
                @Override
                public void onRewarded() { // onReward
                    VigameLog.i(TAG, "loadVideo   onReward");
                    if( openVideoParam != null) {
                        // The open is reported as successful only when the reward arrives, not
                        // when the video starts.
                        openSuccess = true;
                        ADManager.getInstance().onADTJ(openVideoParam, 1 , 1);
                        openVideoParam.openSuccess();
                    }
                }
                @Override
                public void onAdError(int errorCode, int errorType) {
                    VigameLog.i(TAG, "loadVideo   adError "+errorCode+" " +errorType);
                    if( openVideoParam != null) {
                        openVideoParam.openFail();

                        ADManager.getInstance().onADTJ(openVideoParam, 0 , 0);
                    }
                }
            });
        } else {
            // With no loaded ad, the open fails and the param is closed at once.
            if( openVideoParam != null) {
               openVideoParam.openFail();
                ADManager.getInstance().onADTJ(openVideoParam, 0 , 0);
               openVideoParam.setStatusClosed();
            }
        }

    }
    /**
     * Runs the load that was put off once, then forgets the saved param.
     */
    public void reLoadVideo() {
        if(videoParam != null) {
            loadVideo(videoParam);
            videoParam = null;
        }
    }
}
