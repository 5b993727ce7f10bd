/*
 * Packs key/value Bean pairs into a Bundle, choosing the put method from each value's runtime
 * type. A later bean with the same key replaces an earlier one.
 */
package lvbu.wang.francemobile.utils;

import android.os.Bundle;

import java.io.Serializable;

/**
 * 把若干 Bean（key/value）装进 Bundle，按值的类型放入
 */
public final class EnUtil {

    private EnUtil() {
    }

    public static Bundle covBundle(Bean... beans) {
        Bundle bundle = new Bundle();
        for (Bean bean : beans) {
            // Boolean and Integer are both Serializable, so they are tested first. That way they
            // are stored as primitives and read back with getBoolean and getInt.
            if (bean.value instanceof Boolean) {
                bundle.putBoolean(bean.key, (Boolean) bean.value);
            } else if (bean.value instanceof Integer) {
                bundle.putInt(bean.key, (Integer) bean.value);
            } else if (bean.value instanceof String || bean.value == null) {
                bundle.putString(bean.key, (String) bean.value);
            } else if (bean.value instanceof Serializable) {
                bundle.putSerializable(bean.key, (Serializable) bean.value);
            } else {
                bundle.putString(bean.key, bean.value.toString());
            }
        }
        return bundle;
    }
}
