/*
 * Plugs the Huawei ad channel into the shared ad framework. Every BaseAdapter ad call (check,
 * load, load source, open, close) and the pause and resume events are passed to the
 * HuaweiADManager singleton, which does the actual work. Startup happens in two stages:
 * applicationOnCreate turns on the config's black-first setting when the application starts, and
 * init later starts the manager.
 */
package com.brilavan.huawei.adapter;

import android.app.Activity;
import android.app.Application;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.ADSourceParam;
import com.brilavan.ad.common.BaseAdapter;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.huawei.ADAgents.HuaweiADManager;

public class HuaweiAdapter extends BaseAdapter {

    @Override
    public void applicationOnCreate(Application app){
        super.applicationOnCreate(app);
        ConfigVigame.getInstance().setBlackFirst(true);
    }

    @Override
    public String getName() {
        return "huawei";
    }

    @Override
    public void checkAD(ADParam param) {
        HuaweiADManager.getInstance().checkAd(param);
    }

    @Override
    public void closeAD(ADParam param) {
        HuaweiADManager.getInstance().closeAD(param);
    }

    @Override
    public boolean init(Activity act) {
        // The activity argument is not passed on, and the method reports success whatever the
        // manager does.
        HuaweiADManager.getInstance().init();
        return true;
    }

    @Override
    public void loadAD(ADParam param) {
        HuaweiADManager.getInstance().loadAD(param);
    }

    @Override
    public void loadAdSource(ADSourceParam param) {
        HuaweiADManager.getInstance().loadAdSource(param);
    }

    @Override
    public void onDestroy() {
        // Only the base class runs here; the manager gets no destroy call.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // In both pause and resume the base class runs first, then the manager.
        HuaweiADManager.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        HuaweiADManager.getInstance().onResume();
    }

    @Override
    public void openAD(ADParam param, ADContainer container) {
        HuaweiADManager.getInstance().openAD(param, container);
    }

    /**
     * The third argument is ignored and the literal "appkey" is passed in its place; extras
     * goes through unchanged.
     */
    public void openSplash(String slotId, String appId, String appKey, String extras){
        HuaweiADManager.getInstance().openSplash(slotId, appId,"appkey", extras);//展示开屏广告
    }
}
