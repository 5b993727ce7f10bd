/*
 * Drives the cadence-sensor screens through Robolectric: SettingActivity's taping row, the scan
 * list TapingListAc, the detail screen TapingDeAc, and the static scan-record splitter.
 * AndroidHost starts activities, turns started intents into the current activity and advances the
 * main looper. CadenceSensorStandIn installs an advertising sensor before each test. TapingService
 * is a singleton shared by the activities, so setUp wipes its link and listener lists before any
 * screen opens. Each test depends on this setup order: reset the service, enable the adapter,
 * grant storage, then install the sensor.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.HawkUtil;
import standin.AndroidHost;
import standin.CadenceSensorStandIn;
import standin.MotorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapingListAcTest {

    /**
     * A fresh host per test; AndroidHost.app() is static and supplies the context for intents and
     * permission grants.
     */
    private final AndroidHost host = new AndroidHost();
    private CadenceSensorStandIn sensor;

    @Before
    public void setUp() {
        // the service is a process-wide singleton: forget the link and listeners of earlier tests
        TapingService service = TapingService.getInstance();
        // With tapingBle null the service counts as unconnected, which decides whether the
        // settings row opens the list or the detail screen.
        ReflectionHelpers.setField(service, "tapingBle", null);
        ReflectionHelpers.<List<?>>getField(service, "connLiss").clear();
        ReflectionHelpers.<List<?>>getField(service, "tapingLiss").clear();
        // The adapter is switched on before the sensor is installed so that scans can start.
        BluetoothAdapter.getDefaultAdapter().enable();
        // the settings screen asks for storage: granted, so no permission request stays open
        shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor = CadenceSensorStandIn.install(AndroidHost.app());
    }

    @Test
    public void settingsRowOpensListWithoutSensorAndDetailOnceConnected() {
        // With no link the taping row leads to the list; after connTaping and 100 ms of looper
        // time the same row leads to the detail screen.
        SettingActivity settings = (SettingActivity) host.start(new Intent(AndroidHost.app(), SettingActivity.class));
        settings.findViewById(R.id.rl_taping).performClick();
        // follow() makes the activity started by the click the current one, so instanceof checks
        // see it.
        host.follow();
        assertTrue(host.current() instanceof TapingListAc);
        // Finishing the list brings SettingActivity back so the second click runs against it.
        host.current().finish();
        // The battery callback is ignored; only the established link matters for which screen the
        // row opens.
        TapingService.getInstance().connTaping(sensor.getAddress(), battery -> { });
        host.idle(100);
        settings.findViewById(R.id.rl_taping).performClick();
        host.follow();
        assertTrue(host.current() instanceof TapingDeAc);
    }

    @Test
    public void listShowsOnlyCadenceSensorsAndTapOpensDetailWithBatteryAndLiveCadence() {
        // A motor advertising in the same scan tests the filter: an adapter count of 1 proves only
        // the cadence sensor became a row.
        MotorStandIn.install(AndroidHost.app());   // advertises too, but is no cadence sensor
        sensor.setBattery(77);
        TapingListAc list = (TapingListAc) host.start(new Intent(AndroidHost.app(), TapingListAc.class));
        // 600 ms of looper time lets the scan that starts with the screen report the sensor.
        host.idle(600);
        ListView lv = list.findViewById(R.id.lst_bluetooth);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // The row shows name, address and RSSI as separate views; the expected RSSI text is the
        // value -58 with an "RSSI:" prefix and a "db" suffix.
        assertEquals(CadenceSensorStandIn.DEVICE_NAME + " " + sensor.getAddress() + " RSSI:-58db",
                text(row, R.id.tv_name) + " " + text(row, R.id.tv_address) + " " + text(row, R.id.tv_rssi));
        // the refresh icon stops a running scan and starts a stopped one
        list.findViewById(R.id.img_refresh).performClick();
        // The scan is already running when the screen opens, so the first click stops it and the
        // label shows the scan text. The second click restarts it and the label shows the stop
        // text.
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
        assertEquals(list.getString(R.string.bluetoothList_scan), text(list.getWindow().getDecorView(), R.id.tv_scan));
        list.findViewById(R.id.img_refresh).performClick();
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
        assertEquals(list.getString(R.string.bluetoothList_stop), text(list.getWindow().getDecorView(), R.id.tv_scan));

        // Cadence is set before the tap so live values are arriving once the detail screen opens.
        sensor.setCadence(60);
        host.idle(600);
        // Tapping the row stores the sensor's MAC under taping_mac in Hawk and opens TapingDeAc.
        lv.performItemClick(row, 0, 0);
        host.idle(100);
        TapingDeAc detail = host.current();
        assertEquals(sensor.getAddress(), HawkUtil.getString("taping_mac"));
        // After 2 s the private completeDegree fields hold the battery, 77, in clock_view2 and the
        // cadence, 60, in clock_view1.
        host.idle(2000);
        assertEquals(77, (int) ReflectionHelpers.getField(detail.findViewById(R.id.clock_view2), "completeDegree"));
        assertEquals(60, (int) ReflectionHelpers.getField(detail.findViewById(R.id.clock_view1), "completeDegree"));

        // Losing the link must finish the detail screen and leave the list on top.
        sensor.dropLink();
        host.idle(100);
        assertTrue(detail.isFinishing());
        assertTrue(host.current() instanceof TapingListAc);
    }

    @Test
    public void decordScanRecordSplitsUpToFiveStructuresAndStopsOnBadLengths() {
        // Each structure starts with its length byte. Length 2 gives {2,1,6}, then length 3 gives
        // {3,3,0x16,0x18}. Each following zero is a one-byte structure, so the list stops at five
        // entries even though two zeros remain.
        List<byte[]> s = TapingListAc.decordScanRecord(new byte[]{2, 1, 6, 3, 3, 0x16, 0x18, 0, 0, 0, 0, 0});
        assertEquals(5, s.size());   // zero padding counts as structures
        assertArrayEquals(new byte[]{2, 1, 6}, s.get(0));
        assertArrayEquals(new byte[]{3, 3, 0x16, 0x18}, s.get(1));
        assertArrayEquals(new byte[]{0}, s.get(4));
        // A length of 5 at index 3 needs bytes up to index 8, but only six bytes exist, so only
        // the first structure is kept.
        assertEquals(1, TapingListAc.decordScanRecord(new byte[]{2, 1, 6, 5, 3, 0x16}).size());   // runs past the end
        // 0x83 read as a signed byte is -125, a negative length that also ends decoding after one
        // structure.
        assertEquals(1, TapingListAc.decordScanRecord(new byte[]{2, 1, 6, (byte) 0x83, 3}).size());  // negative length
        // Empty input yields an empty list, not null.
        assertEquals(0, TapingListAc.decordScanRecord(new byte[0]).size());
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
