// Stand-in for the host ad framework's SDKManager: holds the application, the current activity and named layers.
package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class SDKManager {
    private static final SDKManager instance = new SDKManager();
    private Application application;
    private Activity currentActivity;
    private final Map<String, FrameLayout> layers = new HashMap<>();

    public static SDKManager getInstance() {
        return instance;
    }

    public Application getApplication() { return application; }
    public void setApplication(Application application) { this.application = application; }
    public Activity getCurrentActivity() { return currentActivity; }
    public void setCurrentActivity(Activity activity) { this.currentActivity = activity; }

    /** A full-screen layer over the current activity, made on first use. */
    public ViewGroup getLayout(String name) {
        FrameLayout layer = layers.get(name);
        if (layer == null || layer.getContext() != currentActivity) {
            layer = new FrameLayout(currentActivity);
            currentActivity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layers.put(name, layer);
        }
        return layer;
    }
}
