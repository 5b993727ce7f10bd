/*
 * Finds the app's cache directory path, preferring external storage when it is mounted and falling
 * back to internal storage.
 */
package lvbu.wang.francemobile.ping.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储路径工具
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 有 SD 卡时为应用的外部缓存目录，否则为内部缓存目录
     */
    public static String getSDCacheDir(Context context) {
        // getExternalCacheDir can return null even when storage reports mounted, so the null check
        // below covers both the no-card case and that failure.
        File dir = hasSDCard() ? context.getExternalCacheDir() : null;
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }
}
