/*
 * Static helpers that turn the running package name into a variant number, which then picks the
 * codename, language lists, launcher icon, crash-report id and default speed-limit state. Language
 * and unlock choices persist through SharedPreferenceUtil, and the unit choice through Hawk. The
 * conversion and clamp helpers at the end read the unit flag, so each result depends on stored
 * state at call time. languageCode feeds the instructions URL, and createConfiguration or
 * updateConfiguration apply a chosen locale to a Context.
 */
package lvbu.wang.francemobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.WindowManager;

import com.orhanobut.hawk.Hawk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lvbu.wang.francemobile.activity.WebViewAc;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;
import lvbu.wang.francemobile.utils.Bean;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.EnUtil;

public class Quick {
    /**
     * Compares the package name with seven known ids and returns 1 to 7; any other package yields
     * 0. Each caller re-reads the package name, since nothing is cached.
     */
    public static int version() {
        String packageName = App.getInstance().getPackageName();
        if (packageName.equals("lvbu.wang.francemobile")) {
            return 1;
        }
        if (packageName.equals("lvbu.wang.spain.lvbuforeignmobile")) {
            return 2;
        }
        if (packageName.equals("lvbu.wang.india.smartbike")) {
            return 3;
        }
        if (packageName.equals("lvbu.wang.tw.smartbike")) {
            return 4;
        }
        if (packageName.equals("lvbu.wang.new.lvbuble")) {
            return 5;
        }
        if (packageName.equals("lvbu.wang.zeus.smartbike")) {
            return 6;
        }
        return packageName.equals("lvbu.wang.racer.smartbike") ? 7 : 0;
    }

    public static String codeName() {
        // Variant 0, and any value outside 1 to 7, falls to the default codename.
        switch (version()) {
            case 1:
                return "teebike";
            case 2:
                return "geroad";
            case 3:
                return "egreen";
            case 4:
                return "dsbike";
            case 5:
                return "lvbuble";
            case 6:
                return "zeus";
            case 7:
                return "racerone";
            default:
                return "wepower";
        }
    }

    public static String languageCode(Context context) {
        int languageIndex;
        // The stored value is a list name as returned by language(0), with "Chinese" as the
        // default when nothing is stored.
        String storedName = (String) SharedPreferenceUtil.get(context, "currentLg", "Chinese");
        switch (storedName) {
            case "English":
                languageIndex = 0;
                break;
            case "Elespa\u00f1ol":
                languageIndex = 2;
                break;
            case "Spanish":
                languageIndex = 3;
                break;
            case "French":
                languageIndex = 1;
                break;
            default:
                languageIndex = -1;
                break;
        }
        // Trace: nothing stored gives "Chinese", which is index -1 and returns "zh"; "French" is
        // index 1 and returns "fr".
        if (languageIndex != 0) {
            if (languageIndex != 1) {
                // Spanish selections map to "de"
                return (languageIndex == 2 || languageIndex == 3) ? "de" : "zh";
            }
            return "fr";
        }
        return "en";
    }

    /**
     * listType 0 returns stored names, 1 returns display names and any other value returns
     * language codes; within a variant the three arrays share one index order, so the same
     * position can be used across them.
     */
    public static String[] language(int listType) {
        int version = version();
        if (version == 1) {
            return listType == 0 ? new String[]{"Chinese", "English", "French"} : listType == 1 ? new String[]{"\u7b80\u4f53\u4e2d\u6587", "English", "Fran\u00e7ais"} : new String[]{"zh", "en", "fr"};
        } else if (version == 2) {
            return (listType == 0 || listType == 1) ? new String[]{"English", "Elespa\u00f1ol"} : new String[]{"en", "es"};
        } else {
            // Variants 2 and 3 get the same two-entry lists, variant 1 gets three entries, and
            // every other variant, including 0, gets all four.
            if (version != 3) {
                return listType == 0 ? new String[]{"Chinese", "English", "Spanish", "French"} : listType == 1 ? new String[]{"\u7b80\u4f53\u4e2d\u6587", "English", "Elespa\u00f1ol", "Fran\u00e7ais"} : new String[]{"zh", "en", "es", "fr"};
            }
            return (listType == 0 || listType == 1) ? new String[]{"English", "Elespa\u00f1ol"} : new String[]{"en", "es"};
        }
    }

    public static int icon() {
        int version = version();
        if (version == 1) {
            return R.mipmap.ic_launcher;
        }
        if (version == 2) {
            return R.mipmap.ic_launcher_spain;
        }
        if (version != 3) {
            if (version != 4) {
                // Variants 0 and 5 both reach the final fallback icon.
                return version != 6 ? version != 7 ? R.mipmap.ic_launcher_zh : R.mipmap.racer_logo : R.mipmap.zeus_logo;
            }
            return R.mipmap.tw_logo;
        }
        return R.mipmap.ic_launcher_india;
    }

    /**
     * Returns a per-variant app id string, with the default id used for variant 0 and unknown
     * values.
     */
    public static String bugly() {
        switch (version()) {
            case 1:
                return "BUGLY_APP_ID_1";
            case 2:
                return "BUGLY_APP_ID_2";
            case 3:
                return "BUGLY_APP_ID_3";
            case 4:
                return "BUGLY_APP_ID_4";
            case 5:
                return "BUGLY_APP_ID_5";
            case 6:
                return "BUGLY_APP_ID_6";
            case 7:
                return "BUGLY_APP_ID_7";
            default:
                return "BUGLY_APP_ID_DEFAULT";
        }
    }

    // UTC timestamp followed by the lowercase MD5 of timestamp plus salt
    public static String sign() {
        // The 14-digit stamp uses UTC, so the signature does not depend on the device's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = simpleDateFormat.format(new Date());
        String MD5 = CommonUtil.MD5(format + "SIGN_SALT_PLACEHOLDER");
        // If the hash comes back empty, only the timestamp is returned.
        return format + (EmptyUtil.isEmpty(MD5) ? "" : MD5.toLowerCase());
    }

    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return App.getInstance().getResources().getDisplayMetrics().widthPixels;
        }
        Point point = new Point();
        // From API 17 the real size includes system bars, so the width can exceed what the app
        // window gets; older devices report the usable size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealSize(point);
        } else {
            windowManager.getDefaultDisplay().getSize(point);
        }
        return point.x;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        // False when the service is missing, when no network is active, or when the active one is
        // not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void toggleOpen(Context context) {
        // Reads the current value, including its variant default, then stores its opposite.
        setOpen(context, !isOpen(context));
    }

    public static void setOpen(Context context, Boolean open) {
        SharedPreferenceUtil.put(context, "zwping_is_open", open);
    }

    public static Boolean isOpen(Context context) {
        // With nothing stored, the flag defaults to true only for variants 0 and 2.
        return (Boolean) SharedPreferenceUtil.get(context, "zwping_is_open", version() == 0 || version() == 2);
    }

    public static void openUseExplain(Activity activity) {
        Intent intent = new Intent(activity, WebViewAc.class);
        // languageCode is called twice: once for the test and once for the value, so a "de" result
        // is sent as "es" and any other code passes through unchanged.
        Bundle covBundle = EnUtil.covBundle(new Bean("url", String.format("http://instructions.example/appInstruction/?appName=%s&language=%s", codeName(), languageCode(activity).equals("de") ? "es" : languageCode(activity))), new Bean("user_explain", true), new Bean("title", activity.getString(R.string.use_explain)));
        intent.putExtras(covBundle);
        activity.startActivity(intent);
    }

    public static Boolean firstOpenApp(Context context) {
        // Returns true until openApp has stored its marker.
        return EmptyUtil.isEmpty(SharedPreferenceUtil.get(context, "zwping_first_open_app", ""));
    }

    public static void openApp(Context context) {
        SharedPreferenceUtil.put(context, "zwping_first_open_app", "1");
    }

    public static Context createConfiguration(Context context, String languageCode) {
        Resources resources = context.getResources();
        Locale locale = new Locale(languageCode);
        Configuration configuration = resources.getConfiguration();
        // Besides configuring the returned Context, this sets the process-wide default LocaleList,
        // which affects later locale lookups everywhere.
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        return context.createConfigurationContext(configuration);
    }

    public static void updateConfiguration(Context context, String languageCode) {
        Resources resources = context.getResources();
        Locale locale = new Locale(languageCode);
        // Unlike createConfiguration, this updates the given Resources in place rather than
        // returning a new Context.
        Locale.setDefault(locale);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean getUnit() {
        // Defaults to true when no value is stored.
        return Hawk.get("unit_value_20200919", true);
    }

    public static void putUnit(boolean metric) {
        Hawk.put("unit_value_20200919", metric);
    }

    public static int kg2lb(float kg) {
        // Example: 70 kg gives 154.32, which rounds to 154.
        return (int) Math.round(kg * 2.20462d);
    }

    public static int lb2kg(int lb) {
        return (int) Math.round(lb / 2.20462d);
    }

    public static float km2mi(float km) {
        // Math.round returns a whole number here, so the float never has a fractional part. For
        // example, 10 km gives 6.2137, which becomes 6.0.
        return Math.round(km * 0.62137f);
    }

    public static float mi2km(float mi) {
        return Math.round(mi / 0.62137f);
    }

    public static int kmh2mph(int kmh) {
        return (int) Math.round(kmh * 0.62137d);
    }

    public static int mph2kmh(int mph) {
        return (int) Math.round(mph / 0.62137d);
    }

    public static float c2f(float celsius) {
        // Example: 20 degrees Celsius gives 68.0.
        return Math.round((celsius * 1.8f) + 32.0f);
    }

    public static String bikeName() {
        return "Wheel";
    }

    public static int overSpeed(int kmh) {
        boolean unit = getUnit();
        int min = unit ? 10 : 6;
        int max = unit ? 50 : 30;
        // The input is always converted with kmh2mph, and the unit flag only chooses the bounds.
        // Example: 40 gives 24.85, which rounds to 25, and with unit true the result is min(25,
        // 50) = 25.
        int mph = kmh2mph(kmh);
        return mph >= min ? Math.min(mph, max) : min;
    }

    public static int limitSpeed(int kmh) {
        boolean isOpen = isOpen(App.getInstance());
        boolean unit = getUnit();
        int min = unit ? 10 : 6;
        int max = 30;
        // Bounds by case: unit true and open allows 50; unit true and closed allows 25, except
        // variant 7 keeps 30; unit false and open keeps 30; unit false and closed allows 15.
        if (unit) {
            if (isOpen) {
                max = 50;
            } else if (version() != 7) {
                max = 25;
            }
        } else if (!isOpen) {
            max = 15;
        }
        int mph = kmh2mph(kmh);
        // Example: unit false and closed with 40 gives 25, which is clamped to 15; an input of 5
        // gives 3, which is below min and returns 6.
        return mph >= min ? Math.min(mph, max) : min;
    }

    public static int bikeWeight(int kg) {
        boolean unit = getUnit();
        int min = unit ? 10 : 20;
        int max = unit ? 50 : 110;
        int lb = kg2lb(kg);
        // Example: 30 kg gives 66 lb; with unit false this is inside the 20 to 110 range and
        // returns 66, and with unit true it is clamped to 50.
        return lb >= min ? Math.min(lb, max) : min;
    }

    public static int loadWeight(int kg) {
        boolean unit = getUnit();
        int min = unit ? 30 : 60;
        int max = unit ? 150 : 330;
        int lb = kg2lb(kg);
        // Same clamp as bikeWeight with wider bounds: 30 to 150 for unit true and 60 to 330
        // otherwise.
        return lb >= min ? Math.min(lb, max) : min;
    }
}
