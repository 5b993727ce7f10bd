/*
 * Mutable pair holding any object under a string key.
 */
package lvbu.wang.francemobile.utils;

public final class Bean {
    public String key;
    public Object value;

    public Bean(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
