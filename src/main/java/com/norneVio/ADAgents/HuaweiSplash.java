/*
 * Shows a Huawei splash ad over VigameLoader.mActivity and removes it when the ad ends or fails.
 * openSplash creates a main-looper handler, then waits on an HuaweiInitUtil agree callback if the
 * privacy protocol is not yet accepted. Once it is accepted, it either takes the fast path or goes
 * straight to showSplash. The fast path binds to an HMS service and schedules a plain showSplash
 * 400 ms later unless that service reports a display. showSplash attaches the splash layout,
 * checks ad availability, loads the ad and starts a 2-second load timer. Each ending of that path
 * runs toNextActivity, which cancels the timer, reports failure to the ADParam when asked, and
 * removes the layout.
 */
package com.norneVio.ADAgents;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.huawei.openalliance.ad.R;
import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;
import com.huawei.openalliance.ad.inter.HiAdSplash;
import com.huawei.openalliance.ad.inter.listeners.AdListener;
import com.huawei.openalliance.ad.views.PPSSplashView;
import com.norneVio.ADManager;
import com.norneVio.ADParam;
import com.norneVio.HuaweiUtils.ExSplashServiceConnection;
import com.norneVio.HuaweiUtils.HuaweiInitUtil;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.selnoVio.VigameLoader;
import com.selnoVio.VigameLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 华为开屏广告
 */
public class HuaweiSplash {
    private static final String TAG = "HuaweiSplash";
    private static final int DEVICE_TYPE = 4;       // 设备类型
    /**
     * Set only by the four-argument openSplash; when present it receives the statistics, the
     * success/fail reports and the closed state, and it also rules out the fast path.
     */
    private ADParam mADParam = null;
    private boolean hasPaused = false;

    /**
     * The single pending load timeout; it is cancelled when the ad loads or when toNextActivity
     * runs, and createTimerForLoad replaces it.
     */
    private CountDownTimer countDownTimerForLoad;
    /**
     * Re-read from the HUAWEI_AD_IS_TEST meta-data on every showSplash; when true, a fixed literal
     * slot id replaces the caller's id and the slot is flagged as a test.
     */
    private static boolean IS_TEST = false;         // 测试开关
    private static final int AD_TIMEOUT = 4500;     // 定义超时时间
    private static final int MSG_AD_TIMEOUT = 1001; // 定义handler消息, 超时handle
    /**
     * The slot id actually requested; an empty value makes showSplash finish with failure instead
     * of loading.
     */
    private String splashId = "";
    /**
     * The splash layout attached to the host activity, kept so removeSplash can detach it.
     */
    private RelativeLayout mRootView = null;
    /**
     * Created lazily on the main looper; message 0 carries a slot id and runs showSplash, which is
     * how the fast path falls back.
     */
    private Handler mHandler = null;

    /**
     * 移除华为开屏广告
     */
    private void removeSplash() {
        VigameLog.i(TAG, "removeSplash");
        if (mRootView != null) {
            // Posting with zero delay defers the teardown to a later pass of the view's message
            // queue, so it runs after the current listener or timer callback returns; the parent
            // check tolerates a view that is already detached.
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRootView.removeAllViews();
                    mRootView.setVisibility(View.INVISIBLE);
                    if(mRootView.getParent() != null) {
                        ((ViewGroup)mRootView.getParent()).removeView(mRootView);
                    }
                }
            }, 0);
        }

        // The closed status is set immediately, before the posted removal runs.
        if(mADParam != null){
            mADParam.setStatusClosed();
        }
    }


    /**
     * 调用广告接口
     * @param id ADHuawei id
     * @param appId 华为平台AppId
     * @param appKey 华为平台AppKey
     * @param adParam 广告参数
     */
    public void openSplash(String id, String appId, String appKey, ADParam adParam) {
        VigameLog.i(TAG, "openSplash - adparam=" + adParam.toString());
        // The param is stored before delegating, so the three-argument overload, and any retry
        // after consent, sees it and skips the fast path.
        this.mADParam = adParam;
        openSplash(id, appId, appKey);
    }


    /**
     * 开启华为开屏广告
     * @param id ADHuawei id
     * @param appId 华为平台AppId
     * @param appKey 华为平台AppKey
     */
    public void openSplash(final String id, final String appId, final String appKey) {
        // Only the first call creates the handler; later calls reuse it, so a pending fallback
        // message is not dropped.
        if (mHandler == null){
            mHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    if (msg.what == 0){
                        showSplash((String) msg.obj);
                    }
                }
            };
        }
        VigameLog.i(TAG, "openSplash - id = " + id + " appId = " + appId + "  appKey = " + appKey);
        // Nothing is shown until the protocol is accepted; at agree time the callback re-checks
        // mADParam and either takes the fast path or re-enters this method, which then passes this
        // check.
        if(!SettingsUtil.getInstance(VigameLoader.mActivity).isAgreeProtocol()){

            HuaweiInitUtil.addAgreeCallBack(new HuaweiInitUtil.AgreeCallBack() {
                @Override
                public void agree() {
                    if(isSupportEMUI() && mADParam == null){
                        openFastSplash(id);
                    }else{
                        openSplash(id, appId, appKey);
                    }
                }
            });
        }else{
            // The fast path needs both an EMUI version above the threshold in isSupportEMUI and no
            // ADParam, so calls through the four-argument overload always use showSplash.
            if(isSupportEMUI() && mADParam == null){
                openFastSplash(id);
                VigameLog.i(TAG, "EMUI版本支持");
            }else{
                showSplash(id);
            }
        }
    }

    /**
     * 华为广告接口初始化配置变量，创建开屏广告
     * @param id ADHuawei id
     */
    private void showSplash(String id) {
        // Reuses a splash layout already in the host activity if one is found by id; otherwise it
        // inflates one and adds it over the whole content area.
        mRootView = (RelativeLayout)(VigameLoader.mActivity.findViewById(R.id.huawei_splash_layout));
        if(mRootView == null){
            mRootView = (RelativeLayout) View.inflate(VigameLoader.mActivity, R.layout.activity_splash, null);//加载开屏广告布局
            VigameLoader.mActivity.addContentView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }

        IS_TEST = SettingsUtil.getMetaDataBooleanFromAppication(VigameLoader.mActivity, "HUAWEI_AD_IS_TEST");
        if (IS_TEST){
            splashId = "j2kvcvt4p0";
        }else {
            splashId = id;
        }

        AdSlotParam.Builder builder = new AdSlotParam.Builder();
        List<String> adIds = new ArrayList<String>(1);

        // An empty id leaves the slot list empty, and the check at the end of this method then
        // ends with failure instead of loading.
        if (!splashId.equals("") && splashId.length() > 0){
            VigameLog.d(TAG, "splashId:" + splashId);
            adIds.add(splashId);// adIds内容为申请的广告位
        }
        builder.setAdIds(adIds).setDeviceType(DEVICE_TYPE).setOrientation(1).setTest(IS_TEST);
        HiAdSplash.getInstance(VigameLoader.mActivity).setSloganDefTime(2000);
        // If the SDK reports no ad for this slot, the splash is torn down as a failure before any
        // listener or view is configured.
        if(!HiAdSplash.getInstance(VigameLoader.mActivity).isAvailable(builder.build())){ // 广告预请求
            VigameLog.d(TAG, "不存在广告");
            toNextActivity(true);
            return;
        }
        // Both views come from the splash layout attached above and are looked up through the host
        // activity.
        PPSSplashView splashView = (PPSSplashView) VigameLoader.mActivity.findViewById(R.id.pps_splash_view);
        final FrameLayout clickView = (FrameLayout) VigameLoader.mActivity.findViewById(R.id.click_view);//获取开屏广告点击事件View

        splashView.setAdSlotParam(builder.build());
        splashView.setLogoResId(R.drawable.icon);
        splashView.setMediaNameResId(R.string.app_name);

        // On failure the listener reports a statistics event and tears down as a failure. On load
        // it cancels the timer so it cannot close a shown ad. On dismissal it tears down without
        // marking a failure.
        AdListener mAdListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                VigameLog.d(TAG, "onAdFailedToLoad: " + errorCode);
                ADManager.getInstance().onADTJ(mADParam, 0, 0);
                toNextActivity(true);
            }


            @Override
            public void onAdLoaded() {
                VigameLog.d(TAG, "onAdLoaded");
                if(countDownTimerForLoad != null){
                    countDownTimerForLoad.cancel();
                }
                if(mADParam != null){
                    ADManager.getInstance().onADTJ(mADParam, 0, 1);
                    // With an ADParam, two statistics events are reported and then openSuccess is
                    // called; without one, only the timer is cancelled.
                    ADManager.getInstance().onADTJ(mADParam, 1, 1);
                    mADParam.openSuccess();
                }
            }

            @Override
            public void onAdDismissed() {
                VigameLog.d(TAG, "onAdDismissed");
                //广告消失，跳转主界面操作。
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toNextActivity(false);
                    }
                },500);
            }
        };

        splashView.setAdListener(mAdListener);

        //给点击事件View，设置点击事件的监听器
        clickView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //点击事件，跳转主界面操作。
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toNextActivity(false);
                    }
                },600);

                //返回false，不消费此事件
                return false;
            }
        });

        // Loading starts together with a 2000 ms timer. Whichever comes first decides the outcome:
        // onAdLoaded cancelling the timer, or the timer firing and removing the splash as a
        // failure.
        if (!splashId.equals("") && splashId.length() > 0){
            splashView.loadAd();
            createTimerForLoad(2000);
        }else{
            toNextActivity(true);
        }
    }

    /**
     * 广告加载过期定时
     * @param timeout 超时时长(毫秒)
     */
    private void createTimerForLoad(long timeout) {
        // Cancelling first keeps at most one timer pending.
        if(countDownTimerForLoad != null){
            countDownTimerForLoad.cancel();
        }
        // The 100 ms ticks are ignored; only onFinish matters, and it treats the timeout as a load
        // failure.
        countDownTimerForLoad = new CountDownTimer(timeout, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                VigameLog.i(TAG, "2s load timeout");
                toNextActivity(true);
            }
        }.start();
    }

    /**
     * 打开极速开屏广告
     * @param id 极速开屏失败时用于普通开屏的广告位id
     */
    private void openFastSplash(String id) {
        // onDisplayed removes the pending fallback message whatever isSuccess holds, so any
        // display report stops showSplash from running.
        ExSplashServiceConnection serviceConnection = ExSplashServiceConnection.getInstance(VigameLoader.mActivity, new ExSplashServiceConnection.SplashListener() {
            @Override
            public void onDisplayed(boolean isSuccess) {
                if (mHandler != null){
                    mHandler.removeMessages(0);
                }
                VigameLog.i(TAG,"极速开屏广告打开成功");
            }
        });
        // Explicit intent to the com.huawei.hwid package; BIND_AUTO_CREATE creates the service if
        // needed, and the returned boolean only says whether binding was started.
        Intent intent = new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE");
        intent.setPackage("com.huawei.hwid");
        boolean bindResult = VigameLoader.mActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        VigameLog.i(TAG, "bindService result: " + bindResult);
        // The fallback runs showSplash(id) on the main looper after 400 ms unless onDisplayed
        // removes it first.
        if (mHandler != null){
            Message msg = new Message();
            msg.obj = id;
            msg.what = 0;
            mHandler.sendMessageDelayed(msg,400);
        }
    }

    private void toNextActivity(boolean openFail) {
        // Failure is reported only when requested and an ADParam exists; the timer is cancelled in
        // every case so it cannot fire a second teardown.
        if(openFail && mADParam != null){
            mADParam.openFail();
        }
        if(countDownTimerForLoad != null){
            countDownTimerForLoad.cancel();
        }
        removeSplash();
    }

    /**
     * 判断该机器是否支持极速开屏广告
     * @return boolean
     */
    private boolean isSupportEMUI() {
        // Reads the hidden SystemProperties.get through reflection; any exception, such as a
        // missing property, no second token or fewer than four dotted parts, returns false.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String emuiVerion = (String) get.invoke(c, "persist.sys.hiview.base_version");
            Log.i(TAG, "EMUI buildVersion=" + emuiVerion);
            String[] buildVersionParts = emuiVerion.split(" ");
            // The second space-separated token is split on dots, and the fourth part is cut to its
            // first three characters before packing: parts 10, 0, 1 and "170…" give 10*100000 +
            // 0*10000 + 1*1000 + 170 = 1001170.
            String[] versionValue = buildVersionParts[1].split("\\.");
            versionValue[3] = versionValue[3].substring(0,3);
            int version = Integer.valueOf(versionValue[0])*100000 + Integer.valueOf(versionValue[1])*10000
                    + Integer.valueOf(versionValue[2])*1000 + Integer.valueOf(versionValue[3]);
            Log.i(TAG, "version="+version);
            // The comparison is strict, so exactly 1001170 yields false and 1001171 yields true.
            if (version > 1001170){
                // EMUI版本高于10.0.1.170
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
