/*
 * Single-method callback that receives one event object of type B.
 */
package lvbu.wang.francemobile.utils;

public interface RxBusCallback<B> {
    void onEvent(B bean);
}
