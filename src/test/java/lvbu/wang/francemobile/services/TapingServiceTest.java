package lvbu.wang.francemobile.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.AndroidHost;
import standin.CadenceSensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapingServiceTest {

    private final TapingService service = TapingService.getInstance();
    private final List<Integer> rpm = new ArrayList<>();
    private final List<Integer> battery = new ArrayList<>();
    private CadenceSensorStandIn sensor;

    @Before
    public void setUp() {
        // the service is a process-wide singleton: forget the link and listeners of earlier tests
        ReflectionHelpers.setField(service, "tapingBle", null);
        ReflectionHelpers.<List<?>>getField(service, "connLiss").clear();
        ReflectionHelpers.<List<?>>getField(service, "tapingLiss").clear();
        BluetoothAdapter.getDefaultAdapter().enable();
        sensor = CadenceSensorStandIn.install(AndroidHost.app());
        service.setTapingListener(rpm::add);
    }

    /** Connects the sensor; from then on the test sends the crank data itself. */
    private void connect() {
        service.connTaping(sensor.getAddress(), battery::add);
        idle(100);
        sensor.setGone(true);
        assertEquals(Arrays.asList(0), rpm);   // notifications on: 0 rpm first
        rpm.clear();
    }

    /** A CSC measurement with crank data, as the sensor notifies it (u16 values, low byte first). */
    private void crank(int revolutions, int eventTime) {
        BluetoothGatt gatt = shadowOf(sensor.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString("00001816-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb"));
        byte[] data = {2, (byte) revolutions, (byte) (revolutions >> 8), (byte) eventTime, (byte) (eventTime >> 8)};
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void revolutionsAndEventTimeWrapAt65536() {
        connect();
        crank(10, 0xF800);        // counted before the link: only the baseline, nothing sent
        assertEquals(0, rpm.size());
        crank(11, 0xFC00);        // 1 revolution in 1024/1024 s
        crank(12, 0x0000);        // the event time wraps
        crank(0xFFFF, 0x0400);    // a jump: dropped, but the new baseline
        crank(0x0000, 0x0800);    // the revolution count wraps
        crank(1, 0xFC00);         // below 1 rpm: dropped, but the new baseline
        crank(3, 0x0400);         // 2 revolutions in 2048/1024 s across a time wrap
        assertEquals(Arrays.asList(60, 60, 60, 60), rpm);
    }

    @Test
    public void onlyOneTo119RpmPassOnAndZeroFollowsThreeSecondsWithoutRevolution() {
        connect();
        crank(1, 0x0400);                 // the first packet: only the baseline
        crank(1, 0x0800);                 // same count: skipped, the old time stays the baseline
        crank(2, 0x0800);                 // 60
        crank(3, 0x0A00);                 // 120: dropped
        crank(4, 0x0A00 + 516);           // 119
        crank(5, 0x0C04 + 60 * 1024);     // 1
        crank(6, 0x0C04 + 60 * 1024 - 1); // below 1: dropped
        assertEquals(Arrays.asList(60, 119, 1), rpm);
        idle(2900);
        assertEquals(3, rpm.size());
        idle(100);
        assertEquals(Arrays.asList(60, 119, 1, 0), rpm);
    }

    @Test
    public void batteryIsReadUpToFourTimes() {
        service.connTaping(sensor.getAddress(), battery::add);
        unreadableBattery();
        idle(14000);                      // three reads time out (5 s each)
        sensor.setBattery(70);
        idle(2000);
        assertEquals(Arrays.asList(70), battery);
        assertEquals(70, service.dianliang);

        service.disConnTaping();
        idle(100);
        battery.clear();
        rpm.clear();
        service.connTaping(sensor.getAddress(), battery::add);
        unreadableBattery();
        idle(21000);                      // four reads time out: -501, and no cadence is asked for
        assertEquals("-501", ShadowToast.getTextOfLatestToast());
        assertEquals(0, battery.size() + rpm.size());
    }

    /** The battery level of the sensor's new link has no value: a read gets no answer. */
    private void unreadableBattery() {
        for (BluetoothGattCharacteristic[] table : ReflectionHelpers.<Map<?, BluetoothGattCharacteristic[]>>getField(sensor, "tables").values()) {
            table[0].setValue((byte[]) null);
        }
    }
}
