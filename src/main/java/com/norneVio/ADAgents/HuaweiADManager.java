/*
 * Holds a lazily created single instance that keeps the app id and runs the Huawei ad SDK setup
 * once, using VigameLoader.mActivity.
 */
package com.norneVio.ADAgents;

import android.util.Log;

import com.huawei.openalliance.ad.inter.HiAd;
import com.norneVio.HuaweiUtils.HuaweiInitUtil;
import com.selnoVio.VigameLoader;

public class HuaweiADManager {
    private static HuaweiADManager mHuaweiADManager=null;

    private boolean isInited = false;
    private String  mAppId;
    public static HuaweiADManager getInstance() {
        if(mHuaweiADManager==null){
            mHuaweiADManager = new HuaweiADManager();
        }
        return mHuaweiADManager;
    }

    /**
     * Only the first call takes effect; later calls are ignored, including their appid, though
     * setAppId can still change the stored id.
     */
    public void initSDK(String appid) {
        if(isInited==false) {
            isInited = true;
            mAppId = appid;
            HiAd.getInstance(VigameLoader.mActivity).initLog(true, Log.INFO);
            HuaweiInitUtil.initMiSdk(VigameLoader.mActivity);
        }
    }
    public String getAppId(){
        return mAppId;
    }

    public void setAppId(String appid){
        mAppId=appid;
    }

}
