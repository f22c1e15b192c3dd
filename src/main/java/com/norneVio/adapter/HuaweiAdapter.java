/*
 * Routes ad requests from the shared ad framework to two agents, chosen by the type string of each
 * ADParam. One agent handles standard splash, banner, interstitial and video formats, and the
 * other handles native formats. init creates both agents, and setActivity binds them to the host
 * Activity. Load, open and close calls are then forwarded by type, and unknown types are dropped.
 * SDK start-up is requested with an app id from loadAdSource or openSplash, and a video reload
 * waits until the user accepts the protocol.
 */
package com.norneVio.adapter;

import android.app.Activity;

import com.norneVio.ADAgents.HuaweiADManager;
import com.norneVio.ADAgents.HuaweiAgent;
import com.norneVio.ADAgents.HuaweiNativeAgent;
import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseAdapter;
import com.norneVio.HuaweiUtils.HuaweiInitUtil;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.selnoVio.VigameLoader;
import com.selnoVio.VigameLog;

public class HuaweiAdapter extends BaseAdapter {

    private String TAG = "HuaweiAdapter";

    private static final String adapterName = "huawei";

    /**
     * Created in init; openSplash can create it earlier when init has not run yet.
     */
    private HuaweiAgent mHuaweiAgent;
    /**
     * Only init creates this, so every native load, open, close and lifecycle call needs init to
     * have run first.
     */
    private HuaweiNativeAgent mHuaweiNativeAgent;


    @Override
    public boolean init(Activity ctx) {

        // Any agent made earlier by openSplash is replaced here and loses the Activity it was
        // given; setActivity binds the new pair.
        mHuaweiAgent = new HuaweiAgent();
        mHuaweiNativeAgent = new HuaweiNativeAgent();

        // Init is reported finished right after the agents are built, without waiting on the SDK
        // start-up.
        onInitFinish();
        return true;
    }

    @Override
    public void setActivity(Activity ctx) {
        super.setActivity(ctx);

        // Both agents are dereferenced, so init must run before this.
        mHuaweiAgent.setActivity(ctx);
        mHuaweiNativeAgent.setActivity(ctx);
    }

    @Override
    public void loadAdSource(ADSourceParam param) {

        // The SDK is started with the source's app id on every call, but the reload below is
        // registered only while the protocol is not yet accepted.
        HuaweiADManager.getInstance().initSDK(param.getAppId());
        if (!SettingsUtil.getInstance(VigameLoader.mActivity).isAgreeProtocol()) {
            // 用户同意协议后重新加载视频
            HuaweiInitUtil.addAgreeCallBack(new HuaweiInitUtil.AgreeCallBack() {
                @Override
                public void agree() {
                    // The field is read when the callback fires, so the agent current at that
                    // moment is the one reloaded.
                    if (mHuaweiAgent != null) {
                        mHuaweiAgent.reLoadVideo();
                    }
                }
            });
        }
    }

    public void openSplash(String splashOpenType, final String appId, final String plaqueId, final String oaid) {

        // Unlike loadAdSource, this path can run before init, so the agent is made lazily and
        // bound to the loader's current Activity.
        HuaweiADManager.getInstance().initSDK(appId);

        if (mHuaweiAgent == null) {
            mHuaweiAgent = new HuaweiAgent();
            mHuaweiAgent.setActivity(VigameLoader.mActivity);
        }

        mHuaweiAgent.openSplash(splashOpenType, appId, plaqueId);
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAD(ADParam param) {
        String adType = param.getType();
        VigameLog.i(TAG, "loadAD type " + adType);
        // Switching on a String throws NullPointerException when getType returns null, so the type
        // must be set. Both plaque and plaqueVideo load through the interstitial call: type
        // "plaqueVideo" ends in loadIntersitial.
        switch (adType) {
            case "splash":
                mHuaweiAgent.loadSplash(param);
                break;

            case "banner":
                mHuaweiAgent.loadBanner(param);
                break;

            case "plaque":
                mHuaweiAgent.loadIntersitial(param);
                break;

            case "plaqueVideo":
                mHuaweiAgent.loadIntersitial(param);
                break;

            case "video":
                mHuaweiAgent.loadVideo(param);
                break;

            case "natVideo":
                mHuaweiNativeAgent.loadVideo(param);
                break;

            case "natPlaque":
                mHuaweiNativeAgent.loadIntersitial(param);
                break;

            case "natBanner":
                mHuaweiNativeAgent.loadBanner(param);
                break;

            case "natSplash": //华为不支持原生开屏
                break;

            default:
                break;
        }
    }

    /**
     * 打开广告
     */
    @Override
    public void openAD(ADParam param) {
        String adType = param.getType();
        VigameLog.i(TAG, "openAD type " + adType + ",openType=" + param.getOpenType());
        // Routing matches loadAD, and natSplash and yuans are accepted and ignored.
        switch (adType) {
            case "splash":
                mHuaweiAgent.openSplash(param);
                break;

            case "banner":
                mHuaweiAgent.openBanner(param);
                break;

            case "plaque":
                mHuaweiAgent.openIntersitial(param);
                break;

            case "plaqueVideo":
                mHuaweiAgent.openIntersitial(param);
                break;

            case "video":
                mHuaweiAgent.openVideo(param);
                break;

            case "natVideo":
                mHuaweiNativeAgent.openVideo(param);
                break;

            case "natPlaque":
                mHuaweiNativeAgent.openIntersitial(param);
                break;

            case "natBanner":
                mHuaweiNativeAgent.openBanner(param);
                break;

            case "natSplash":
                break;

            case "yuans":
                break;
            // A msg ad is dispatched by its open type instead: "plaque" opens an interstitial, and
            // any open type other than splash, plaque or banner does nothing. A null open type
            // throws here.
            case "msg":
                String openType = param.getOpenType();
                switch (openType) {
                    case "splash"://开屏
                        mHuaweiAgent.openSplash(param);
                        break;
                    case "plaque"://插屏
                        mHuaweiAgent.openIntersitial(param);
                        break;
                    case "banner":
                        mHuaweiAgent.openBanner(param);
                        break;
                }
                break;
        }


    }

    /**
     * 关闭广告
     */
    @Override
    public void closeAD(ADParam param) {
        String adType = param.getType();
        VigameLog.i(TAG, "Close type " + adType + ",openType=" + param.getOpenType());
        // Only banner, natVideo, natBanner and a msg opened as a banner have an agent-side close.
        // All other types are left to close themselves.
        switch (adType) {
            case "banner":
                mHuaweiAgent.closeBanner(param);
                break;

            case "splash":
                break;

            case "plaque":
                break;

            case "plaqueVideo":
                break;

            case "video":
                break;

            case "natSplash":
                break;

            case "natVideo":
                mHuaweiNativeAgent.closeVideo(param);
                break;

            case "natPlaque":
                break;

            case "natBanner":
                mHuaweiNativeAgent.closeBanner(param);
                break;

            case "msg":
                // Calling equals on the literal keeps a null open type from throwing, unlike the
                // msg branch in openAD.
                if ("banner".equals(param.getOpenType())) {
                    mHuaweiAgent.closeBanner(param);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void checkAd(ADParam param) {

    }

    @Override
    public String getName() {
        return adapterName;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // Only the native agent receives lifecycle calls; the standard agent is not forwarded
        // them.
        mHuaweiNativeAgent.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        mHuaweiNativeAgent.onPause(activity);
    }
}
