/*
 * Runs the main screen the way a user does, against MotorStandIn with its address saved as the
 * chosen motor. setUp saves the motor, marks the tips as seen and starts BluetoothLEService.
 * open() then starts MainActivity and waits until every polled value is shown. The tests read the
 * motor's keys (C4 mode, A5 power level, D2/D3 uphill, A0 lock, B1 trip) and compare them with the
 * views. await mixes real-time sleeps with looper idling, because the app's Bluetooth work runs on
 * its own threads and posts back to the main thread.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.BluetoothInfoBean;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.BusMang;
import standin.AndroidHost;
import standin.MotorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen run as a user runs it, with the motor stand-in chosen (as the device list saves it).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact frame the zero-start control sends. sent() counts its copies among the frames the
     * motor received, to measure the repeat rate while the control is held.
     */
    private static final String ZERO_START = "7E050BD801C01B";
    private Application app;
    private AndroidHost host;
    private MotorStandIn motor;
    private MainActivity main;

    @Before
    public void setUp() {
        app = AndroidHost.app();
        motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        App.getInstance().saveMotor(m);
        BaseActivity.setSelectBluetoothAddress(app, motor.getAddress());
        BaseActivity.setFlagShowTips(app, "YES");   // guide and use-explain pages seen (other parts)
        Quick.openApp(app);
        host = new AndroidHost();
        // The service is started before any screen, so the main screen can connect by itself on
        // open.
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
    }

    @After
    public void tearDown() {
        // Every activity the host reached is finished, and the link and progress dialog are
        // closed. This way the next test starts with no screen, connection or progress dialog left
        // over.
        for (Activity a : host.reached) {
            if (!a.isDestroyed()) a.finish();
        }
        host.follow();
        BluetoothLEService.disConnect();
        CustomProgress.dissMiss();
    }

    /** Opens the main screen and waits until the motor's values are shown (the polls have started). */
    private void open() {
        main = (MainActivity) host.start(new Intent(app, MainActivity.class));
        // Power and level come first, because the polls deliver them. The values below come from
        // separate first reads.
        await(() -> "200 W".equals(text(R.id.tv_power)) && "3".equals(text(R.id.tv_powerLevel)));
        // the first reads run on pool threads of their own, in no fixed order with the polls
        await(() -> "15.5".equals(text(R.id.tv_speed)));
        await(() -> "83%".equals(text(R.id.tv_electric)));          // 39.0 V between 38.98 and 39.21 in the table
        await(() -> "25.0°C".equals(text(R.id.tv_temperature)));
        await(() -> "12.35 km".equals(text(R.id.tv_tripDist)));     // B1 field 1, metres
        await(() -> "0:45:00".equals(text(R.id.tv_tripTime)));      // B1 field 3, seconds
        await(() -> modeSelected("01"));
    }

    /** Waits (real time: the app's work runs on its own threads), then runs what they posted meanwhile. */
    private void await(BooleanSupplier done) {
        // The deadline is 15 s of wall time. Each round lets the main looper run 25 ms and then
        // sleeps 25 ms, so pool threads can make progress between rounds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle(25);
            sleep(25);
        }
        // A final idle runs whatever was posted after the condition turned true, so the caller
        // sees a settled screen.
        host.idle(0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, so lambdas and helpers that call sleep need not
            // declare it.
            throw new RuntimeException(e);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(R.id.tv_toolbarCenter);
    }

    /**
     * The listener's start and stop callbacks are called around setProgress, matching the order of
     * a finger drag. A handler attached to any of the three callbacks therefore fires as it would
     * on a device.
     */
    private void drag(int id, int to) {
        SeekBar bar = main.findViewById(id);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }

    private boolean modeSelected(String tag) {
        // Mode buttons inside ll_mode are found by their tag. The selected state marks the mode
        // the screen believes is active.
        return main.findViewById(R.id.ll_mode).findViewWithTag(tag).isSelected();
    }

    private long sent(String frame) {
        // Counts exact matches over every frame the motor has received since install.
        return motor.received().stream().filter(frame::equals).count();
    }

    @Test
    public void connectsByItselfShowsLiveValuesAndTheConnectControlToggles() {
        open();                                                // speed, battery, temperature, trip and mode shown
        assertEquals(main.getString(R.string.main_connected), text(R.id.tv_conn_state));
        // 00FA is 250 in hex and is shown as 25.0, so the BF speed is held in tenths of km/h.
        motor.set("BF", "00FA");
        await(() -> "25.0".equals(text(R.id.tv_speed)));

        main.findViewById(R.id.ll_conn).performClick();
        await(() -> main.getString(R.string.main_unConnected).equals(text(R.id.tv_conn_state)));
        assertFalse(motor.isConnected());
        // After the disconnect, the battery shows "--" and the speed resets to "0" rather than
        // keeping the last values.
        assertEquals("--", text(R.id.tv_electric));
        assertEquals("0", text(R.id.tv_speed));
        sleep(650);                                            // past the double-click guard
        main.findViewById(R.id.ll_conn).performClick();
        await(() -> motor.isConnected() && "200 W".equals(text(R.id.tv_power)));
    }

    @Test
    public void aMotorPickedInTheDeviceListGetsTitleAndNameDialog() {
        // Location permissions are granted, so the device list screen's permission checks let it
        // list devices.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A second motor with its own address and Quick.bikeName() as its name. The test expects
        // its name "Wheel" in the title and the name dialog.
        MotorStandIn wheel = MotorStandIn.install(app, "F0:DE:40:00:00:07", Quick.bikeName());
        open();
        main.findViewById(R.id.ll_toolbarLeft).performClick();
        host.follow();
        ListView list = host.current().findViewById(R.id.lst_bluetooth);
        // A one-element array, so the lambda inside await can record the index where the wheel's
        // address appears.
        int[] at = {-1};
        await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (wheel.getAddress().equals(((BluetoothInfoBean) list.getAdapter().getItem(i)).getAddress())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The click goes through the adapter's own view, as a user tap on that row would.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        // Picking a motor should return to the main screen, connect to the picked motor and open
        // the naming dialog, all three before the wait ends.
        await(() -> host.current() == main && wheel.isConnected() && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Wheel", title());
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.et_bikeName);
        assertEquals("Wheel", name.getText().toString());
        await(() -> wheel.received().contains("7E040CD8D3D8"));   // its polls run (stopped with the screen)
    }

    @Test
    public void dashboardSwitchesToMilesAndFahrenheit() {
        open();
        Quick.putUnit(false);                                  // as the settings' unit switch does
        BusMang.unitPost(false);
        host.idle(0);
        assertEquals("10", text(R.id.tv_speed));               // 15.5 km/h, 9.6 mph
        assertEquals("mph", text(R.id.tv_speedUnit));
        // 25.0 °C × 9/5 + 32 = 77 °F.
        assertEquals("77°F", text(R.id.tv_temperature));
        // 12.35 km ÷ 1.609 ≈ 7.67 mi.
        assertEquals("7.67 mi", text(R.id.tv_tripDist));
        assertEquals("0:45:00", text(R.id.tv_tripTime));
    }

    @Test
    public void modeButtonsPowerLevelAndUphillChangeTheMotor() {
        open();
        // uphill values are not taken outside mode 05: the dragged bar goes back, the other stays, nothing is sent
        drag(R.id.seekBar_gradient, 80);
        drag(R.id.seekBar_upHillPowerLevel, 5);
        // The gradient bar snaps back to its start value, 50 (5.0°). The level bar keeps 3, as
        // read from the motor.
        assertEquals(50, ((SeekBar) main.findViewById(R.id.seekBar_gradient)).getProgress());
        assertEquals(3, ((SeekBar) main.findViewById(R.id.seekBar_upHillPowerLevel)).getProgress());
        // The pattern matches any frame that begins 7E050B and then D2 or D3, the keys that later
        // hold the uphill angle and uphill level.
        assertEquals(0, motor.received().stream().filter(f -> f.matches("7E050B(D2|D3).*")).count());

        main.findViewById(R.id.ll_mode).findViewWithTag("05").performClick();
        // C4 holds the mode on the motor. The wait also requires the selection to move from the 01
        // button to the 05 button.
        await(() -> "05".equals(motor.get("C4")) && modeSelected("05") && !modeSelected("01"));
        drag(R.id.seekBar_powerLevel, 5);
        // A5 holds the power level. The saved MotorInfo must follow, so other screens see the same
        // level.
        await(() -> "05".equals(motor.get("A5")) && App.getInstance().getMotorInfo().getPowerLevel() == 5);
        assertEquals("5", text(R.id.tv_powerLevel));
        drag(R.id.seekBar_gradient, 80);                       // 8.0°
        // Progress 80 is 8.0°, sent as hex 50 (that is, 80) in D2.
        await(() -> "50".equals(motor.get("D2")) && App.getInstance().getMotorInfo().getUpHillAngle() == 8.0f);
        assertEquals("8.0°", text(R.id.tv_gradient));
        drag(R.id.seekBar_upHillPowerLevel, 2);
        await(() -> "02".equals(motor.get("D3")) && App.getInstance().getMotorInfo().getUpHillPowerLevel() == 2);

        // a set the motor refuses puts the bar back to the level it holds
        motor.setRefuseSets(true);
        drag(R.id.seekBar_powerLevel, 1);
        // When the set is refused, the bar goes back to 5, the level the motor still holds under
        // A5.
        await(() -> ((SeekBar) main.findViewById(R.id.seekBar_powerLevel)).getProgress() == 5);
        assertEquals("05", motor.get("A5"));
    }

    @Test
    public void zeroStartWhileHeldClearTripRenameAndScreenKeptOn() {
        open();
        // The wake lock is held while the main screen is in front. It is checked again after pause
        // and resume below.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        View zero = main.findViewById(R.id.ll_zeroStart);
        // The arguments are downTime, eventTime, action, x, y and metaState. Touch is sent as raw
        // events because the frame repeats only while the view is pressed.
        zero.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        sleep(500);                                            // the frame goes out every 100 ms while held
        zero.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 0, 0, 0));
        sleep(300);
        long held = sent(ZERO_START);
        // About 500 ms held at one frame per 100 ms should give several frames. At least 3 allows
        // for thread timing.
        assertTrue("sent " + held, held >= 3);
        sleep(300);
        // After release the count must stay fixed, which shows the repeat stopped on ACTION_UP.
        assertEquals(held, sent(ZERO_START));

        // A long press on the trip area clears it. Both trip views show zero, and B1 ends in
        // twelve zero digits.
        main.findViewById(R.id.ll_trip).performLongClick();
        await(() -> "0.00 km".equals(text(R.id.tv_tripDist)) && "0:00:00".equals(text(R.id.tv_tripTime)));
        assertTrue(motor.get("B1").endsWith("000000000000"));

        main.findViewById(R.id.tv_toolbarCenter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_bikeName)).setText("Cruiser");
        dialog.findViewById(R.id.btn_ok).performClick();       // waits for the motor's SUCCESS on 2abe
        host.idle(0);
        assertEquals("Cruiser", motor.getDeviceName());
        assertEquals("Cruiser", title());
        assertEquals("Cruiser", App.getInstance().getMotorInfo().getMotorName());

        host.top().pause();
        // Pausing releases the lock. On resume, the latest wake lock is checked, because the
        // screen may take a new one rather than reacquire the old one.
        assertFalse(lock.isHeld());
        host.top().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void lockIconShowsTheMotorsLockAndTogglesIt() {
        // The lock is set on the motor before open, so the icon is selected from the first read.
        motor.set("A0", "01");
        open();
        View state = main.findViewById(R.id.conn_state_iv);
        await(state::isSelected);
        main.findViewById(R.id.lock_icon).performClick();
        await(() -> "00".equals(motor.get("A0")) && !state.isSelected());
        main.findViewById(R.id.lock_icon).performClick();
        await(() -> "01".equals(motor.get("A0")) && state.isSelected());
    }

    @Test
    public void aFaultReportShowsInTheTitle() {
        open();
        // A non-zero fault code puts the main_fault text with that code in the title and shows
        // img_default. Code 00 restores the app name.
        motor.reportFault("05");
        host.idle(0);
        assertEquals(main.getString(R.string.main_fault, "05"), title());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_default).getVisibility());
        motor.reportFault("00");
        host.idle(0);
        assertEquals(main.getString(R.string.app_name), title());
    }
}
