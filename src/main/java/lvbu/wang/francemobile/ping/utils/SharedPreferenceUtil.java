/*
 * Stores and reads single values in the private preference file share_data. The typed accessor is
 * chosen from the runtime class of the value on put, or of the default on get, so the same key
 * must be read back with a default of the same type.
 */
package lvbu.wang.francemobile.ping.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具，按值（取值时按默认值）的类型存取：String、Integer、Boolean、Float、Long
 */
public final class SharedPreferenceUtil {

    private static final String FILE_NAME = "share_data";

    private SharedPreferenceUtil() {
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, including Double or null, is stored as String.valueOf text, so null
            // becomes the string "null" and a Double can only be read back as a String.
            editor.putString(key, String.valueOf(value));
        }
        // apply returns at once and writes to disk in the background; the new value is already
        // visible to get in memory.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            // Example: put(ctx, "n", 5) then get(ctx, "n", 0) returns Integer 5, and a missing key
            // returns the 0 default.
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // String, null and any other default fall through to getString, and a null default gives
        // null for a missing key; reading a key stored as another type throws ClassCastException.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
