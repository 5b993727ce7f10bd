/*
 * Shows a short toast from any thread, either directly or by posting to a handler bound to the
 * main looper.
 */
package lvbu.wang.francemobile.ping.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具。不在 UI 线程调用时，转到 UI 线程显示（调用方有在线程池里直接调用的）
 */
public final class ToastUtil {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    public static void showShortToast(Context context, String msg) {
        // The two loopers match only on the main thread; a worker thread without a looper gets
        // null here and takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            HANDLER.post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
