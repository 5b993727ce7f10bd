/*
 * Shared part of the two Bluetooth LE device stand-ins (MotorStandIn, CadenceSensorStandIn) for
 * Robolectric runs. It plugs a device into Robolectric's Bluetooth shadows: the device advertises its
 * scan record to every LeScanCallback the app has started (every 500 ms of the Robolectric clock, on
 * the main looper), accepts each connectGatt to its address (the connection completes on the main
 * looper, with the device's GATT services discoverable), and reports an RSSI. A connection to a
 * device that is gone fails after 30 s with status 133, as the phone's Bluetooth stack reports it.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BleDeviceStandIn {

    static final UUID CCC = uuid16(0x2902);
    private static final long ADVERTISING_INTERVAL_MS = 500;
    private static final long CONNECT_TIMEOUT_MS = 30000;

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final BluetoothAdapter adapter;
    protected final BluetoothDevice device;
    /** GATT client → the app's own callback, for every connectGatt to this device. */
    protected final Map<BluetoothGatt, BluetoothGattCallback> links = new ConcurrentHashMap<>();
    protected volatile boolean gone;
    private volatile int rssi = -58;

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            List<BluetoothAdapter.LeScanCallback> scans;
            try {
                scans = new ArrayList<>(((ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks());
            } catch (ConcurrentModificationException e) {
                scans = new ArrayList<>();   // a scan started or stopped on another thread; next round
            }
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                scan.onLeScan(device, rssi, scanRecord());
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    protected BleDeviceStandIn(Context context, String address, String name) {
        // the phone this device meets has Bluetooth LE (Robolectric's package manager lacks the feature)
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
        main.postDelayed(advertiser, ADVERTISING_INTERVAL_MS);
    }

    /** The advertising data and scan response, zero-padded as a phone receives them. */
    protected abstract byte[] scanRecord();

    /** A fresh GATT table for a new connection. */
    protected abstract List<BluetoothGattService> services(BluetoothGatt gatt);

    /** Lets a device see what the shadow reports to the app's callback (writes); the default sees nothing. */
    protected BluetoothGattCallback wrap(BluetoothGatt gatt, BluetoothGattCallback app) {
        return app;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        for (BluetoothGattService service : services(gatt)) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setRssi(rssi);
        BluetoothGattCallback app = shadow.getGattCallback();
        links.put(gatt, app);
        shadow.setGattCallback(wrap(gatt, app));
        // connectGatt has not returned yet: the link comes up a moment later, as on a phone
        main.post(() -> {
            if (!gone && !shadow.isClosed()) {
                shadow.notifyConnection(device.getAddress());
            }
        });
        main.postDelayed(() -> {
            if (!shadow.isConnected() && !shadow.isClosed()) {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, CONNECT_TIMEOUT_MS);
    }

    protected static boolean connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        return shadow.isConnected() && !shadow.isClosed();
    }

    /** A notification, delivered as the phone's stack does: value set, callback run, its exceptions logged. */
    protected void deliver(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattCallback app = links.get(gatt);
        if (app == null || gone || !connected(gatt)) {
            return;
        }
        try {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        } catch (RuntimeException e) {
            Log.w("BluetoothGatt", "Unhandled exception in callback", e);
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : links.keySet()) {
            if (connected(gatt)) {
                return true;
            }
        }
        return false;
    }

    /** Gone: out of range, powered off. It stops advertising, accepting connections and answering. */
    public void setGone(boolean gone) {
        this.gone = gone;
        main.removeCallbacks(advertiser);
        if (!gone) {
            main.postDelayed(advertiser, ADVERTISING_INTERVAL_MS);
        }
    }

    /** The device drops its connections (the app sees STATE_DISCONNECTED). */
    public void dropLink() {
        for (BluetoothGatt gatt : links.keySet()) {
            if (connected(gatt)) {
                ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
            }
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        for (BluetoothGatt gatt : links.keySet()) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).setRssi(rssi);
        }
    }

    public int getRssi() {
        return rssi;
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Advertising structures (length, type, data) followed by zeros up to the 62 bytes a phone reports. */
    static byte[] record(byte[]... structures) {
        byte[] out = new byte[62];
        int i = 0;
        for (byte[] s : structures) {
            out[i++] = (byte) s.length;
            System.arraycopy(s, 0, out, i, s.length);
            i += s.length;
        }
        return out;
    }
}
