// Stand-in for the host ad framework's BaseAdapter: the plug-in contract the host drives.
package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;

public abstract class BaseAdapter {
    public void applicationOnCreate(Application app) {
    }

    public abstract String getName();

    public abstract boolean init(Activity activity);

    public abstract void loadAdSource(ADSourceParam param);

    public abstract void checkAD(ADParam param);

    public abstract void loadAD(ADParam param);

    public abstract void openAD(ADParam param, ADContainer container);

    public abstract void closeAD(ADParam param);

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
