// Replacement for the FastBle library (not served by any registry): the members this app calls, over
// Android's own Bluetooth LE API (BluetoothAdapter.startLeScan/stopLeScan as BluetoothLEService uses
// them, BluetoothDevice.connectGatt). Every callback reaches the app on the main thread.
package com.clj.fastble;

import android.app.Application;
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
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A singleton that runs at most one scan and keeps one GATT link per mac address, with all of its
 * bookkeeping and every callback run on a main-thread Handler. A scan reports each address once,
 * and after SCAN_TIMEOUT a posted runnable calls cancelScan, which hands over the collected list.
 * Connecting again to the same mac closes the earlier link first. Success is reported only after
 * service discovery, or the link fails when CONNECT_TIMEOUT runs out. Read and notify need a
 * connected link and take one pending operation of each kind per link, which ends on its result,
 * OPERATE_TIMEOUT or close, whichever comes first. A notify callback stays registered per
 * characteristic once its descriptor write succeeds. init must run before connect, read or notify,
 * since they post to the handler it creates.
 */
public class BleManager {
    private static final long SCAN_TIMEOUT = 10000;
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long OPERATE_TIMEOUT = 5000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager instance = new BleManager();

    public static BleManager getInstance() {
        return instance;
    }

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private final Map<String, BleDevice> scanResults = new LinkedHashMap<>();
    private final Map<String, Connection> connections = new HashMap<>();

    /** Takes the adapter and forgets any earlier scan or connection. */
    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanState = BleScanState.STATE_IDLE;
        scanCallback = null;
        scanResults.clear();
        connections.clear();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> handler.post(() -> {
        if (scanState != BleScanState.STATE_SCANNING || scanResults.containsKey(device.getAddress())) return;
        BleDevice bleDevice = new BleDevice(device, rssi, scanRecord);
        scanResults.put(device.getAddress(), bleDevice);
        scanCallback.onScanning(bleDevice);
    });

    private final Runnable scanTimeout = this::cancelScan;

    /** Scans for SCAN_TIMEOUT ms; a scan already running or a switched-off adapter gives onScanStarted(false). */
    public void scan(BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING || adapter == null || !adapter.isEnabled()) {
            callback.onScanStarted(false);
            return;
        }
        scanResults.clear();
        scanCallback = callback;
        boolean started = adapter.startLeScan(leScanCallback);
        if (started) {
            scanState = BleScanState.STATE_SCANNING;
            handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        }
        callback.onScanStarted(started);
    }

    /** Stops a running scan and reports what it found. */
    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) return;
        handler.removeCallbacks(scanTimeout);
        adapter.stopLeScan(leScanCallback);
        scanState = BleScanState.STATE_IDLE;
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanResults.values()));
    }

    /** Connects and discovers the services; onConnectSuccess follows the discovery. */
    public void connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> callback.onConnectFail(null, new BleException(-1, "bluetooth off or bad mac " + mac)));
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        Connection old = connections.get(device.getAddress());
        if (old != null) old.close();
        Connection connection = new Connection(new BleDevice(device, 0, null), callback);
        connections.put(device.getAddress(), connection);
        handler.postDelayed(connection.connectTimeout, CONNECT_TIMEOUT);
        connection.gatt = device.connectGatt(context, false, connection);
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection == null) return;
        connection.activeDisconnect = true;
        connection.gatt.disconnect();
        // Finishes at once if the stack reports nothing back.
        handler.post(() -> connection.onState(0, BluetoothProfile.STATE_DISCONNECTED));
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(uuidService, uuidRead);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0
                || connection.readCallback != null) {
            handler.post(() -> callback.onReadFailure(new BleException(-1, "cannot read " + uuidRead)));
            return;
        }
        connection.readCallback = callback;
        connection.readUuid = characteristic.getUuid();
        handler.postDelayed(connection.readTimeout, OPERATE_TIMEOUT);
        if (!connection.gatt.readCharacteristic(characteristic)) connection.endRead(null, -1);
    }

    /** Turns on notifications: the characteristic locally, then its client configuration descriptor. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connectionOf(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(uuidService, uuidNotify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                || connection.notifySetup != null
                || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException(-1, "cannot notify " + uuidNotify)));
            return;
        }
        connection.notifySetup = callback;
        connection.notifySetupUuid = characteristic.getUuid();
        handler.postDelayed(connection.notifyTimeout, OPERATE_TIMEOUT);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) connection.endNotify(-1);
    }

    private Connection connectionOf(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    /** One GATT link. The stack calls it on its own threads; all its work is posted to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;
        boolean activeDisconnect;
        BleReadCallback readCallback;
        UUID readUuid;
        BleNotifyCallback notifySetup;
        UUID notifySetupUuid;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable connectTimeout = () -> fail(-1, "connect timeout");
        final Runnable readTimeout = () -> endRead(null, -1);
        final Runnable notifyTimeout = () -> endNotify(-1);

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> onState(status, newState));
        }

        void onState(int status, int newState) {
            if (closed) return;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!connected && !gatt.discoverServices()) fail(status, "service discovery not started");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                if (connected) {
                    close();
                    callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                } else {
                    fail(status, "connect failed");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                if (closed || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status, "service discovery failed");
                    return;
                }
                connected = true;
                handler.removeCallbacks(connectTimeout);
                callback.onConnectSuccess(bleDevice, gatt, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] data = value == null ? null : value.clone();
            handler.post(() -> {
                if (readCallback != null && uuid.equals(readUuid)) endRead(data, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (!CLIENT_CONFIG.equals(descriptor.getUuid())) return;
            handler.post(() -> {
                if (notifySetup != null && uuid.equals(notifySetupUuid)) endNotify(status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            byte[] data = value.clone();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (!closed && notifyCallback != null) notifyCallback.onCharacteristicChanged(data);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        void endRead(byte[] data, int status) {
            if (readCallback == null) return;
            BleReadCallback read = readCallback;
            readCallback = null;
            handler.removeCallbacks(readTimeout);
            if (data != null && status == BluetoothGatt.GATT_SUCCESS) read.onReadSuccess(data);
            else read.onReadFailure(new BleException(status, "read failed"));
        }

        void endNotify(int status) {
            if (notifySetup == null) return;
            BleNotifyCallback setup = notifySetup;
            notifySetup = null;
            handler.removeCallbacks(notifyTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallbacks.put(notifySetupUuid, setup);
                setup.onNotifySuccess();
            } else {
                setup.onNotifyFailure(new BleException(status, "notify set-up failed"));
            }
        }

        void fail(int status, String description) {
            close();
            callback.onConnectFail(bleDevice, new BleException(status, description));
        }

        /** Ends the link for good; pending operations fail, and later events from the stack are ignored. */
        void close() {
            if (closed) return;
            closed = true;
            connected = false;
            if (connections.get(bleDevice.getMac()) == this) connections.remove(bleDevice.getMac());
            handler.removeCallbacks(connectTimeout);
            endRead(null, -1);
            endNotify(-1);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
    }
}
