/*
 * Thin static wrappers over Hawk key-value storage, which has to be initialised before any of
 * these are called.
 */
package lvbu.wang.francemobile.utils;

import com.orhanobut.hawk.Hawk;

/**
 * 基于 Hawk 的辅助类，为了简化 Hawk 的操作
 */
public final class HawkUtil {

    public HawkUtil() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 保存
     *
     * @param key   key
     * @param value 值
     * @param <T>   值的类型
     * @return 是否保存成功
     */
    public static <T> boolean put(String key, T value) {
        return Hawk.put(key, value);
    }

    public static String getString(String key) {
        return Hawk.get(key, null);
    }

    public static int getInt(String key) {
        // Missing keys read as -1 here, as 0 from getLong, as false from getBoolean and as null
        // from getString. A stored value equal to the default therefore cannot be told apart from
        // an absent key.
        return Hawk.get(key, -1);
    }

    public static long getLong(String key) {
        return Hawk.get(key, 0L);
    }

    public static Boolean getBoolean(String key) {
        return Hawk.get(key, false);
    }

    public static <T> T get(String key) {
        return Hawk.get(key);
    }

    public static void delete(String key) {
        Hawk.delete(key);
    }

    public static void deleteAll() {
        Hawk.deleteAll();
    }
}
