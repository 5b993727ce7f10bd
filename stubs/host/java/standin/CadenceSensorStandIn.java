/*
 * Stand-in for the cadence sensor, a device, for Robolectric runs (tests and the start harness).
 * It advertises as a Cycling Speed and Cadence sensor (its fifth advertising structure is the service
 * list 03 03 16 18), serves the battery level (0x180F/0x2A19, read) and the CSC measurement
 * (0x1816/0x2A5B, notify): once the app has enabled notifications through the CCC descriptor, it
 * notifies every second of the Robolectric clock (main looper) the 5-byte crank data
 * 02 · cumulative crank revolutions (u16, low byte first) · last crank event time (u16, 1/1024 s),
 * from the cadence in rpm that a test sets.
 * Install: CadenceSensorStandIn sensor = CadenceSensorStandIn.install(context); sensor.setCadence(60);
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CadenceSensorStandIn extends BleDeviceStandIn {

    public static final String ADDRESS = "E8:1C:52:00:18:16";
    public static final String DEVICE_NAME = "Cadence";
    private static final long NOTIFY_INTERVAL_MS = 1000;

    private final Map<BluetoothGatt, BluetoothGattCharacteristic[]> tables = new ConcurrentHashMap<>();  // battery, measurement
    private volatile int battery = 85;
    private int rpm;
    private int revolutions;
    private final long powerOnMs = SystemClock.uptimeMillis();   // the sensor's clock starts at 0
    private double lastEventMs = powerOnMs;
    private double nextEventMs;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            byte[] data = measurement();
            for (Map.Entry<BluetoothGatt, BluetoothGattCharacteristic[]> link : tables.entrySet()) {
                BluetoothGattDescriptor ccc = link.getValue()[1].getDescriptor(CCC);
                if (Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    deliver(link.getKey(), link.getValue()[1], data);
                }
            }
            main.postDelayed(this, NOTIFY_INTERVAL_MS);
        }
    };

    public static CadenceSensorStandIn install(Context context) {
        return install(context, ADDRESS, DEVICE_NAME);
    }

    public static CadenceSensorStandIn install(Context context, String address, String name) {
        return new CadenceSensorStandIn(context, address, name);
    }

    private CadenceSensorStandIn(Context context, String address, String name) {
        super(context, address, name);
        main.postDelayed(ticker, NOTIFY_INTERVAL_MS);
    }

    /** Pedalling cadence in revolutions per minute; 0 stops the crank. */
    public synchronized void setCadence(int rpm) {
        advance();
        this.rpm = rpm;
        nextEventMs = SystemClock.uptimeMillis() + (rpm > 0 ? 60000.0 / rpm : 0);
    }

    public synchronized int getCadence() {
        return rpm;
    }

    /** Battery level in percent, what 0x2A19 reads. */
    public void setBattery(int level) {
        battery = level;
        for (BluetoothGattCharacteristic[] table : tables.values()) {
            table[0].setValue(new byte[]{(byte) level});
        }
    }

    public int getBattery() {
        return battery;
    }

    public synchronized int getRevolutions() {
        return revolutions;
    }

    /** Counts the crank revolutions completed up to now on the Robolectric clock. */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        while (rpm > 0 && nextEventMs <= now) {
            revolutions = (revolutions + 1) & 0xFFFF;
            lastEventMs = nextEventMs;
            nextEventMs += 60000.0 / rpm;
        }
    }

    private synchronized byte[] measurement() {
        advance();
        int time = (int) (Math.round((lastEventMs - powerOnMs) * 1024 / 1000) & 0xFFFF);
        return new byte[]{0x02, (byte) revolutions, (byte) (revolutions >> 8), (byte) time, (byte) (time >> 8)};
    }

    @Override
    protected byte[] scanRecord() {
        byte[] name = ("\u0009" + getDevice().getName()).getBytes(StandardCharsets.UTF_8);
        return record(new byte[]{0x01, 0x06},                 // flags
                new byte[]{0x0A, 0x00},                          // tx power 0 dBm
                new byte[]{0x19, (byte) 0x83, 0x04},             // appearance: cadence sensor
                new byte[]{0x12, 0x06, 0x00, 0x40, 0x00},        // connection interval range
                new byte[]{0x03, 0x16, 0x18},                    // complete service list: 0x1816
                Arrays.copyOf(name, Math.min(name.length, 21)));
    }

    @Override
    protected List<BluetoothGattService> services(BluetoothGatt gatt) {
        BluetoothGattService batteryService = new BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = characteristic(batteryService, 0x2A19,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        level.setValue(new byte[]{(byte) battery});
        BluetoothGattService csc = new BluetoothGattService(uuid16(0x1816), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(csc, 0x2A5B, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(csc, 0x2A5C, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{0x02, 0x00});  // feature: crank data
        tables.put(gatt, new BluetoothGattCharacteristic[]{level, measurement});
        return Arrays.asList(batteryService, csc);
    }
}
