/*
 * Shared helpers for parsing numbers, choosing the server's language code, turning stored trip
 * figures into display strings, reading manifest meta-data and hashing with MD5. The show* methods
 * format with the device's default locale, so the decimal separator follows the phone's settings:
 * a French locale prints 12,35 where English prints 12.35.
 */
package lvbu.wang.francemobile.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.Locale;

import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;

/**
 * 通用工具。行程数据的单位：里程为米，时间为秒，能量为焦耳
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 按进制解析，解析不了（含空串）返回 0
     */
    public static long parseLongErrorWithZero(String value, int radix) {
        // Any failure gives 0, including null, a bad digit or a radix outside 2..36. For example
        // ("ff", 16) gives 255 and ("zz", 16) gives 0.
        try {
            return Long.parseLong(value, radix);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 服务器接口的 language 参数：zh、en、es、fr，按用户选择的语言，未选择时为 en
     */
    public static String getLanguageType(Context context) {
        // String.valueOf turns a null stored value into "null", which falls to the default branch
        // and gives en.
        String lg = String.valueOf(SharedPreferenceUtil.get(context, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, ConstantsValue.DEFAULT_LANGUAGE));
        switch (lg) {
            case "Chinese":
                return "zh";
            case "French":
                return "fr";
            case "Spanish":
            case "Elespa\u00f1ol":
                return "es";
            default:
                return "en";
        }
    }

    /**
     * 速度，一位小数
     */
    public static String showSpeed(double speed) {
        return String.format(Locale.getDefault(), "%.1f", speed);
    }

    /**
     * 米 -> 千米，两位小数（英制时调用方传入的已是千分之一英里）
     */
    public static String showTripDist(long meter) {
        return String.format(Locale.getDefault(), "%.2f", meter / 1000d);
    }

    /**
     * 秒 -> h:mm:ss
     */
    public static String showTripTime(long second) {
        // Hours are not wrapped at 24: 3725 s gives 1:02:05 and 108000 s gives 30:00:00.
        return String.format(Locale.getDefault(), "%d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
    }

    /**
     * 焦耳 -> 千卡，一位小数
     */
    public static String showCalorie(long joule) {
        // One kilocalorie is 4184 J, so 4200 J gives 1.0.
        return String.format(Locale.getDefault(), "%.1f", joule / 4184d);
    }

    /**
     * 电机型号，未读到时为空
     */
    public static String showHubModel(String motorSeries) {
        return motorSeries == null ? "" : motorSeries.trim();
    }

    /**
     * 读 AndroidManifest 里 application 下的 meta-data，没有时返回 null
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString also returns null when the key is absent or holds a value that is
            // not a string.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 平均速度 km/h，时间为 0 时为 0
     */
    public static float getAverageSpeed(long meter, long second) {
        // Uses float arithmetic: 12345 m over 2700 s is 12.345 / 0.75, which is 16.46 km/h.
        return second == 0 ? 0 : (meter / 1000f) / (second / 3600f);
    }

    /**
     * 32 位小写 MD5，失败返回 ""
     */
    public static String MD5(String text) {
        try {
            // A null text throws here; like an unknown algorithm, it is caught and turned into "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF stops negative bytes from sign-extending, so each byte prints
                // as exactly two hex digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
