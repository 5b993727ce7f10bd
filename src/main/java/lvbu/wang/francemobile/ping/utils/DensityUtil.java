/*
 * Returns the display width or height in raw pixels (not dp), taken from the DisplayMetrics of the
 * given context's resources.
 */
package lvbu.wang.francemobile.ping.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具（像素）
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
