// Stand-in for the Huawei HwPPS consent API.
package com.huawei.hms.pps;

import android.content.Context;

public class HwPPS {
    private static final HwPPS instance = new HwPPS();

    public static HwPPS getInstance(Context context) { return instance; }

    public void confirmAgreement(boolean agreed) { }
}
