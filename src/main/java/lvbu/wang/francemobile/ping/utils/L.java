/*
 * Thin wrappers over Log.e: the one-argument forms use the fixed tag L, and the two-argument form
 * takes the caller's tag.
 */
package lvbu.wang.francemobile.ping.utils;

import android.util.Log;

/**
 * 日志工具，全部以 error 级别输出
 */
public final class L {

    private static final String TAG = "L";

    private L() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(boolean b) {
        Log.e(TAG, String.valueOf(b));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
