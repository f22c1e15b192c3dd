/*
 * Keeps the user's privacy-agreement choice in the "Config" preferences and passes it on to the
 * Huawei ad SDKs. The dialog calls userAgree or userDecline, and both of them mark the agreement
 * as read. isAgreeProtocol reads the stored choice and, on its first true result, confirms consent
 * to HwPPS and enables user info on both HiAd instances. The class is a process-wide singleton
 * bound to the context of its first caller.
 */
package com.brilavan.huawei.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.hms.pps.HwPPS;
import com.huawei.openalliance.ad.inter.HiAd;

public class SettingsUtil {
    private static SettingsUtil instance;
    private Context context;
    /**
     * Set once consent has been forwarded to the SDKs, so repeated isAgreeProtocol calls don't
     * repeat the confirmation within the process.
     */
    private boolean confirmed;

    private SettingsUtil(Context context) {
        this.context = context;
    }

    /**
     * Once the instance exists, later context arguments are ignored, and the first caller's
     * context serves every preference and SDK call.
     */
    public static SettingsUtil getInstance(Context context) {
        if (null == instance) {
            instance = new SettingsUtil(context);
        }
        return instance;
    }

    /**
     * 判断用户协议是否为已读已同意状态
     */
    public boolean isAgreeProtocol() {
        boolean ret = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        ret = sharedPreferences.getBoolean("isAgreeProtocol", false);
        // When the stored value is false, nothing is sent to the SDKs and confirmed stays false,
        // so an agreement given later is forwarded on the next check.
        if (ret && !confirmed) {
            confirmed = true;
            HwPPS.getInstance(context).confirmAgreement(true);
            HiAd.getInstance(context).enableUserInfo(true);
            HiAd.getInnerInstance(context).enableUserInfo(true);
        }
        return ret;
    }

    /**
     * 判断用户协议是否为已读状态
     */
    public boolean isReadProtocol() {
        boolean isRead = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        isRead = sharedPreferences.getBoolean("isReadProtocol", false);
        return isRead;
    }

    /**
     * 判断是否是第一次安装应用
     */
    public boolean isFristRun() {
        boolean isFirstRun = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isFirstRun) {
            editor.putBoolean("isFirstRun", false);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     *  不同意用户协议
     */
    public void userDecline() {
        // Only the main HiAd instance is switched here. The read flag is set as well, so
        // isReadProtocol returns true after either answer.
        HiAd.getInstance(context).enableUserInfo(false);

        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAgreeProtocol", false);
        editor.putBoolean("isReadProtocol", true);
        editor.commit();
    }

    /**
     * 同意用户协议
     */
    public void userAgree() {
        HiAd.getInstance(context).enableUserInfo(true);

        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isAgreeProtocol", true);
        editor.putBoolean("isReadProtocol", true);
        editor.commit();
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
        return value;
    }
}
