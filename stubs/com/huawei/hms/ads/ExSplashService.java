// Stand-in for the HMS fast-splash service interface (AIDL) that another app hosts.
package com.huawei.hms.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ExSplashService extends IInterface {
    String DESCRIPTOR = "com.huawei.hms.ads.ExSplashService";

    void enableUserInfo(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements ExSplashService {
        /** The service behind the binder, or null when it is none. */
        public static ExSplashService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, unlike AIDL-generated code,
            // which wraps it in a proxy.
            return local instanceof ExSplashService ? (ExSplashService) local : null;
        }
    }
}
