/*
 * Exercises BluetoothLEService, the motor's BLE link, against a motor installed by MotorStandIn
 * whose address is saved as the default motor. Connection state lives in the service's statics and
 * in a saved connect state read through BaseActivity. So each test closes the link, starts the
 * service beforehand and closes the link again afterwards. Progress is checked through the app's
 * broadcasts: sent filters them by action prefix, and steps asserts that the listed actions
 * occurred in order. The tests cover connecting, refused connects, the scan time limit, frame
 * reassembly in the GATT callback and refused writes.
 */
package lvbu.wang.francemobile.services;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.utils.CommandUtils;
import standin.AndroidHost;
import standin.MotorStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = AndroidHost.app();
    private MotorStandIn motor;

    @Before
    public void serviceRuns() {
        motor = MotorStandIn.install(app);
        saveAddress(motor.getAddress());
        // Closing first keeps a link from an earlier test from making connect refuse as "not
        // unconnected".
        BluetoothLEService.close();
        app.startService(new Intent(app, BluetoothLEService.class));
        // follow() creates and starts the service that the intent asked for.
        host.follow();
    }

    @After
    public void closeLink() {
        BluetoothLEService.close();
    }

    private void saveAddress(String address) {
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(address);
        App.getInstance().saveMotor(m);
    }

    /**
     * The connect state is stored for the app and read back through BaseActivity, not held by a
     * service object.
     */
    private int state() {
        return BaseActivity.getMotorDefault_bluetooth_connect_state(app);
    }

    /** Actions broadcast so far, or for fault reports their frames. */
    private List<String> sent(String action) {
        // a copy first: the app's worker threads may broadcast meanwhile
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> i != null && i.getAction().startsWith(action))
                .map(i -> i.hasExtra("value") ? i.getStringExtra("value") : i.getAction()).collect(Collectors.toList());
    }

    /**
     * Joins the broadcast actions with commas and matches them against ".*A.*B.*". The steps must
     * appear in the given order, but other actions may come between them or repeat.
     */
    private void steps(String... steps) {
        String seen = String.join(",", sent("action_ble_"));
        // On failure the message shows the full action sequence seen.
        assertTrue(seen, seen.matches(".*" + String.join(".*", steps) + ".*"));
    }

    @Test
    public void connectScansThenConnectsKeepsTheStateAndALostLinkEndsIt() {
        BluetoothLEService.connect();
        // After 10 ms the service is still scanning; after another 600 ms the motor has been found
        // and the link is up.
        host.idle(10);
        assertEquals(BluetoothLEService.Bluetooth_SCAN, state());
        host.idle(600);
        assertTrue(motor.isConnected());
        assertEquals(BluetoothLEService.Bluetooth_CONNECTED, state());
        steps("PREPARE_CONNECT", "START_SCAN", "SCAN_SUCCESS", "CONNECTING_DEVICE", "CONNECT_SUCCESS");
        // Dropping the link must broadcast CONNECT_FAIL after the earlier success, reset the state
        // to unconnected and clear the gatt.
        motor.dropLink();
        host.idle(10);
        steps("CONNECT_SUCCESS", "CONNECT_FAIL");
        assertEquals(BluetoothLEService.BLUETOOTH_UN_CONNECT, state());
        assertNull(BluetoothLEService.getmBluetoothGatt());
    }

    @Test
    public void connectRefusesABadAddressAnOpenConnectionAndAnAdapterThatIsOff() {
        // An address this short is rejected with a toast before any scan starts.
        saveAddress("F0:DE:40");
        BluetoothLEService.connect();
        assertEquals(app.getString(R.string.toast_comm_bleAddressIsError), ShadowToast.getTextOfLatestToast());
        saveAddress(motor.getAddress());
        // Any state other than unconnected, here connecting, also makes connect refuse with a
        // toast.
        BaseActivity.setMotorDefault_bluetooth_connect_state(app, BluetoothLEService.Bluetooth_CONNECTING);
        BluetoothLEService.connect();
        assertEquals(app.getString(R.string.toast_comm_bleIsNotUnConnected), ShadowToast.getTextOfLatestToast());
        BaseActivity.setMotorDefault_bluetooth_connect_state(app, BluetoothLEService.BLUETOOTH_UN_CONNECT);
        // With the adapter off, connect reports that it cannot use the adapter and never
        // broadcasts START_SCAN. The adapter ends up enabled because the service asks for it to be
        // switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothLEService.connect();
        host.idle(1000);
        assertEquals(app.getString(R.string.xml_comm_bluetoothStatus_adapterCanNotUse), ShadowToast.getTextOfLatestToast());
        // All three connect calls broadcast PREPARE_CONNECT, including the two refused ones.
        steps("PREPARE_CONNECT", "PREPARE_CONNECT", "PREPARE_CONNECT", "BLUETOOTH_ADAPTER_CANNOT_USE");
        assertFalse(sent("action_ble_").contains("action_ble_START_SCAN"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());    // asked to switch on
        assertFalse(motor.isConnected());
    }

    @Test
    public void aMotorOutOfRangeEndsTheScanAfter15sAsScanFailAndDisconnected() {
        // setGone keeps the motor from being found by the scan.
        motor.setGone(true);
        BluetoothLEService.connect();
        // At 14.9 s the service is still scanning with no SCAN_FAIL. 200 ms later the 15 s limit
        // has passed: SCAN_FAIL is sent, the state is unconnected and no LE scan callback remains
        // registered.
        host.idle(14900);
        assertEquals(BluetoothLEService.Bluetooth_SCAN, state());
        assertFalse(sent("action_ble_").contains("action_ble_SCAN_FAIL"));
        host.idle(200);
        steps("START_SCAN", "SCAN_FAIL");
        assertEquals(BluetoothLEService.BLUETOOTH_UN_CONNECT, state());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void framesAreTakenSplitOrJoinedAndABadHeadOrRawByteIsDropped() throws Exception {
        BluetoothLEService.connect();
        host.idle(600);
        BluetoothGatt gatt = BluetoothLEService.getmBluetoothGatt();
        // The GATT callback is a private static field, read by reflection so the test can feed
        // notifications straight into it.
        Field f = BluetoothLEService.class.getDeclaredField("mGattCallback");
        f.setAccessible(true);
        BluetoothGattCallback callback = (BluetoothGattCallback) f.get(null);
        // Characteristic ffe1 inside service ffe0 is where incoming frames arrive as value
        // changes.
        BluetoothGattCharacteristic ffe1 = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        String fault5 = "7E070C01C90105EE2C", fault7 = "7E070C01C90107CE6E";
        // Piece by piece: a half frame reports nothing, and its completion reports fault5. Two
        // joined frames report two faults, for 3 in total. A stray leading byte before fault5
        // makes that whole piece report nothing. fault7 alone brings the total to 4, and a lone 06
        // adds none.
        String[] pieces = {"7E070C01", "C90105EE2C", fault5 + fault7, "15" + fault5, fault7, "06"};
        // Running total of fault broadcasts expected after each piece above.
        int[] faultsAfter = {0, 1, 3, 3, 4, 4};
        for (int i = 0; i < pieces.length; i++) {
            ffe1.setValue(StringUtil.hexStringToBytes(pieces[i]));
            callback.onCharacteristicChanged(gatt, ffe1);
            assertEquals("after piece " + i, faultsAfter[i], sent("action_received_fault").size());
        }
        List<String> faults = sent("action_received_fault");
        assertEquals(List.of(fault5, fault7, fault7), List.of(faults.get(0), faults.get(2), faults.get(3)));
        assertTrue(faults.get(1).startsWith(fault5));
        // the raw 06 left nothing behind that swallows the next answer
        assertTrue(BluetoothLEService.sendCommandByBluetooth("0CBD", CommandUtils.getInquireCommand(new String[]{"BD"}))
                .getAnswerContent().startsWith("7E090C01BD0300007D"));
    }

    @Test
    public void writesThatABusyGattRefusesAreReportedAsNotSent() throws Exception {
        BluetoothLEService.connect();
        host.idle(600);
        // The shadow of the live gatt lets the test choose what characteristic writes return.
        ShadowBluetoothGatt gatt = Shadow.extract(BluetoothLEService.getmBluetoothGatt());
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // With every write answered busy, the rename returns false. The byte send runs on its own
        // executor so that get() throws a TimeoutException if it takes longer than 5 s.
        assertFalse(BluetoothLEService.sendChangeMotorName_bluetooth("[Bike02]"));
        // a transfer byte gives up within seconds, not after minutes of retries
        assertFalse(Executors.newSingleThreadExecutor()
                .submit(() -> BluetoothLEService.sendData_bluetooth(new byte[]{0x04})).get(5, TimeUnit.SECONDS));
        // Once writes succeed the rename returns true, and the motor holds the name without the
        // brackets.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(BluetoothLEService.sendChangeMotorName_bluetooth("[Bike02]"));
        assertEquals("Bike02", motor.getDeviceName());
    }
}
