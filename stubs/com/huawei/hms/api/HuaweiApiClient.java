// Stand-in for HMS's legacy HuaweiApiClient: connects on the main thread, or fails when a test says so.
package com.huawei.hms.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class HuaweiApiClient {
    /** Test switch read by the next connect: 0 connects, another value fails with that error code. */
    public static int nextConnectError = 0;

    public interface ConnectionCallbacks {
        void onConnected();
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private HuaweiApiClient(Builder builder) {
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unlike the HMS client, which binds to the HMS Core service on the device, this stub ignores
     * the activity, reports its result only from the switch, and never calls
     * onConnectionSuspended.
     */
    public void connect(Activity activity) {
        final int error = nextConnectError;
        nextConnectError = 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = error == 0;
            if (connected && callbacks != null) callbacks.onConnected();
            if (!connected && failedListener != null) failedListener.onConnectionFailed(new ConnectionResult(error));
        });
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Activity activity) {
        }

        public Builder addApi(String api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { this.callbacks = callbacks; return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { this.failedListener = listener; return this; }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }
}
