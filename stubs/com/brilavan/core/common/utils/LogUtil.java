// Stand-in for the host framework's LogUtil: logs through android.util.Log.
package com.brilavan.core.common.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
