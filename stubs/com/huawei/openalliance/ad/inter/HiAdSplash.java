// Stand-in for the Huawei ads SDK's HiAdSplash: splash settings and availability.
package com.huawei.openalliance.ad.inter;

import android.content.Context;

import com.huawei.openalliance.ad.beans.parameter.AdSlotParam;

public class HiAdSplash {
    private static final HiAdSplash instance = new HiAdSplash();

    public static HiAdSplash getInstance(Context context) { return instance; }

    public void setSloganDefTime(int ms) { }

    public boolean isAvailable(AdSlotParam param) { return param != null; }
}
