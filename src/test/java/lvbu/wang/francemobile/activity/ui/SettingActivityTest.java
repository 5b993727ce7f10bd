/*
 * Tests the settings screen, reached through the main screen's toolbar after the main screen has
 * connected MotorStandIn and read its values. Most tests use set(), which taps a row, picks a
 * label in the wheel dialog and confirms. They then compare the motor's key (A6 alarm, A1 limit,
 * AE/AF weights, AB tyre) with the row text. After the motor refuses a set or stops answering,
 * each row must keep its old text and a failure toast must appear. tearDown resets the language
 * and disconnects, so tests stay independent of one another.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.GyroCorrectActivity;
import lvbu.wang.francemobile.activity.RecordActivity;
import lvbu.wang.francemobile.activity.WebViewAc;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.utils.FileUtils;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen opened from the main screen, with the motor stand-in connected and read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application app;
    private final AndroidHost host = new AndroidHost();
    private MotorStandIn motor;
    private SettingActivity screen;

    @Before
    public void setUp() {
        app = AndroidHost.app();
        WebServiceStandIn.start();                       // the app's server is there: no network-error toasts
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        m.setSpeedLimit(0);                              // 0 until the main screen has read the motor
        App.getInstance().saveMotor(m);
        BaseActivity.setSelectBluetoothAddress(app, motor.getAddress());
        BaseActivity.setFlagShowTips(app, "YES");
        Quick.openApp(app);
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
    }

    @After
    public void tearDown() {
        // The language test stores French, and other tests compare English labels. The stored
        // choice and the app language are therefore put back after every test.
        SharedPreferenceUtil.put(app, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, "English");
        App.getInstance().initLanguage();
        for (Activity a : host.reached) {
            if (!a.isDestroyed()) a.finish();
        }
        host.follow();
        BluetoothLEService.disConnect();
    }

    /** Main screen connects and reads the motor; its settings button opens this screen. */
    private void open() {
        Activity main = host.start(new Intent(app, MainActivity.class));
        // The saved speed limit was set to 0 in setUp, so a non-zero value shows the main screen
        // has read the motor.
        await(() -> App.getInstance().getMotorInfo().getSpeedLimit() != 0);
        main.findViewById(R.id.ll_toolbarRight).performClick();
        host.follow();
        screen = host.current();
        host.idle(300);                                  // delayedInit: row listeners and presenter
    }

    private void await(BooleanSupplier done) {
        // The deadline is 15 s by nanoTime. Each round runs the looper 10 ms and sleeps 10 ms, so
        // the app's threads can answer.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            host.idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.idle(0);
    }

    /** Taps the row, picks the item in the wheel dialog, confirms, and waits until the row is shown again. */
    private void set(int row, int rowText, String item) {
        tap(row);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = d.getListView().getAdapter();
        int pos = 0;
        while (!items.getItem(pos).toString().equals(item)) pos++;
        d.getListView().performItemClick(null, pos, pos);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click reaches the screen only once the main looper runs, hence the
        // idle before waiting on the row.
        host.idle(0);                                    // the dialog hands the click on through its handler
        await(() -> !text(rowText).isEmpty());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the latest dialog is showing and holds the text s. */
    private static boolean shows(String s) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The whole window, from the decor view down, is searched, so the text can sit in any
        // nested view of the dialog.
        return d != null && d.isShowing() && has(d.getWindow().getDecorView(), s);
    }

    private static boolean has(View v, String s) {
        // The search is depth first. It matches only a TextView whose full text equals s, and it
        // descends into every ViewGroup child.
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }

    @Test
    public void overSpeedAlarmIsSetOnTheMotorAndShownOrRefused() {
        open();
        assertEquals("No alarm", text(R.id.tv_speedAlarm));
        set(R.id.rl_speedAlarm, R.id.tv_speedAlarm, "25km/h");
        // 25 km/h is sent as hex 19.
        assertEquals("19", motor.get("A6"));
        assertEquals("25km/h", text(R.id.tv_speedAlarm));
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(42, items.getCount());              // "No alarm", then 10..50 km/h
        assertEquals("50km/h", items.getItem(41));
        set(R.id.rl_speedAlarm, R.id.tv_speedAlarm, "No alarm");
        assertEquals("00", motor.get("A6"));
        assertEquals("No alarm", text(R.id.tv_speedAlarm));

        motor.setRefuseSets(true);
        set(R.id.rl_speedAlarm, R.id.tv_speedAlarm, "30km/h");
        // The refused set leaves A6 at 00, and the row keeps "No alarm".
        assertEquals("00", motor.get("A6"));
        assertEquals("No alarm", text(R.id.tv_speedAlarm));
        await(() -> screen.getString(R.string.setting_setOverSpeedFail).equals(toast()));   // posted after the row
    }

    @Test
    public void speedLimitInMilesShowsTwentyKmhAsTwelveMphAndSetsItOrFailsWhenTheMotorIsGone() {
        motor.set("A1", "14");                           // 20 km/h
        Quick.putUnit(false);
        open();
        // 20 km/h ÷ 1.609 ≈ 12.4, shown as 12mph.
        assertEquals("12mph", text(R.id.speed_limit_tv));
        assertEquals("176lb", text(R.id.tv_loadWeight)); // 80 kg, not overwritten in kg
        set(R.id.speed_limit_rl, R.id.speed_limit_tv, "10mph");
        // The new limit of 10 mph is sent in kilometres per hour: 16, which is hex 10.
        assertEquals("10", motor.get("A1"));             // 16 km/h
        assertEquals("10mph", text(R.id.speed_limit_tv));

        motor.setGone(true);
        set(R.id.speed_limit_rl, R.id.speed_limit_tv, "15mph");
        // When the motor does not answer, the row keeps the last value it accepted.
        assertEquals("10mph", text(R.id.speed_limit_tv));
        await(() -> screen.getString(R.string.setting_setOverSpeedFail).equals(toast()));
    }

    @Test
    public void sevenTapsOnTheLogoShowTheWeightRowsWhichSetBikeAndLoadWeight() throws InterruptedException {
        open();
        View bike = screen.findViewById(R.id.rl_bikeWeight);
        assertEquals(View.GONE, bike.getVisibility());
        // Seven quick taps on the logo open the hidden rows. Quick.isOpen records that they are
        // open.
        for (int i = 0; i < 7; i++) tap(R.id.logo_iv);
        assertTrue(Quick.isOpen(app));
        assertEquals(View.VISIBLE, bike.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_loadWeight).getVisibility());
        set(R.id.speed_limit_rl, R.id.speed_limit_tv, "No limit");   // offered once open: 60 km/h
        // 60 km/h is hex 3C.
        assertEquals("3C", motor.get("A1"));
        assertEquals("No limit", text(R.id.speed_limit_tv));

        set(R.id.rl_bikeWeight, R.id.tv_bikeWeight, "25kg");
        // 25 kg is hex 19.
        assertEquals("19", motor.get("AE"));
        assertEquals("25kg", text(R.id.tv_bikeWeight));
        set(R.id.rl_loadWeight, R.id.tv_loadWeight, "100kg");
        // 100 kg is hex 64.
        assertEquals("64", motor.get("AF"));
        assertEquals("100kg", text(R.id.tv_loadWeight));
        motor.setRefuseSets(true);
        set(R.id.rl_loadWeight, R.id.tv_loadWeight, "120kg");
        // The refused 120 kg leaves the row at the last accepted 100 kg.
        assertEquals("100kg", text(R.id.tv_loadWeight));
        await(() -> screen.getString(R.string.setting_setLoadWeightFail).equals(toast()));

        Thread.sleep(600);                               // a slow tap starts the count again (the screen times taps by the wall clock)
        for (int i = 0; i < 7; i++) tap(R.id.logo_iv);
        // The second run of seven taps closes the rows again, which also resets what Quick.isOpen
        // reports.
        assertFalse(Quick.isOpen(app));
        assertEquals(View.GONE, bike.getVisibility());
    }

    @Test
    public void tyreSizeIsSetAsCircumferenceOrRefused() {
        open();
        assertEquals("26 inch", text(R.id.tv_tiresize));
        set(R.id.rl_tiresize, R.id.tv_tiresize, "28 inch");
        assertEquals("08B0", motor.get("AB"));           // 2.224 m
        assertEquals("28 inch", text(R.id.tv_tiresize));
        set(R.id.rl_tiresize, R.id.tv_tiresize, "700C");
        // 0898 is 2200 in hex, which is 2.200 m in the same millimetre units as the 08B0 above.
        assertEquals("0898", motor.get("AB"));
        assertEquals("700C", text(R.id.tv_tiresize));
        motor.setRefuseSets(true);
        set(R.id.rl_tiresize, R.id.tv_tiresize, "20 inch");
        assertEquals("700C", text(R.id.tv_tiresize));
        await(() -> screen.getString(R.string.setting_setTireSizeFail).equals(toast()));
    }

    @Test
    public void unitRowSwitchesTheRowsBetweenKilometresAndMiles() {
        open();
        set(R.id.rl_c2f, R.id.tv_c2f, screen.getString(R.string.unit2));
        host.idle(0);
        assertFalse(Quick.getUnit());
        assertEquals(screen.getString(R.string.unit2), text(R.id.tv_c2f));
        assertEquals("15mph", text(R.id.speed_limit_tv));   // 25 km/h is 16 mph, above the 15 mph cap
        assertEquals("44lb", text(R.id.tv_bikeWeight));
        // 80 kg × 2.2046 ≈ 176 lb.
        assertEquals("176lb", text(R.id.tv_loadWeight));
        set(R.id.rl_c2f, R.id.tv_c2f, screen.getString(R.string.unit1));
        host.idle(0);
        assertTrue(Quick.getUnit());
        // Switching back to km shows the speed limit at 25 km/h again, not a value rounded through
        // miles.
        assertEquals("25km/h", text(R.id.speed_limit_tv));
        assertEquals("80kg", text(R.id.tv_loadWeight));
    }

    @Test
    public void signalStrengthAndFaultDetectionAskTheMotor() {
        open();
        motor.setRssi(-71);
        tap(R.id.rl_bluetoothSignalStrength);
        await(() -> !text(R.id.tv_bluetoothSignalStrength).isEmpty());
        // The motor's RSSI is shown as received, with no unit.
        assertEquals("-71", text(R.id.tv_bluetoothSignalStrength));

        tap(R.id.rl_faultDetection);
        await(() -> !text(R.id.tv_faultDetection).isEmpty());
        assertEquals("No fault", text(R.id.tv_faultDetection));
        // C9 holds the fault code. A non-zero code is shown in a dialog instead of in the row.
        motor.set("C9", "07");
        tap(R.id.rl_faultDetection);
        await(() -> shows("Fault code: 07"));
    }

    @Test
    public void languageChoiceIsStoredAndTheScreensReopenInIt() {
        open();
        assertEquals("English", text(R.id.tv_language));
        set(R.id.rl_language, R.id.tv_language, "Fran\u00e7ais");
        host.idle(300);
        assertEquals("French", SharedPreferenceUtil.get(app, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, ""));
        // Choosing a language recreates the settings screen. The old instance is destroyed, and
        // the new one becomes current.
        assertTrue(screen.isDestroyed());
        screen = host.current();
        // The entry just before the new settings screen is a MainActivity, so the main screen is
        // reopened in French as well.
        assertTrue(host.reached.get(host.reached.size() - 2) instanceof MainActivity);
        assertEquals("Fran\u00e7ais", text(R.id.tv_language));
        assertEquals("R\u00e9glages", text(R.id.tv_toolbarCenter));
        Activity main = host.reached.get(host.reached.size() - 2);
        assertEquals("Connect\u00e9, touchez pour d\u00e9connecter", ((TextView) main.findViewById(R.id.tv_conn_state)).getText().toString());
    }

    @Test
    public void restartSucceedsAndReturnsToMainWhenTheMotorIsBackOrFails() {
        open();
        // With sets refused, the restart ends in the failure dialog. The later tap with sets
        // allowed must then succeed.
        motor.setRefuseSets(true);
        tap(R.id.rl_restart);
        await(() -> shows(screen.getString(R.string.setting_firmwareRepairFailDlgMsg)));
        ShadowDialog.getLatestDialog().dismiss();

        motor.setRefuseSets(false);
        tap(R.id.rl_restart);
        await(() -> shows(screen.getString(R.string.setting_firmwareRepairSuccessDlgMsg)));
        host.idle(1600);                                  // the motor announces itself: 0B0133
        assertTrue(screen.isDestroyed());
        // After the success dialog and the motor's return, the settings screen closes and the main
        // screen is on top.
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void renameSendsTheNameAndShowsIt() {
        open();
        tap(R.id.name_ly);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_bikeName)).setText("Racer7");
        d.findViewById(R.id.btn_ok).performClick();
        host.idle(0);
        assertEquals("Racer7", motor.getDeviceName());
        assertEquals("Racer7", text(R.id.tv_name));
        assertEquals("Racer7", App.getInstance().getMotorInfo().getMotorName());
    }

    @Test
    public void rowsOpenTheirScreens() {
        open();
        // Each entry pairs a row id with the activity class it should open. After the check, that
        // activity is finished, and the settings screen must be back on top before the next row.
        Object[][] rows = {{R.id.rl_totalMileage, RecordActivity.class}, {R.id.rl_currentRecord, RecordActivity.class},
                {R.id.rl_gyroAngle, GyroCorrectActivity.class}, {R.id.rl_taping, TapingListAc.class},
                {R.id.rl_pri, WebViewAc.class}, {R.id.lost_register_rl, WebViewAc.class}, {R.id.rl_use_explain, WebViewAc.class}};
        for (Object[] row : rows) {
            tap((Integer) row[0]);
            Activity opened = host.current();
            assertEquals(row[1], opened.getClass());
            opened.finish();
            host.follow();
            assertEquals(screen, host.current());
        }
    }

    @Test
    public void watchdogReportsTheTransferFailedWhenItStopsMoving() throws Exception {
        open();
        // A 3000-byte image of zeros is written to the SD cache directory under the file name that
        // SettingActivity.fileName is then set to.
        byte[] image = new byte[3000];
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getSDCacheDir(app), "firmwareVersion=0B01000006.bin"))) {
            out.write(image);
        }
        SettingActivity.fileName = "firmwareVersion=0B01000006.bin";
        // The static upgrade state is set directly, so the transfer can start without going
        // through the screen's own upgrade flow.
        SettingActivity.isUpgradeEnd = false;
        BluetoothLEService.sendData_bluetooth(new byte[]{0x73});   // the motor answers 73, then 43: the transfer starts
        motor.setGone(true);                                        // and then stops answering
        host.idle(0);
        Thread.sleep(1500);                                         // the watchdog looks once a second
        host.idle(0);
        // One watchdog pass has run while time is still recent, so the transfer is not yet
        // reported as failed.
        assertFalse(SettingActivity.isUpgradeEnd);
        SettingActivity.time -= 13000;                              // as if nothing had moved for 13 s
        // The watchdog now sees 13 s without progress, sets isUpgradeEnd and posts the failure
        // toast.
        await(() -> SettingActivity.isUpgradeEnd);
        await(() -> screen.getString(R.string.toast_setting_upgradeAnswerFail).equals(toast()));   // posted after the flag
    }
}
