/*
 * Checks that the main screen keeps a saved cadence sensor linked and passes what it reads on to
 * the motor. It reads the cadence value from the motor's DA key and the sensor link state from its
 * DB key, as MotorStandIn records them. First the TapingService singleton is reset by reflection.
 * Then a saved motor and a saved sensor address are installed before launch. The tv_taping button
 * both shows the link state and toggles it.
 */
package lvbu.wang.francemobile.activity.ui;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.HawkUtil;
import standin.AndroidHost;
import standin.CadenceSensorStandIn;
import standin.MotorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCadenceTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void startReconnectsSavedSensorAndSendsRpmAndSensorStateToMotor() throws Exception {
        // the service is a process-wide singleton: forget the link and listeners of earlier tests
        TapingService service = TapingService.getInstance();
        // tapingBle, connLiss and tapingLiss are cleared because the singleton lives across tests
        // in the same process. A link or listener left over from an earlier test could otherwise
        // react to this sensor.
        ReflectionHelpers.setField(service, "tapingBle", null);
        ReflectionHelpers.<List<?>>getField(service, "connLiss").clear();
        ReflectionHelpers.<List<?>>getField(service, "tapingLiss").clear();
        // The default adapter is switched on before launch, so the reconnect at start-up finds an
        // enabled adapter.
        BluetoothAdapter.getDefaultAdapter().enable();
        MotorStandIn motor = MotorStandIn.install(AndroidHost.app());
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        App.getInstance().saveMotor(m);
        BaseActivity.setSelectBluetoothAddress(AndroidHost.app(), motor.getAddress());
        CadenceSensorStandIn sensor = CadenceSensorStandIn.install(AndroidHost.app());
        HawkUtil.put("taping_mac", sensor.getAddress());   // chosen on an earlier run
        sensor.setCadence(60);

        host.launch();
        // 3C is 60 in hex, the cadence set on the sensor above.
        waitFor(() -> "3C".equals(motor.get("DA")));     // reconnected on start; 60 rpm reaches the motor
        // host.reached holds every activity the host has seen, in order. The launched MainActivity
        // is picked out from among any earlier screens.
        MainActivity main = (MainActivity) host.reached.stream().filter(a -> a instanceof MainActivity).findFirst().get();
        TextView button = main.findViewById(R.id.tv_taping);
        assertEquals(main.getString(R.string.main_tapingOn), button.getText().toString());

        sensor.dropLink();
        waitFor(() -> "00".equals(motor.get("DA")));     // 0 rpm 3 s after the last revolution
        assertEquals(main.getString(R.string.main_tapingOff), button.getText().toString());
        button.performClick();                            // reconnects the saved sensor
        waitFor(() -> "01".equals(motor.get("DB")));
        assertTrue(sensor.isConnected());
        button.performClick();                            // disconnects it
        waitFor(() -> "00".equals(motor.get("DB")));
        assertEquals(main.getString(R.string.main_tapingOff), button.getText().toString());
    }

    /** Motor frames go out on the thread pool: idle the main looper until the motor holds the value. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs 100 ms of main-looper time and then sleeps 150 ms of real time. With at
        // most 100 rounds, a condition gets about 25 s before the check below.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.idle(100);
            Thread.sleep(150);
        }
        // Checked once more after the loop, so a timed-out wait fails here instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }
}
