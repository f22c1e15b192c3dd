/*
 * Routes ad requests by their type string to one of two agents: HuaweiAgent for SDK-rendered
 * banner, video, splash and interstitial ads, and HuaweiNativeAgent for native formats. The shared
 * instance must have init called before loadAD, openAD, closeAD, onResume or onPause, since only
 * init (or openSplash) creates the agents. initSDK runs its body once, storing the app id and
 * start time and setting up HiAd logging and the preferences helper with the application context.
 * openAD and closeAD first turn the type into an integer code and then dispatch on it, and the two
 * methods number the types differently.
 */
package com.brilavan.huawei.ADAgents;

import android.util.Log;

import com.huawei.openalliance.ad.inter.HiAd;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.huawei.util.HuaweiSP;

public class HuaweiADManager {
    /**
     * Set by the first initSDK call so later calls, with any app id, skip setup.
     */
    private boolean initialized;

    private HuaweiAgent huaweiAgent;
    private HuaweiNativeAgent nativeAgent;
    private String logTag = "Huawei_AD";
    /**
     * Stays 0 until initSDK has run; getInitTime returns it as a millisecond timestamp.
     */
    private long initTime = 0;
    private static HuaweiADManager instance;

    private String appId;

    public static HuaweiADManager getInstance() {

        if (instance == null) {
            instance = new HuaweiADManager();
        }
        return instance;
    }


    /**
     * Replaces both agents on every call, dropping whatever loaded ads their instance fields held;
     * the return value is always true.
     */
    public boolean init() {
        huaweiAgent = new HuaweiAgent();
        nativeAgent = new HuaweiNativeAgent();
        return true;
    }

    /**
     * Only the app id is used, and it takes effect only if the SDK has not been set up yet.
     */
    public void loadAdSource(ADSourceParam sourceParam) {
        initSDK(sourceParam.getAppId());
    }

    public void initSDK(String appID) {
        if (!initialized) {
            initialized = true;
            this.appId = appID;
            // Initialises HiAd logging with logging off at level INFO, and loads the
            // SharedPreferences helper, using the application context.
            HiAd.getInstance(SDKManager.getInstance().getApplication()).initLog(false,Log.INFO);
            HuaweiSP.getInstance().init(SDKManager.getInstance().getApplication());
            initTime = System.currentTimeMillis();
        }
    }

    public void checkAd(ADParam adParam) {

    }


    /**
     * The type must be non-null, as a switch on a null String throws NullPointerException. plaque
     * and plaqueVideo share the interstitial loader, msg, natSplash and natPlaque share
     * loadNativeAD, and yuans or any unknown type loads nothing.
     */
    public void loadAD(ADParam adParam) {
        LogUtil.i(logTag, "loadAD type " + adParam.getType());
        String adType = adParam.getType();
        switch (adType) {
            case "banner":
                huaweiAgent.loadBanner(adParam);
                break;
            case "video":
                huaweiAgent.loadVideo(adParam);
                break;
            case "splash":
                huaweiAgent.loadSplash(adParam);
                break;
            case "plaque":
                huaweiAgent.loadIntersitial(adParam);
                break;
            case "plaqueVideo":
                huaweiAgent.loadIntersitial(adParam);
                break;
            case "msg":
            case "natSplash":
            case "natPlaque":
                nativeAgent.loadNativeAD(adParam);
                break;
            case "natBanner":
                nativeAgent.loadBanner(adParam);
                break;
            case "natVideo":
                nativeAgent.loadVideo(adParam);
                break;
            case "yuans":
            default:
                break;
        }
    }

    public void openAD(ADParam adParam, ADContainer adContainer) {
        String adType = adParam.getType();
        int type = -1;
        switch (adType) {
            case "banner":
                type = 2;
                break;
            case "video":
                type = 9;
                break;
            case "splash":
                type = 0;
                break;
            case "msg":
                type = 5;
                break;
            case "plaque":
                type = 6;
                break;
            case "plaqueVideo":
                type = 8;
                break;
            case "natPlaque":
                type = 7;
                break;
            case "natSplash":
                type = 1;
                break;
            case "natBanner":
                type = 3;
                break;
            case "yuans":
                type = 4;
                break;
            case "natVideo":
                type = 10;
                break;
            default:
                break;
        }
        LogUtil.i(logTag, "openAD type " + adType + ",openType=" + adParam.getOpenType());
        // natSplash (code 1) has no branch and falls to default, and the yuans branch (code 4) is
        // empty, so neither opens anything.
        switch (type) {
            case 0:
                huaweiAgent.openSplash(adParam, adContainer);
                break;
            case 2:
                huaweiAgent.openBanner(adParam, true, adContainer);

                break;
            case 3:
                nativeAgent.openBanner(adParam, adContainer);
                break;
            case 4: {

                break;
            }

            // msg picks its opener from the second-level open type: for example openType "plaque"
            // gives 1 and nativeAgent.openIntersitial, while "splash" gives 0 and an unknown value
            // stays -1, and neither has a branch, so nothing opens. openType must be non-null for
            // the String switch.
            case 5:
                String openType = adParam.getOpenType();
                int openTypeInt = -1;
                switch (openType) {
                    case "banner":
                        openTypeInt = 2;
                        break;
                    case "video":
                        openTypeInt = 4;
                        break;
                    case "splash":
                        openTypeInt = 0;
                        break;
                    case "plaque":
                        openTypeInt = 1;
                        break;
                    case "msg":
                        openTypeInt = 3;
                        break;
                    default:
                        break;
                }
                switch (openTypeInt) {
                    case 1:
                        nativeAgent.openIntersitial(adParam, adContainer);
                        break;
                    case 2:
                        nativeAgent.openBanner(adParam, adContainer);
                        break;
                    case 3:
                        nativeAgent.openMsg(adParam, adContainer);
                        break;
                    case 4:
                        nativeAgent.openVideo(adParam, adContainer);
                        break;
                }
                break;
            case 6:
                huaweiAgent.openIntersitial(adParam, adContainer);
                break;
            case 7:
                nativeAgent.openIntersitial(adParam, adContainer);
                break;
            case 8:
                huaweiAgent.openIntersitial(adParam, adContainer);
                break;
            // A showing native message ad is closed before the reward video opens, so the two are
            // not on screen together.
            case 9:
                if (nativeAgent.isMsgShowing()) {
                    nativeAgent.closeMsg();
                }
                huaweiAgent.openVideo(adParam, adContainer);
                break;
            case 10:
                nativeAgent.openVideo(adParam, adContainer);
                break;
            default:
                break;
        }
    }

    /**
     * Only banner, natBanner, msg and natVideo close anything; other types are just logged. The
     * codes differ from openAD's, e.g. msg is 6 here but 5 there, so a new type needs each table
     * kept in step with its own switch.
     */
    public void closeAD(ADParam adParam) {
        String adType = adParam.getType();
        int type = -1;
        switch (adType) {
            case "banner":
                type = 2;
                break;
            case "splash":
                type = 0;
                break;
            case "msg":
                type = 6;
                break;
            case "plaque":
                type = 7;
                break;
            case "plaqueVideo":
                type = 8;
                break;
            case "natPlaque":
                type = 5;
                break;
            case "natSplash":
                type = 1;
                break;
            case "natBanner":
                type = 3;
                break;
            case "video":
                type = 9;
                break;
            case "yuans":
                type = 4;
                break;
            case "natVideo":
                type = 10;
                break;
            default:
                break;
        }
        LogUtil.i(logTag, "Close type " + adType + ",openType=" + adParam.getOpenType());
        switch (type) {
            case 2:
                huaweiAgent.closeBanner(adParam);
                break;
            case 3:
                nativeAgent.closeBanner(adParam);
                break;
            case 6:
                nativeAgent.closeMsg(adParam);
                break;
            case 10:
                nativeAgent.closeVideo(adParam);
            default:
                break;
        }

    }


    /**
     * Lifecycle calls go only to the native agent and need init to have run first.
     */
    public void onResume() {
        nativeAgent.onResume();
    }

    public void onPause() {
        nativeAgent.onPause();
    }

    public long getInitTime() {
        return initTime;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Can run before init: it sets up the SDK with appId if needed and creates any missing agent,
     * then opens the splash through a new HuaweiSplash using slotId, appId, the literal key
     * "appkey" and true as the last argument, where HuaweiAgent's slot-based openSplash passes
     * false.
     */
    public void openSplash(String slotId, String appId, String appKey, String extras)
    {
        initSDK(appId);
        if (huaweiAgent == null) {
            huaweiAgent = new HuaweiAgent();
        }

        if (nativeAgent == null) {
            nativeAgent = new HuaweiNativeAgent();
        }
        new HuaweiSplash()
                .openSplash(slotId, appId, "appkey", true);
    }
}
