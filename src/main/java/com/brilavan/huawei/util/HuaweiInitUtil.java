/*
 * Static helpers shared by the Huawei ad code: a common log tag, a single-method agreement
 * callback type, and two screen-size readers.
 */
package com.brilavan.huawei.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 华为广告工具类
 */
public class HuaweiInitUtil {

    public static final String TAG = "Huawei_AD";

    public interface AgreeCallBack {
        void agree();
    }

    /**
     * 获取屏幕宽
     */
    public static int getScreenWidth(Activity act) {
        // Both size methods read the default display's metrics on each call, so the values are in
        // pixels and follow the current rotation.
        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 获取屏幕高
     */
    public static int getScreenHeight(Activity act) {
        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

}
