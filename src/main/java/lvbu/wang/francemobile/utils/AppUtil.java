/*
 * Looks up this app's own PackageInfo through the App singleton and turns it into a version code
 * or a one-line summary. A failed lookup becomes -1 or an empty version name instead of an
 * exception.
 */
package lvbu.wang.francemobile.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import lvbu.wang.francemobile.core.App;

/**
 * 本应用的包信息
 */
public final class AppUtil {

    private AppUtil() {
    }

    private static PackageInfo getPackageInfo() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 获取失败返回 -1
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? -1 : info.versionCode;
    }

    /**
     * 包名、版本名、版本号，如 "packageName=x.y versionName=1.0 versionCode=1"
     */
    public static String getAppInfo() {
        PackageInfo info = getPackageInfo();
        // getAppVersionCode looks the package up a second time. If the lookup fails, the string
        // ends "versionName= versionCode=-1".
        return "packageName=" + App.getInstance().getPackageName()
                + " versionName=" + (info == null ? "" : info.versionName)
                + " versionCode=" + getAppVersionCode();
    }
}
