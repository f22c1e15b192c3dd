/*
 * Shows a full-screen Huawei splash ad and removes it once the ad finishes or fails. openSplash
 * creates the main-thread handler. It then either binds the ex-splash service in the
 * com.huawei.hwid package and queues showSplash as a 400 ms fallback, or calls showSplash at once.
 * showSplash places the layout, checks availability, wires the load, dismiss and touch callbacks,
 * and starts loading under a 2000 ms timeout. Failure, timeout, dismissal and touch all end in
 * cancelTimeoutAndRemove, and splashRemoved lets only the first of them remove the view per open.
 * Results go to adParam when it is set, otherwise to the static splashTrack.
 */
package com.brilavan.huawei.ADAgents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.inter.HiAdSplash;
import com.huawei.openalliance.ad.inter.listeners.AdListener;
import com.huawei.openalliance.ad.views.PPSSplashView;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.game.VigameLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HuaweiSplash {
    /**
     * Ad slot id of the current request; it is also the id that splashTrack reports when no
     * adParam is set.
     */
    private String splashId = "";
    /**
     * Static, so it is shared by all instances; it is passed to setTest on each request.
     */
    private static boolean testMode;
    /**
     * Null on the plain splash path. Once the ADParam overload sets it, it stays for later opens
     * because the other overload never clears it. While it is set, the ex-splash service is
     * skipped.
     */
    private ADParam adParam = null;
    private boolean splashRemoved = false;
    private RelativeLayout rootLayout = null;
    /**
     * Created once on the main looper; a message with what 0 carries an ad id and runs showSplash.
     */
    private Handler mainHandler = null;
    private CountDownTimer timeoutTimer;
    /**
     * Chooses the removal path: true shows a placeholder splash view for 1500 ms before detaching.
     * openSplash only ever sets it to true, so it stays true for later opens on this instance.
     */
    boolean isSplash = false;

    /**
     * Starts a timer that reports a load failure when the ad has not answered within ms.
     */
    private void startLoadTimeout(long ms) {
        // Any earlier countdown is cancelled first, so only one timer can report a timeout.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new CountDownTimer(ms, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                LogUtil.i("Huawei_AD", "HuaweiSplash 2s load timeout");
                reportLoadFailure("", "load timeout");
            }
        }.start();
    }
    private boolean isEmuiVersionSupported() {
        try {
            // Reads the system property by reflection on android.os.SystemProperties.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getDeclaredMethod("get", new Class[]{String.class});
            String buildVersion = (String)method.invoke(systemPropertiesClass, new Object[]{"persist.sys.hiview.base_version"});
            LogUtil.i("Huawei_AD", "HuaweiSplash EMUI buildVersion=" + buildVersion);
            // Parsing needs at least two space-separated tokens, and a dotted second token with
            // four parts whose last part has three or more characters. Any other shape, a null
            // property or a non-numeric part throws, is caught, and yields false.
            String baseversion = buildVersion.split(" ")[1];
            String[] versionSplit = baseversion.split("\\.");
            versionSplit[3] = versionSplit[3].substring(0, 3);
            int version = Integer.valueOf(versionSplit[0]) * 100000 + Integer.valueOf(versionSplit[1]) * 10000 + Integer.valueOf(versionSplit[2]) * 1000 + Integer.valueOf(versionSplit[3]);
            LogUtil.i("Huawei_AD", "HuaweiSplash version=" + version);
            if (version > 1001170) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    private void bindExSplashService(final String adId) {
        // The connection callback only cancels the queued showSplash. It does so whatever the
        // success flag says, so any display report suppresses the in-app splash.
        ExSplashServiceConnection exSplashServiceConnection = ExSplashServiceConnection.getInstance(
                com.brilavan.ad.common.SDKManager.getInstance().getCurrentActivity(), new ExSplashServiceConnection.SplashListener() {
                    @Override
                    public void onDisplayed(boolean success) {
                        if (mainHandler != null) {
                            mainHandler.removeMessages(0);
                        }
                        LogUtil.i("Huawei_AD", "HuaweiSplash 极速开屏广告打开成功");
                    }
                });
        // The service is bound through the current activity; a false result from bindService still
        // leaves the fallback below in place.
        Intent serviceIntent = new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE");
        serviceIntent.setPackage("com.huawei.hwid");
        boolean result = com.brilavan.ad.common.SDKManager.getInstance().getCurrentActivity().bindService(serviceIntent, exSplashServiceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.i("Huawei_AD", "HuaweiSplash bindService result: " + result);
        // Fallback: unless onDisplayed removes this message within 400 ms, it runs showSplash with
        // the same id.
        if (mainHandler != null) {
            Message msg = new Message();
            msg.obj = adId;
            msg.what = 0;
            mainHandler.sendMessageDelayed(msg, 400);
        }
    }
    /**
     * Removal runs once per open: splashRemoved is set when the removal is posted and reset by
     * openSplash.
     */
    private void removeSplashView(boolean failed) {
        LogUtil.i("Huawei_AD", "HuaweiSplash removeSplash");
        if (rootLayout != null && !splashRemoved) {
            splashRemoved = true;
            // The changes are posted to the layout, so they run on its thread's queue even when
            // removal is triggered from a timer or an SDK callback.
            rootLayout.post(new Runnable() {
                public void run() {
                    rootLayout.removeAllViews();
                    if (isSplash) {
                        LogUtil.i("Huawei_AD", "HuaweiSplash removeSplash isSplash");
                        // The placeholder comes from createSplashView with the current activity; a
                        // null result just leaves the layout empty for the delay.
                        View view = VigameLoader.getInstance().createSplashView(SDKManager.getInstance().getCurrentActivity(), false);
                        if (view != null) {
                            rootLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        }
                        int delay = 1500;

                        // The layout is detached and setStatusClosed is reported only after this
                        // delay.
                        rootLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.i("Huawei_AD", "HuaweiSplash removeSplash setStatusClosed");
                                if (rootLayout != null && rootLayout.getParent() != null) {
                                    LogUtil.i("Huawei_AD", "HuaweiSplash remove mRootView 1500");
                                    ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
                                }
                                if (adParam != null) {
                                    adParam.setStatusClosed();
                                }
                            }
                        }, delay);
                    } else {
                        LogUtil.i("Huawei_AD", "HuaweiSplash removeSplash not Splash");
                        // Without splash mode, the layout is hidden and detached at once, then
                        // closure is reported.
                        rootLayout.setVisibility(View.INVISIBLE);
                        if (rootLayout.getParent() != null) {
                            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
                        }
                        if (adParam != null) {
                            adParam.setStatusClosed();
                        }
                    }
                }
            });
        }
    }

    // 加载失败统一处理
    private void reportLoadFailure(String code, String msg) {
        // A failure goes to exactly one sink: openFail when a param exists, otherwise a LOADFAIL
        // track with the last splash id.
        if (adParam != null) {
            LogUtil.i("Huawei_AD", "mADParam.openFail");
            adParam.openFail(code, msg);
        } else {
            LogUtil.i("Huawei_AD", "splashTrack");
            ADParam.splashTrack("huawei", ADParam.EVENTStatus.LOADFAIL, splashId);
        }
        // A failure also tears down the view. Any later callback for the same open finds
        // splashRemoved set and removes nothing.
        cancelTimeoutAndRemove(true);
    }

    private void showSplash(final String adId) {
        LogUtil.d("Huawei_AD", "HuaweiSplash showSplash");
        // Clears any pending what-0 message, so a fallback queued by bindExSplashService cannot
        // start a second load after this one.
        mainHandler.removeMessages(0);
        Activity curactivity = SDKManager.getInstance().getCurrentActivity();
        // An existing huawei_splash_layout in the activity is reused; otherwise one is inflated
        // and added, full size, to the SDK's "splash" layout.
        this.rootLayout = (RelativeLayout)curactivity.findViewById(R.id.huawei_splash_layout);
        if (this.rootLayout == null) {
            this.rootLayout = (RelativeLayout)View.inflate(curactivity, R.layout.hw_activity_splash, null);
            SDKManager.getInstance().getLayout("splash").addView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            LogUtil.d("Huawei_AD", "HuaweiSplash mRootView != null");
        }
        splashId = adId;
        AdSlotParam.Builder builder = new AdSlotParam.Builder();
        // With an empty splashId this list stays empty. The availability check still runs, and the
        // load is refused further down.
        List<String> adIds = new ArrayList(1);
        if(!splashId.equals("") && splashId.length()>0){
            LogUtil.d("Huawei_AD", "HuaweiSplash splashId:" + splashId);
            adIds.add(splashId);
        }
        builder.setAdIds(adIds).setDeviceType(4).setOrientation(1).setTest(testMode);

        HiAdSplash.getInstance(curactivity).setSloganDefTime(2000);
        // A false result ends the open through reportLoadFailure before any listener is attached
        // or a timer started.
        if (!HiAdSplash.getInstance(curactivity).isAvailable(builder.build())) {
            LogUtil.d("Huawei_AD", "HuaweiSplash 不存在广告");
            reportLoadFailure("", "splashAdView or click_view is null");
            return;
        }
        PPSSplashView splashAdView = (PPSSplashView)this.rootLayout.findViewById(R.id.pps_splash_view);
        final FrameLayout adClickArea = (FrameLayout)this.rootLayout.findViewById(R.id.click_view);
        if (splashAdView == null || adClickArea == null) {
            reportLoadFailure("", "HuaweiSplash splashAdView or click_view is null");
            return;
        }
        splashAdView.setAdSlotParam(builder.build());
        splashAdView.setLogoResId(R.drawable.icon);
        splashAdView.setMediaNameResId(R.string.app_name);
        splashAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                LogUtil.d("Huawei_AD", "HuaweiSplash onAdLoaded");
                // Cancelling the timer here keeps a late timeout from tearing down an ad that has
                // loaded.
                if (timeoutTimer != null) timeoutTimer.cancel();
                // With adParam set, the ad tag is revealed and openSuccess is reported; without
                // it, load success and show are tracked together at this point.
                if (adParam != null) {
                    // 广告标识
                    ImageView adTag = (ImageView)rootLayout.findViewById(R.id.ad_tag);
                    if (adTag != null) {
                        adTag.setVisibility(View.VISIBLE);
                    }
                    adParam.openSuccess();
                } else {
                    ADParam.splashTrack("huawei", ADParam.EVENTStatus.LOADSUCC, splashId);
                    ADParam.splashTrack("huawei", ADParam.EVENTStatus.SHOW, splashId);
                }
            }
            public void onAdDismissed() {
                LogUtil.d("Huawei_AD", "HuaweiSplash onAdDismissed");
                // The no-argument Handler uses the looper of the thread that delivers the
                // callback; removal follows 500 ms after dismissal.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        cancelTimeoutAndRemove(false);
                    }
                }, 500);
            }
            public void onAdFailedToLoad(int errorCode) {
                LogUtil.e("Huawei_AD", "HuaweiSplash onAdFailedToLoad: " + errorCode);
                reportLoadFailure("" + errorCode, "ad failed to load");
            }
        });
        //点击
        adClickArea.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch event schedules a removal 600 ms later, and only the first one takes
                // effect. Returning false lets the event continue to other handlers.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        cancelTimeoutAndRemove(false);
                    }
                }, 600);
                return false;
            }
        });
        // Loading starts only with a non-empty id, and the 2000 ms timeout starts together with
        // it.
        if (!splashId.equals("") && splashId.length() > 0) {
            splashAdView.loadAd();
            startLoadTimeout(2000);
        } else {
            reportLoadFailure("", "HuaweiSplash splashId is warng");
        }
    }
    private void cancelTimeoutAndRemove(boolean failed){
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        removeSplashView(failed);
    }
    public void openSplash(String splashid, String app_id, String appKey, ADParam param) {
        // Stores the param before delegating. The delegate runs with splashMode false, so this
        // path never sets isSplash.
        LogUtil.i("Huawei_AD", "HuaweiSplash openSplash - adparam=" + param.toString());
        adParam = param;
        openSplash(splashid,app_id, appKey,false);

    }

    public void openSplash(String splashid,String app_id,String appKey,boolean splashMode) {
        if(splashMode){
            isSplash = true;
        }
        // Re-arms removal for this open, so a removal from the previous open does not block the
        // new one.
        splashRemoved = false;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 0) {
                        showSplash((String) msg.obj);
                    }
                }
            };
        }
        // The app key is masked in the log: only null or *** is printed.
        LogUtil.i("Huawei_AD", "HuaweiSplash openSplash - id = " + splashid + " appId = " + app_id + "  appKey = " + (appKey == null ? "null" : "***"));
        // The ex-splash service is used only when there is no ADParam and the version check
        // passes; every other case loads the in-app splash at once.
        if (isEmuiVersionSupported() &&   adParam == null) {
            bindExSplashService(splashid);
            LogUtil.i("Huawei_AD", "HuaweiSplash EMUI版本支持");
        } else {
            showSplash(splashid);
        }
    }


}
