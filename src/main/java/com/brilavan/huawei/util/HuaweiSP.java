/*
 * Lazily created singleton that needs init(context) before isFristRun is used, because that method
 * reads preferences through the stored context. It uses the same "Config" file and "isFirstRun"
 * key as SettingsUtil, so the two classes consume one shared one-time flag.
 */
package com.brilavan.huawei.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * 华为广告SP工具
 */
public class HuaweiSP {
    private static HuaweiSP instance;
    private Context context;

    private HuaweiSP() {
    }

    public void init(Context context) {
        this.context = context;
    }

    public static HuaweiSP getInstance() {
        if (instance == null) instance = new HuaweiSP();
        return instance;
    }

    public boolean isFristRun() {
        boolean isFirstRun = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The first call ever sees the default true, writes false and returns true; every later
        // call, from either class, returns false.
        if (isFirstRun) {
            editor.putBoolean("isFirstRun", false);
            editor.commit();
            return true;
        }
        return false;
    }

    public static boolean getMetaDataBooleanFromAppication(Context context, String key) {
        Boolean value = false;
        try {
            value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing key gives false, and so does a null metaData, because the exception that
        // causes is caught.
        return value;
    }
}
