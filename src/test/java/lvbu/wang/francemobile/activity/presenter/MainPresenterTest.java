package lvbu.wang.francemobile.activity.presenter;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.IMainView;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * MainPresenter's rules on the motor's answers, with the service connected to the motor stand-in and
 * a view that records what the presenter tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {

    /**
     * Filled from the service and main threads while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private AndroidHost host;
    private MotorStandIn motor;
    private MainPresenter presenter;

    @Before
    public void setUp() {
        Application app = AndroidHost.app();
        motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        m.setAssistantMode("01");
        m.setPowerLevel(3);
        App.getInstance().saveMotor(m);
        host = new AndroidHost();
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
        BluetoothLEService.connect();
        await(() -> BaseActivity.getMotorDefault_bluetooth_connect_state(app) == 2 && BluetoothLEService.getmBluetoothGatt() != null
                && BluetoothLEService.getmBluetoothGatt().getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) != null);
        IMainView view = (IMainView) Proxy.newProxyInstance(IMainView.class.getClassLoader(), new Class[]{IMainView.class},
                (p, method, args) -> {
                    // Arrays.toString gives the bracketed form, so a Double argument of -5.0 is
                    // recorded as "[-5.0]"; calls without arguments are recorded by name alone.
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // Every proxied method returns null, so the presenter gets nothing back from
                    // the view.
                    return null;
                });
        presenter = new MainPresenter(view, app);
        CustomProgress.dissMiss();                             // none left open by an earlier test
    }

    @After
    public void tearDown() {
        BluetoothLEService.disConnect();
    }

    /**
     * Polls with a 15-second real-time limit, idling the host 20 ms and sleeping 20 ms per round;
     * on failure the message lists every call the view got so far.
     */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; view got " + calls, System.currentTimeMillis() < end);
            host.idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void awaitCall(String call) {
        await(() -> calls.contains(call));
    }

    @Test
    public void queryAnswersReachTheViewParsed() {
        // 0x041A is 1050 tenths, that is 105.0, and a reading of 105.0 is shown as -5.0.
        motor.set("C1", "00041A");                             // 105.0: readings of 100 and more are below zero
        presenter.getInitData();
        awaitCall("refreshUI_currentTemperature[-5.0]");
        awaitCall("refreshUI_currentSpeed[15.5]");
        awaitCall("refreshUI_trip[12345, 2100, 2700]");       // B1 fields 1, 2, 3 (distance, uphill distance, time)
        // The low part 0x00FA is 250 tenths, 25.0, and the flag 01 turns it into -25.0.
        motor.set("C1", "0100FA");                             // sign flag 01
        presenter.getInitData();
        awaitCall("refreshUI_currentTemperature[-25.0]");
    }

    @Test
    public void batteryFractionFollowsTheVoltageTable() {
        // Each row holds the C0 answer in tenths of a volt and the expected fraction: 0x01A4 = 420
        // is 42.0 V, 0x0104 = 260 is 26.0 V, 0x0190 = 400 is 40.0 V and 0x00E6 = 230 is 23.0 V.
        String[][] cases = {
                {"01A4", "1.0"},      // 42.0 V: at or above 41.5 is full
                {"0104", "0.0369"},   // 26.0 V: a table voltage gives its own value
                {"0190", "0.95385"},  // 40.0 V: between 39.95 and 40.28, the mean of theirs
                {"00E6", "0.0"}};     // 23.0 V: at or below 24 is empty
        for (String[] c : cases) {
            // Cleared for each case so the first electric call found belongs to this case.
            calls.clear();
            motor.set("C0", c[0]);
            presenter.getInitData();
            await(() -> calls.stream().anyMatch(s -> s.startsWith("refreshUI_currentElectric")));
            String got = calls.stream().filter(s -> s.startsWith("refreshUI_currentElectric")).findFirst().get();
            // The number is cut out of the bracketed call string and compared within 1e-9; the
            // call string itself serves as the failure message.
            assertEquals(got, Double.parseDouble(c[1]), Double.parseDouble(got.replaceAll(".*\\[|\\]", "")), 1e-9);
        }
    }

    @Test
    public void refusedSetsChangeNothing() {
        motor.setRefuseSets(true);
        presenter.clickChangeAssistantMode("03");
        awaitCall("hideProcess");
        presenter.longClickClearMileage();
        awaitCall("showToast[" + AndroidHost.app().getString(R.string.record_clearRecordFail) + "]");
        assertEquals("01", App.getInstance().getMotorInfo().getAssistantMode());
        assertEquals("01", motor.get("C4"));
        assertFalse(calls.stream().anyMatch(s -> s.startsWith("refreshUI_assistantMode")));
        // 0x3039 is 12345, the distance still held in B1, so the refused clear left the trip as it
        // was.
        assertTrue(motor.get("B1").contains("3039"));
    }

    @Test
    public void aSecondChangeWhileOneRunsIsDroppedAndAnUnansweredOneRollsBack() {
        // MainActivity's static old values are set so the call list below does not depend on
        // earlier tests.
        MainActivity.mOldPowerLevel = 3;
        MainActivity.mOldGradient = 4;
        motor.setGone(true);                                   // takes the frame, never answers
        presenter.adjustPowerLevel("5");
        presenter.adjustPowerLevel("1");
        // The exact list shows that the second call, for "1", added no view calls while the first
        // one was still waiting.
        assertEquals(Arrays.asList("showProcess[1002]", "refreshUI_powerLevel[4]", "refreshUI_setPowerLevelStatus[false]"), calls);
        awaitCall("refreshUI_powerLevel[3]");                  // after the 2 s answer timeout
        awaitCall("showToast[" + AndroidHost.app().getString(R.string.comm_bleServer_bleNotAnswer) + "]");
        assertEquals(3, App.getInstance().getMotorInfo().getPowerLevel());
    }

    @Test
    public void uphillAngleIsSentInModeFiveRaisedToOneDegree() {
        App.getInstance().getMotorInfo().setAssistantMode("05");
        presenter.adjustUpHillGradient(5);
        // Input 5 is raised: the motor receives 0x0A, that is 10, and the stored angle becomes
        // 1.0.
        await(() -> "0A".equals(motor.get("D2")) && App.getInstance().getMotorInfo().getUpHillAngle() == 1.0f);
        presenter.adjustUpHillGradient(99);
        // 99 goes out unchanged as 0x63.
        await(() -> "63".equals(motor.get("D2")));
    }
}
