/*
 * Posts runnables to a Handler bound to the main Looper so they run on the UI thread, either at
 * once or after a delay. removeRunnable cancels pending posts of that same Runnable instance.
 */
package lvbu.wang.francemobile.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 运行在 UI 线程的辅助类
 */
public final class HandlerUtil {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private HandlerUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static void runOnUiThread(Runnable runnable) {
        HANDLER.post(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void removeRunnable(Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }
}
