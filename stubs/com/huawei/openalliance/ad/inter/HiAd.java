// Stand-in for the Huawei ads SDK's HiAd (SDK set-up and consent), with the test switch all ad loads obey.
package com.huawei.openalliance.ad.inter;

import android.content.Context;

public class HiAd {
    /** Test switch read by the next ad load of any kind: 0 answers with an ad, another code fails with it, NO_ANSWER stays silent. */
    public static int nextLoad = 0;
    public static final int NO_ANSWER = Integer.MIN_VALUE;

    private static final HiAd instance = new HiAd();

    public static HiAd getInstance(Context context) { return instance; }
    public static HiAd getInnerInstance(Context context) { return instance; }

    /** Takes the switch's value for one load and resets it. */
    public static synchronized int takeNextLoad() {
        int result = nextLoad;
        nextLoad = 0;
        return result;
    }

    public void initLog(boolean enabled, int level) { }

    public void enableUserInfo(boolean enabled) { }
}
