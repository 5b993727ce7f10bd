/*
 * Publishes and subscribes to the boolean unit flag on RxBus under the tag bus_mang_unit.
 */
package lvbu.wang.francemobile.utils;

import android.content.Context;

public final class BusMang {
    public static void unitPost(boolean metric) {
        RxBusUtil.post(metric, "bus_mang_unit");
    }

    public static void unitSub(Context context, RxBusCallback<Boolean> busLis) {
        RxBusUtil.subscribeB(context, "bus_mang_unit", busLis);
    }
}
