/*
 * Drives the Huawei SDK's own ad views for four formats and reports each step back through the
 * ADParam it was given. Splash load is reported at once and the actual showing goes to
 * HuaweiSplash; banners go into the ad container as a PPSBannerView guarded by a static state
 * flag; interstitials are loaded into a map keyed by the ADParam id and shown from it; a reward
 * video loader keeps the last delivered ad for openVideo to show. loadIntersitial must precede
 * openIntersitial for the same id, and loadVideo must deliver an ad before openVideo can show one.
 * Test mode, read from manifest meta-data, swaps banner and video slot codes for fixed test ones.
 */
package com.brilavan.huawei.ADAgents;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.SparseArray;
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
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.huawei.util.HuaweiSP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HuaweiAgent {

    //<editor-fold desc="banner">
    /**
     * banner状态：0未加载，2加载中，1已加载
     */
    private static int bannerState = 0;
    /**
     * 按序储存后台banner广告
     */
    private SparseArray<PPSBannerView> bannerViews = new SparseArray<>();

    //<editor-folder>

    //<editor-fold desc="Video">
    private ADParam videoParam = null;

    /**
     * Replaced on each loadVideo; its listener reports to whatever videoParam holds when callbacks
     * arrive.
     */
    private IRewardAdLoader rewardLoader = null;
    /**
     * 用于指示是否完整的观看完毕了视频广告,用来确定是否给用户奖励
     */
    private boolean rewardGranted;
    /**
     * Holds the last ad delivered by onAdsLoaded, which openVideo shows.
     */
    private IRewardAd rewardAd = null;
    /**
     * Set when a video is opened and cleared when it closes; each show callback checks it for null
     * first.
     */
    private ADParam rewardParam = null;
    //</editor-folder>
    private static boolean testMode=false;

    /**
     * Music-stream volume captured when a video opens and written back when it closes, so a change
     * made during the ad is undone: saved 7, user turns it to 3 mid-ad, closing sets it back to 7.
     */
    private int savedVolume = 0;

    //<editor-fold desc="Splash">
    public void loadSplash(final ADParam adParam) {
        // Splash reports load success immediately without any SDK request; the real fetch and
        // display happen in openSplash.
        LogUtil.i("Huawei_AD", "loadSplash, adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        adParam.setStatusLoadSuccess();
    }


    public void openSplash(ADParam adParam, final ADContainer adContainer) {
        LogUtil.i("Huawei_AD", "openSplash  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        // Uses the app id stored by HuaweiADManager.initSDK and an empty key, and hands the
        // ADParam itself to HuaweiSplash, unlike the slot-based overload below which passes false.
        new HuaweiSplash().openSplash(adParam.getCode(), HuaweiADManager.getInstance().getAppId(),"",adParam);
    }

    /**
     * 按代码位直接打开开屏广告
     */
    public void openSplash(final String slotId, final String appId, final String appKey) {
        LogUtil.i("Huawei_AD", "openSplash  adParam.getId:" + appId + " -- code:" + slotId);
        new HuaweiSplash().openSplash(slotId, appId, appKey,false);
    }
    //</editor-folder>

    //<editor-fold desc="banner">
    public void loadBanner(ADParam adParam) {
        // Banner load is reported as successful straight away; the view is only created and loaded
        // in openBanner.
        adParam.setStatusLoadSuccess();
    }

    /**
     * sync decides whether a load failure is reported as openFail. State walk-through: with
     * bannerState 0 a view is built, state becomes 2 and the load starts; onAdLoaded sets 1,
     * onAdFailedToLoad or closeBanner sets 0. A call while the state is 2 or 1 builds nothing and
     * reports openSuccess at once. Because bannerState is static it survives agents being
     * recreated by HuaweiADManager.init, while bannerViews does not.
     */
    public void openBanner(final ADParam adParam, final boolean sync, final ADContainer adContainer) {
        String code = adParam.getCode();
        // Test mode comes from the HUAWEI_AD_IS_TEST manifest meta-data. A null container has no
        // activity to read it from and goes on to the openFail branch below.
        testMode = adContainer != null && HuaweiSP.getMetaDataBooleanFromAppication(adContainer.getActivity(),"HUAWEI_AD_IS_TEST");
        if (testMode) {
            code = "j1pcnpx5tu"; // fake code;
        }
        LogUtil.i("Huawei_AD", "Banner bannerState=" + bannerState);
        if (adContainer != null) {
            if (bannerState == 0) {
                bannerState = 2;
                final PPSBannerView bannerView = new PPSBannerView(adContainer.getActivity());
                // At most one banner view is kept, so closeBanner's valueAt(0) is always the
                // current one.
                if (bannerViews.size() > 0) {
                    bannerViews.clear();
                }
                BannerSize size = BannerSize.BANNER;

                bannerView.setAdId(code);
                bannerView.setBannerSize(size);
                bannerView.setAdListener(new BannerAdListener() {
                    // 广告被关闭。
                    @Override
                    public void onAdClosed() {
                        LogUtil.i("Huawei_AD", "Banner onAdClosed");
                        closeBanner(adParam);
                    }

                    // 广告加载失败。
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        LogUtil.i("Huawei_AD", "Banner onAdFailedToLoad   eCode=" + errorCode);
                        if (sync) {
                            adParam.openFail("" + errorCode, "banner ad failed to load");
                        }
                        // Returning to 0 lets the next openBanner build a fresh view.
                        bannerState = 0;
                    }


                    // 广告成功加载时调用。
                    @Override
                    public void onAdLoaded() {
                        LogUtil.i("Huawei_AD", "Banner  onAdLoaded");
                        bannerState = 1;
                        // For a new view, open success waits for this callback rather than being
                        // reported in openBanner.
                        adParam.onDataLoaded();
                        adParam.openSuccess();
                    }
                });

                // 构建底部居中的布局参数（未应用到视图）。
                FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DipUtils.dip2px(adContainer.getActivity(), 50));
                bannerParams.gravity = Gravity.CENTER | Gravity.BOTTOM;

                // 将广告视图添加到activity中。
                adContainer.addADView(bannerView, "banner");

                // Loading starts after the view is in the container, and the view is stored under
                // the ADParam id for closeBanner.
                bannerView.loadAd();
                bannerViews.put(adParam.getId(), bannerView);
                LogUtil.i("Huawei_AD", "Banner start load");
            } else {
                // A banner is already loading or loaded, so this call reports success without a
                // new view.
                adParam.openSuccess();
            }


        } else {
            LogUtil.i("Huawei_AD", "Banner could not be open,set open failed");
            adParam.openFail("", "Can't show banner");
        }
    }

    /**
     * Removes the single stored view from its parent and resets the state only when a view is
     * stored; the array entry is removed by this ADParam's id. The ADParam is marked closed in
     * every case.
     */
    public void closeBanner(ADParam adParam) {
        LogUtil.i("Huawei_AD", "closeBanner");
        //关闭最后的一个banner
        if (bannerViews.size() > 0) {
            bannerState = 0;
            PPSBannerView bannerView = bannerViews.valueAt(0);
            UIConmentUtil.removeView(bannerView);
            bannerViews.remove(adParam.getId());
        }
        adParam.setStatusClosed();
    }
    //</editor-folder>

    private HashMap<Integer, InterstitialAd> interstitialAds = new HashMap<>();

    //<editor-fold desc="Intersitial">
    public void loadIntersitial(final ADParam adParam) {
        LogUtil.i("Huawei_AD", "loadIntersitial  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        // The interstitial is bound to whichever activity is current at load time.
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        final InterstitialAd interstitial = new InterstitialAd(activity);
        //广告代码位 ID。
        String code = adParam.getCode();
        // A null or empty code becomes an empty string; otherwise surrounding spaces are trimmed.
        if (!TextUtils.isEmpty(adParam.getCode())) {
            code = adParam.getCode().trim();
        } else {
            code = "";
        }
        interstitial.setAdId(code);

        //广告加载监听器。
        interstitial.setAdListener(new InterstitialAdListener() {
            // 广告渲染触发展示逻辑。
            @Override
            public void onAdOpened() {
                LogUtil.i("Huawei_AD", "loadIntersitial, onAdOpened ");
                adParam.openSuccess();
            }

            // 广告点击时触发点击统计逻辑。

            @Override
            public void onAdClicked() {
                adParam.onClicked();
                LogUtil.i("Huawei_AD", "loadIntersitial, onAdClicked  getId:" + adParam.getId());
            }

            // 广告关闭时触发用户逻辑。

            @Override
            public void onAdClosed() {
                adParam.setStatusClosed();
                LogUtil.i("Huawei_AD", "loadIntersitial, onAdClosed  getId:" + adParam.getId());
            }

            // 广告加载成功时触发的回调函数。

            @Override
            public void onAdLoaded() {
                // A load callback is accepted only if isLoaded agrees; otherwise it is reported as
                // a load failure with code -13 and the ADParam is closed.
                if (interstitial != null && interstitial.isLoaded()) {
                    adParam.onDataLoaded();
                    adParam.setStatusLoadSuccess();
                    LogUtil.i("Huawei_AD", "loadIntersitial, onAdLoaded  getId:" + adParam.getId());
                } else {
                    LogUtil.i("Huawei_AD", "loadIntersitial, load failed isLoaded:" + interstitial.isLoaded());
                    adParam.setStatusLoadFail("-13", "ad failed to load");
                    adParam.setStatusClosed();
                }
            }

            // 广告加载失败时触发的回调函数。

            @Override
            public void onAdFailed(int errorCode) {
                adParam.setStatusLoadFail("" + errorCode, "ad failed to load");
                adParam.setStatusClosed();
                LogUtil.i("Huawei_AD", "loadIntersitial, onAdFailed  errorCode = " + errorCode + " getId:" + adParam.getId());
            }
        });
        //发送广告请求。
        interstitial.loadAd();
        // Stored by ADParam id, so a later load with the same id replaces the earlier
        // interstitial.
        interstitialAds.put(adParam.getId(), interstitial);
    }

    /**
     * Shows only a loaded interstitial for this id; onADShow is reported at once, while
     * openSuccess comes later from the listener's onAdOpened. Otherwise the open fails with code
     * -10.
     */
    public void openIntersitial(ADParam adParam, ADContainer adContainer) {
        InterstitialAd interstitial = interstitialAds.get(adParam.getId());
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            adParam.onADShow();
        } else {
            adParam.openFail("-10", "unknow error");
        }
    }

    //</editor-folder>

    //<editor-fold desc="Video">

    public void loadVideo(final ADParam adParam) {
        LogUtil.i("Huawei_AD", "loadVideo  adParam.getId:" + adParam.getId() + " -- code:" + adParam.getCode());
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // The latest param wins: loader callbacks report to the ADParam of the most recent
        // loadVideo call.
        videoParam = adParam;
        String code = adParam.getCode();
        if (!TextUtils.isEmpty(adParam.getCode())) {
            code = adParam.getCode().trim();
        } else {
            code = "";
        }
        // Test mode is read from the current activity's manifest meta-data and, when set, replaces
        // the slot code; the same flag is passed to loadAds.
        testMode = HuaweiSP.getMetaDataBooleanFromAppication(activity,"HUAWEI_AD_IS_TEST");
        if(testMode){
            code = "e7hm5vx799";
        }
        String[] codes = {code};
        rewardLoader = new RewardAdLoader(activity, codes);
        rewardLoader.setListener(new RewardAdListener() {
            @Override
            public void onAdsLoaded(Map<String, List<IRewardAd>> adsMap) {
                LogUtil.i("Huawei_AD", "onAdsLoaded, ad.size:" + adsMap.size());

                for (String adId : adsMap.keySet()) {
                    List<IRewardAd> ads = adsMap.get(adId);
                    if (ads == null || ads.isEmpty()) {
                        continue;
                    }

                    // Every delivered ad marks the param loaded and overwrites rewardAd, so across
                    // all slots only the last ad is kept.
                    for (IRewardAd rewardAd : ads) {
                        LogUtil.i("Huawei_AD", "loadVideo    onADLoad");
                        if (videoParam != null) {
                            videoParam.setStatusLoadSuccess();
                            HuaweiAgent.this.rewardAd = rewardAd;
                        }
                    }
                }
            }

            @Override
            public void onAdFailed(final int errorCode) {
                LogUtil.e("Huawei_AD", "fail to load ad, errorCode is:" + errorCode);
                if (videoParam != null) {
                    videoParam.setStatusLoadFail("" + errorCode, "video ad failed to load");
                }
            }
        });
        rewardLoader.loadAds(4,testMode);
    }

    /**
     * 展示激励视频广告
     */
    public void openVideo(final ADParam adParam, final ADContainer adContainer) {
        // adContainer must be non-null, since its activity is used for the volume before the ad
        // check.
        AudioManager audioManager = (AudioManager) adContainer.getActivity().getSystemService(Context.AUDIO_SERVICE);
        //获取媒体音量
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        rewardParam = adParam;
        if(rewardAd!=null){
            rewardAd.show(adContainer.getActivity(), new IRewardAdStatusListener() {
                @Override
                public void onRewarded() {
                    LogUtil.i("Huawei_AD", "openVideo   onReward");
                    if (rewardParam != null) {
                        // Recorded so onAdClosed can tell a finished view from an early exit.
                        rewardGranted = true;
                        rewardParam.openSuccess();
                    }
                }

                @Override
                public void onAdShown() {
                    LogUtil.i("Huawei_AD", "openVideo   onADShow");
                }

                @Override
                public void onAdCompleted() {
                    LogUtil.i("Huawei_AD", "openVideo   onVideoComplete");
                }

                @Override
                public void onAdError(int errCode, int extraCode) {
                    LogUtil.i("Huawei_AD", "openVideo   adError " + errCode + " " + extraCode);
                    if (rewardParam != null) {
                        rewardParam.openFail("" + errCode, "video ad error:" + errCode + " -- " + extraCode);
                    }

                }

                @Override
                public void onAdClosed() {
                    LogUtil.i("Huawei_AD", "openVideo   onADClose");
                    if (rewardParam != null) {
                        // Closing without a reward reports openFail and shows a toast; the param
                        // is then closed and released, the flag reset for the next show, and the
                        // saved volume restored.
                        if (!rewardGranted) {
                            rewardParam.openFail("", "Didn't finish watching the video");
                            Toast.makeText(adContainer.getActivity(), "视频未播放完成", Toast.LENGTH_SHORT).show();
                        }
                        rewardParam.setStatusClosed();
                        rewardParam = null;

                    }
                    rewardGranted = false;
                    AudioManager audioManager = (AudioManager) adContainer.getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

                }

                @Override
                public void onAdClicked() {
                    LogUtil.i("Huawei_AD", "openVideo   onADClick");
                    if (rewardParam != null) {
                        rewardParam.onClicked();
                    }
                }
            });
        }else{
            if(adParam!=null){
                // With no ad held, the open fails with no error code.
                adParam.openFail("","unknow error");
            }
        }

    }

    //</editor-folder>
}
