// Stand-in for HMS's HuaweiMobileServicesUtil: holds the application the services use.
package com.huawei.hms.api;

import android.app.Application;

public class HuaweiMobileServicesUtil {
    private static Application application;

    public static void setApplication(Application app) { application = app; }
    public static Application getApplication() { return application; }
}
