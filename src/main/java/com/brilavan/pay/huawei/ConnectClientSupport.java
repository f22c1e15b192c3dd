package com.brilavan.pay.huawei;

import android.app.Activity;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.game.HuaweiGame;

/**
 * 华为 HuaweiApiClient 连接
 */
public class ConnectClientSupport {

    /**
     * One shared client for the whole process, so repeated connects reuse a live connection.
     */
    private static final ConnectClientSupport instance = new ConnectClientSupport();
    private HuaweiApiClient apiClient;

    /**
     * 获取单例
     */
    public static ConnectClientSupport get() {
        return instance;
    }

    /**
     * 连接 HuaweiApiClient，已连接时直接回调
     *
     * @param activity 活动
     * @param callback 连接回调
     */
    public void connect(Activity activity, IConnectCallBack callback) {
        // Null arguments are ignored silently, and no callback fires.
        if (activity == null || callback == null) {
            return;
        }
        if (apiClient != null && apiClient.isConnected()) {
            callback.onResult(apiClient);
            return;
        }

        // A new client replaces any disconnected one. Each caller is answered with the client built
        // for it; the callbacks report null for suspension and for failure, so callers must handle
        // a null client.
        final HuaweiApiClient[] client = new HuaweiApiClient[1];
        client[0] = apiClient = new HuaweiApiClient.Builder(activity)
                .addApi(HuaweiGame.GAME_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        callback.onResult(client[0]);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        callback.onResult(null);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        callback.onResult(null);
                    }
                }).build();
        apiClient.connect(activity);
    }

    public interface IConnectCallBack {
        void onResult(HuaweiApiClient apiClient);
    }

}
