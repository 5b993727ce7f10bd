package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.PreLoadLocationService;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {

    /**
     * Fine, coarse and background location. The denial test answers for all three, then for the
     * first two only.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private final AndroidHost host = new AndroidHost();
    private final Application app = AndroidHost.app();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MotorStandIn motor;
    private ListView rows;

    @Before
    public void motorAround() {
        motor = MotorStandIn.install(app);
        adapter.enable();
        BluetoothLEService.close();
        BaseActivity.setFlagShowTips(app, "YES");
        Quick.openApp(app);
    }

    @After
    public void closeLink() {
        BluetoothLEService.close();
    }

    /**
     * Polls up to 300 times, each round a 20 ms real sleep then 20 ms of looper time, about 6 s in
     * all. The closing assert turns a timeout into a failure.
     */
    private void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.idle(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    private BluetoothListActivity openList() {
        // These tests open the list directly rather than from MainActivity, so the service is
        // started here first.
        app.startService(new Intent(app, BluetoothLEService.class));
        BluetoothListActivity list = (BluetoothListActivity) host.start(new Intent(app, BluetoothListActivity.class));
        rows = list.findViewById(R.id.lst_bluetooth);
        return list;
    }

    private String row(int id) {
        // Inflates a fresh view for position 0 from the adapter, so it reads the current data even
        // if the ListView has not laid out again.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheMotorAndATapConnectsItAndTheMainScreenShowsItsName() throws Exception {
        WebServiceStandIn.start();
        shadowOf(app).grantPermissions(LOCATION);
        host.launch();
        // Lets 2.1 s of queued work run so that the launch reaches MainActivity before its toolbar
        // button is tapped.
        host.idle(2100);
        MainActivity main = host.current();
        main.findViewById(R.id.ll_toolbarLeft).performClick();
        host.follow();
        rows = ((Activity) host.current()).findViewById(R.id.lst_bluetooth);
        until(() -> rows.getCount() == 1);
        assertNotNull(host.service(PreLoadLocationService.class));
        assertEquals("Bike01", row(R.id.tv_name));
        assertEquals("RSSI:-58db", row(R.id.tv_rssi));
        // A new signal level from the same motor must show up in the row's RSSI text within 600
        // ms.
        motor.setRssi(-71);
        host.idle(600);
        assertEquals("RSSI:-71db", row(R.id.tv_rssi));

        // Counts the dialogs shown so far; two quick taps must add only one connection dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 0, 0);              // a double tap is dropped
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        until(() -> host.current() == main);
        // The connection dialog puts each status on its own line and ends with a newline, which
        // the trailing empty element of the join supplies.
        assertEquals(String.join("\n", app.getString(R.string.xml_comm_bluetoothStatus_prepareConnect),
                app.getString(R.string.xml_comm_bluetoothStatus_startScanDevice),
                app.getString(R.string.xml_comm_bluetoothStatus_scanSuccess),
                app.getString(R.string.xml_comm_bluetoothStatus_connectingDevice),
                app.getString(R.string.xml_comm_bluetoothStatus_connectSuccess), ""),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_connectProcess)).getText().toString());
        assertTrue(motor.isConnected());
        assertEquals("Bike01", ((TextView) main.findViewById(R.id.tv_toolbarCenter)).getText().toString());
    }

    @Test
    public void scanRecordsListOnlyLvBuMotorsNameWePowerAsTheBikeAndTheScanStopsOnTapOrAfter30s() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        motor.setGone(true);
        BluetoothListActivity list = openList();
        until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        TextView scan = list.findViewById(R.id.tv_scan);
        until(() -> app.getString(R.string.bluetoothList_stop).equals(scan.getText().toString()));   // posted by the pool thread that starts the scan
        // Of these four results only the first and fourth qualify. The second has another local
        // name, and the third's length byte of 30 runs past its six bytes. The fourth repeats the
        // first address with a stronger signal.
        advertise("F0:DE:40:00:00:0A", -60, record("LvBuMotor", "WePower"));
        advertise("F0:DE:40:00:00:0B", -60, record("Speaker", "Bike02"));
        advertise("F0:DE:40:00:00:0C", -60, new byte[]{2, 1, 6, 30, 9, 'L'});    // a length past the end
        advertise("F0:DE:40:00:00:0A", -45, record("LvBuMotor", "WePower"));
        // One row per address: the repeat only replaced the RSSI. The row is named
        // Quick.bikeName(), not the name carried in the service data.
        assertEquals(1, rows.getCount());
        assertEquals(Quick.bikeName(), row(R.id.tv_name));
        assertEquals("RSSI:-45db", row(R.id.tv_rssi));

        list.findViewById(R.id.img_refresh).performClick();                     // stop
        until(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Lets the posted label update run before the button text is read.
        host.idle(10);
        assertEquals(app.getString(R.string.bluetoothList_scan), scan.getText().toString());
        list.findViewById(R.id.img_refresh).performClick();                     // start again, list emptied
        until(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(0, rows.getCount());
        host.idle(30500);                                // the scan stops by itself after 30 s
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(app.getString(R.string.bluetoothList_scan), scan.getText().toString());
    }

    @Test
    public void leavingWithoutAConnectionRestoresThePreviousMotor() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MotorInfo previous = new MotorInfo();
        previous.setBluetoothAddress("F0:DE:40:00:00:99");
        previous.setMotorName("Old");
        // Saves a different motor first; App holds it before the list opens.
        App.getInstance().saveMotor(previous);
        BluetoothListActivity list = openList();
        until(() -> rows.getCount() == 1);
        // Marking the motor gone after its row appeared makes the tapped connection fail.
        motor.setGone(true);
        rows.performItemClick(null, 0, 0);
        // The tap switches App's current address to the tapped motor at once, before any link
        // exists.
        assertEquals(MotorStandIn.ADDRESS, App.getBa());
        host.idle(1000);
        // Finishing the list without a connection must bring back both the saved address and the
        // saved name.
        list.finish();
        host.follow();
        assertEquals("F0:DE:40:00:00:99", App.getBa());
        assertEquals("Old", App.getInstance().getMotorInfo().getMotorName());
    }

    @Test
    public void deniedLocationStartsTheLocationServiceOrClosesTheListAsTheCodeSays() throws Exception {
        // AndPermission's one request thread may still wait for a request an earlier test left unanswered
        Field manager = RequestManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        manager.set(null, null);
        openList();                                      // nothing granted: the bridge asks
        deny(LOCATION);
        // Denying all three still starts PreLoadLocationService, and the list stays open.
        until(() -> host.service(PreLoadLocationService.class) != null);
        assertTrue(host.current() instanceof BluetoothListActivity);

        // With only background location granted, denying fine and coarse makes the list finish and
        // show the permission toast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothListActivity second = openList();
        deny(LOCATION[0], LOCATION[1]);
        until(second::isDestroyed);
        assertEquals(app.getString(R.string.permission_location_msg), ShadowToast.getTextOfLatestToast());
    }

    private void deny(String... permissions) throws InterruptedException {
        // The request goes through AndPermission's BridgeActivity. The answer is handed to it
        // directly, and the test then follows back to the list.
        until(() -> host.current() instanceof BridgeActivity);
        ((BridgeActivity) host.current()).onRequestPermissionsResult(2, permissions, new int[permissions.length]);
        host.follow();
    }

    private void advertise(String address, int rssi, byte[] record) {
        // Walks a copy of the registered callbacks, so the walk is not disturbed if the scan stops
        // during it.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(adapter.getRemoteDevice(address), rssi, record);
        }
        host.idle(10);
    }

    /** Flags, local name (09), service data (16, uuid ffe0, device name), zero-padded to 62 bytes. */
    private static byte[] record(String localName, String deviceName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flags structure (length 2, type 1, value 6), then the local name header. The length
        // counts the type byte, so a 7-letter name gives 8.
        out.writeBytes(new byte[]{2, 1, 6, (byte) (localName.length() + 1), 9});
        out.writeBytes(localName.getBytes());
        // Service data header. Its length covers the type byte and the two UUID bytes, which are
        // written low byte first (E0 FF), plus the name.
        out.writeBytes(new byte[]{(byte) (deviceName.length() + 3), 0x16, (byte) 0xE0, (byte) 0xFF});
        out.writeBytes(deviceName.getBytes());
        // Pads to 62 bytes, the size of a legacy advertisement plus scan response. Names long
        // enough to pass that size make the array size negative, and the call throws.
        out.writeBytes(new byte[62 - out.size()]);
        return out.toByteArray();
    }
}
