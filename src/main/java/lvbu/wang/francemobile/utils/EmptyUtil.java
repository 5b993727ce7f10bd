/*
 * Gives one emptiness test for mixed values: null, a zero-length CharSequence, an empty Collection
 * or an empty Map all count as empty.
 */
package lvbu.wang.francemobile.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空字符串、空集合、空 Map 都算空
 */
public final class EmptyUtil {

    private EmptyUtil() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Anything else counts as non-empty, including numbers and zero-length arrays.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 全部不为空时为 true
     */
    public static boolean isNotEmptys(Object... objs) {
        // Stops at the first empty argument. With no arguments at all the result is true.
        for (Object obj : objs) {
            if (isEmpty(obj)) {
                return false;
            }
        }
        return true;
    }
}
