/*
 * Keeps one shared ServiceConnection that, once bound to the HMS splash service, makes a single
 * IPC call enabling user info and then unbinds itself. Its constructor also registers a receiver
 * for the splash-displayed broadcast, which reports each such broadcast to the listener as
 * onDisplayed(true). Only the context and listener from the first getInstance call are ever used,
 * and both the unbind and the receiver rely on that first context.
 */
package com.brilavan.huawei.ADAgents;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.hms.ads.ExSplashService;
import com.brilavan.core.common.utils.LogUtil;

public final class ExSplashServiceConnection implements ServiceConnection {


    /**
     * 开屏展示状态回调
     */
    public interface SplashListener {
        /**
         * 开屏的展示状态
         * @param isDisplayed broadcast返回开屏输出的状态，true为开屏已展示
         */
        void onDisplayed(boolean isDisplayed);
    }
    /**
     * context
     */
    private Context context;

    /**
     * SplashListener listener
     */
    private SplashListener listener;

    /**
     * ExSplashServiceConnection instance
     */
    private static ExSplashServiceConnection instance = null;

    private ExSplashServiceConnection(Context context, SplashListener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter adFilter = new IntentFilter("com.huawei.hms.ads.EXSPLASH_DISPLAYED");
        ExSplashBroadcastReceiver receiver = new ExSplashBroadcastReceiver();
        // The receiver is registered once, here, and is never unregistered; it lives as long as
        // the context passed to the first getInstance call. The broadcast comes from the HMS app,
        // so from API 33 the receiver is registered as exported (required when targeting 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, adFilter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver,adFilter);
    }
    /**
     * Creates the instance on the first call only; later calls return it unchanged and their
     * context and listener are ignored, so no second receiver is registered.
     */
    public static ExSplashServiceConnection getInstance(Context context,
                                                        SplashListener listener) {
        if (instance == null) {
            instance = new ExSplashServiceConnection(context,listener);
        }
        return instance;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // 该ExSplashService通过ExSplashService.Stub.asInterface()获取。
        ExSplashService extService = ExSplashService.Stub.asInterface(service);
        if (extService != null) {
            // Because unbinding sits in finally, the connection is released after the call whether
            // it succeeds or throws RemoteException; if asInterface gives null, neither the call
            // nor the unbind happens.
            try {
                // 使用IPC通讯，告知开屏服务启用用户信息。
                extService.enableUserInfo(true);
                LogUtil.i("Huawei_AD", "enableUserInfo ture");
            } catch (RemoteException e) {
                LogUtil.i("Huawei_AD", "enableUserInfo error");
            } finally {
                // 在使用完IPC通讯后，取消与IPC服务连接
                context.unbindService(this);
            }
        }
            // Logged on every connection, including when no service interface was obtained.
            LogUtil.i("Huawei_AD", "onServiceConnected");

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.i("Huawei_AD", "onServiceDisconnected");
    }
    /**
     * Inner, non-static class so onReceive reaches the enclosing instance's listener; the listener
     * only ever receives true.
     */
    public class ExSplashBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (action.equals("com.huawei.hms.ads.EXSPLASH_DISPLAYED")) {
                listener.onDisplayed(true);
            }
        }
    }
}
