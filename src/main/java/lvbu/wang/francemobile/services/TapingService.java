/*
 * Manages one BLE device through the shared BleManager. It connects by MAC, reads one byte from
 * characteristic UUID2 of service UUIDS2, then subscribes to notifications on UUID1 of UUIDS1 and
 * turns them into revolutions per minute. State lives in the single instance from getInstance, and
 * tapingBle is the connected device or null. Connection changes go through connStateListener to
 * every connection listener, and each computed rpm goes through tapingListener to every rpm
 * listener. The order on connect is: connect, read the value, then register notifications; the
 * last two steps are each retried before giving up.
 */
package lvbu.wang.francemobile.services;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;

import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.ping.utils.ToastUtil;
import lvbu.wang.francemobile.utils.CommCallback;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.HandlerUtil;
import lvbu.wang.francemobile.utils.HawkUtil;
import lvbu.wang.francemobile.utils.RxBusUtil;

public class TapingService {
    private static final String UUID1 = "00002A5B-0000-1000-8000-00805F9B34FB";
    private static final String UUID2 = "00002A19-0000-1000-8000-00805F9B34FB";
    private static final String UUIDS1 = "00001816-0000-1000-8000-00805f9b34fb";
    private static final String UUIDS2 = "0000180f-0000-1000-8000-00805f9b34fb";
    private static class TapingServiceHolder {
        private static final TapingService sBleManager = new TapingService();
    }
    public static TapingService getInstance() {
        return TapingServiceHolder.sBleManager;
    }
    /**
     * Non-null only between a successful connect and a disconnect or failure; __queryDianLiang
     * reports -1 when it is null.
     */
    public BleDevice tapingBle;
    /**
     * Last value read after connecting; left unchanged if every read fails.
     */
    public int dianliang;
    private List<CommCallback<Boolean>> connLiss = new ArrayList<>();
    /**
     * Passes a connection state to every listener in connLiss, in the order they were added.
     */
    private CommCallback<Boolean> connStateListener = state -> {
        for (CommCallback<Boolean> lis : connLiss)
            lis.callback(state);
    };
    private List<CommCallback<Integer>> tapingLiss = new ArrayList<>();
    private CommCallback<Integer> tapingListener = value -> {
        for (CommCallback<Integer> lis : tapingLiss)
            lis.callback(value);
    };
    /**
     * An empty mac with a connected device acts as a disconnect request. An empty mac with no
     * device falls back to the MAC saved under taping_mac. dianliangLis is called only if the read
     * after connecting succeeds.
     */
    public void connTaping(String mac, CommCallback<Integer> dianliangLis) {
        System.out.println("准备连接踏频" + tapingBle);
        if (EmptyUtil.isEmpty(mac) && tapingBle != null) {
            BleManager.getInstance().disconnect(tapingBle);
            connStateListener.callback(false);
            return;
        }
        if (EmptyUtil.isEmpty(mac)) mac = HawkUtil.getString("taping_mac");
        if (EmptyUtil.isEmpty(mac)) {
            connStateListener.callback(false);
            return;
        }
        // Saved before the connect result is known, so unConnTaping returns false even if this
        // attempt fails.
        HawkUtil.put("taping_mac", mac);
        System.out.println("开始连接踏频：" + mac);
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                System.out.println("踏频连接失败 " + exception.toString());
                connStateListener.callback(false);
                tapingBle = null;
            }
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                tapingBle = bleDevice;
                connStateListener.callback(true);
                // Notifications are registered only after a value has been read, so four failed
                // reads leave the device connected but with no rpm updates.
                queryDianLiang(value -> {
                    dianliang = value;
                    dianliangLis.callback(value);
                    registerTapingNotify();
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                System.out.println("断开连接踏频了");
                tapingBle = null;
                connStateListener.callback(false);
            }
        });
    }
    public void disConnTaping() {
        // Listeners hear false even when nothing was connected.
        connStateListener.callback(false);
        if (EmptyUtil.isEmpty(tapingBle)) return;
        BleManager.getInstance().disconnect(tapingBle);
        tapingBle = null;
    }
    /**
     * Removing first keeps a listener from being added twice, so it is called once per value.
     */
    public void setTapingListener(CommCallback<Integer> tapingLis) {
        removeTapingListener(tapingLis);
        tapingLiss.add(tapingLis);
    }
    public void removeTapingListener(CommCallback<Integer> tapingLis) {
        tapingLiss.remove(tapingLis);
    }
    public void setConnStateListener(CommCallback<Boolean> connStateLis) {
        removeConnStateListener(connStateLis);
        connLiss.add(connStateLis);
    }
    public void removeConnStateListener(CommCallback<Boolean> connStateLis) {
        connLiss.remove(connStateLis);
    }
    /**
     * True when no MAC has been saved, whatever the live connection state.
     */
    public boolean unConnTaping() {
        return EmptyUtil.isEmpty(HawkUtil.getString("taping_mac"));
    }
    public int dianliangSize = 0;
    private void queryDianLiang(CommCallback<Integer> dianliangLis) {
        dianliangSize = 0;
        _queryDianLiang(dianliangLis);
    }
    /**
     * A -1 with the counter below 3 counts and retries. A -1 with the counter at 3 shows a -501
     * toast and stops. E.g. four failures in a row give four reads and then the toast; one failure
     * followed by 80 delivers 80.
     */
    private void _queryDianLiang(CommCallback<Integer> dianliangLis) {
        __queryDianLiang(value -> {
            if (value == -1 && dianliangSize >= 3) {
                System.out.println("电量获取失败");
                ToastUtil.showShortToast(App.getInstance(), "-501");
            } else {
                dianliangSize++;
                if (value != -1) dianliangLis.callback(value);
                else _queryDianLiang(dianliangLis);
            }
        });
    }
    private void __queryDianLiang(CommCallback<Integer> dianliangLis) {
        if (EmptyUtil.isEmpty(tapingBle)) {
            dianliangLis.callback(-1);
            return;
        }
        BleManager.getInstance().read(
                tapingBle,
                UUIDS2,
                UUID2,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        // Only the first byte is used, as a signed Java byte, so raw values above
                        // 127 come out negative.
                        dianliangLis.callback((int) data[0]);
                    }
                    @Override
                    public void onReadFailure(final BleException exception) {
                        dianliangLis.callback(-1);
                    }
                });
    }
    private int tapingNotifySize = 0;
    private int lastLapCount = 0;
    private int lastLapTime = 0;
    /**
     * Resets the retry counter so each connection gets its own four notify attempts.
     */
    private void registerTapingNotify() {
        tapingNotifySize = 0;
        _registerTapingNotify(value -> {
            if (null != tapingListener) tapingListener.callback(value);
        });
    }
    /**
     * Same retry rule as _queryDianLiang, but the fourth failure disconnects the device instead of
     * showing a toast.
     */
    private void _registerTapingNotify(CommCallback<Integer> tapingLis) {
        __registerTapingNotify(value -> {
            if (value == -1 && tapingNotifySize >= 3) {
                System.out.println("踏频值通知注册失败");
                disConnTaping();
            } else {
                tapingNotifySize++;
                if (value != -1) tapingLis.callback(value);
                else _registerTapingNotify(tapingLis);
            }
        });
    }
    private void __registerTapingNotify(CommCallback<Integer> tapingLis) {
        // Posted three seconds after the last accepted rpm to report 0, so listeners drop to zero
        // when packets stop or fall out of range. Each registration attempt has its own runnable.
        Runnable runnable = () -> tapingLis.callback(0);
        BleManager.getInstance().notify(tapingBle, UUIDS1, UUID1, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                // 0 is not -1, so this counts as success and listeners first receive 0 rpm. The
                // count is marked unset (-1) so the first packet only sets the baseline.
                tapingLis.callback(0);
                lastLapCount = -1;
                lastLapTime = 0;
            }
            @Override
            public void onNotifyFailure(final BleException exception) {
                tapingLis.callback(-1);
            }
            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Packets of any other length are ignored. Byte 0 is not used; bytes 1–2 and 3–4
                // are each 16-bit values, low byte first.
                if (data.length == 5) {
                    int lapCount1 = Integer.parseInt(HexUtil.extractData(data, 1), 16);
                    int lapCount2 = Integer.parseInt(HexUtil.extractData(data, 2), 16);
                    int interval1 = Integer.parseInt(HexUtil.extractData(data, 3), 16);
                    int interval2 = Integer.parseInt(HexUtil.extractData(data, 4), 16);
                    // E.g. low 16, high 1 gives 1*256+16 = 272.
                    int lapCount = lapCount2 * 256 + lapCount1;
                    int lapTime = interval2 * 256 + interval1;

                    // Publishes every raw count on the RxBus tag test1233333, before any
                    // filtering.
                    RxBusUtil.post(lapCount, "test1233333");
                    if (lastLapCount < 0) {
                        lastLapCount = lapCount;
                        lastLapTime = lapTime;
                    } else if (lastLapCount != lapCount) {
                        float lapDiff = (lapCount - lastLapCount);
                        // Handles counter wrap. E.g. last 65530, now 5: -65525 + 65536 = 11
                        // revolutions.
                        lapDiff = lapDiff < 0 ? lapDiff + 65536 : lapDiff;
                        // Event time per revolution, in 1/1024 s ticks; the time wraps before it is shared out.
                        float intervalTime = lapTime - lastLapTime;
                        intervalTime = (intervalTime < 0 ? intervalTime + 65536 : intervalTime) / lapDiff;
                        // E.g. 2 revolutions over 2048 ticks gives 1024 ticks each, which is 1
                        // second, so 60 rpm.
                        int rpm = (int) (60f / (intervalTime / 1024));
                        // Only 1 to 119 rpm reach listeners; an out-of-range value still moves the
                        // baseline below.
                        if (rpm > 0 && rpm < 120) {
                            System.out.println("当前圈数：" + lapCount + "当前时间：" + lapTime);
                            tapingLis.callback(rpm);
                            // Restarts the three-second timer on each accepted value.
                            HandlerUtil.removeRunnable(runnable);
                            HandlerUtil.runOnUiThreadDelay(runnable, 3000);
                        }
                        lastLapCount = lapCount;
                        lastLapTime = lapTime;
                    }
                }
            }
        });
    }
}
