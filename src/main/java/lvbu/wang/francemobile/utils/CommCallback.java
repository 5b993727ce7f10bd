/*
 * Single-method callback that carries one value of type T.
 */
package lvbu.wang.francemobile.utils;

public interface CommCallback<T> {
    void callback(T t);
}
