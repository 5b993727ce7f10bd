package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** RecordActivity and GyroCorrectActivity, opened from the settings rows with the motor connected. */
@RunWith(RobolectricTestRunner.class)
public class RecordAndGyroTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = AndroidHost.app();
    private MotorStandIn motor;
    private SettingActivity settings;

    @Before
    public void connectedMotorAndSettings() {
        // settings ask for storage through AndPermission, whose one request thread waits for an answer
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        App.getInstance().saveMotor(m);
        // Drops any link left in the service's static state before starting the service again.
        BluetoothLEService.close();
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
        // Connects to the saved motor's address and allows 600 ms for the link to come up.
        BluetoothLEService.connect();
        host.idle(600);
        assertTrue(motor.isConnected());
        settings = (SettingActivity) host.start(new Intent(app, SettingActivity.class));
        host.idle(400);
    }

    @After
    public void closeLink() {
        BluetoothLEService.close();
    }

    private void until(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 300 rounds, each a 20 ms real sleep followed by 10 ms of looper time.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.idle(10);
        }
        assertTrue(ok.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private String cell(int i, int id) {
        GridView grid = host.current().findViewById(R.id.gvRecord);
        // Builds a fresh cell view from the grid's adapter, so the text reflects the current data.
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(id)).getText().toString();
    }

    private List<String> cells(int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            out.add(cell(i, id));
        }
        return out;
    }

    private void records(int row, String... expected) throws InterruptedException {
        // Closes an open record screen so that the next row click starts a fresh one.
        if (host.current() instanceof RecordActivity) {
            host.current().finish();
        }
        settings.findViewById(row).performClick();
        host.follow();
        until(() -> expected[7].equals(cell(7, R.id.tv_value)));     // the eight are set together
        assertEquals(List.of(expected), cells(R.id.tv_value));
    }

    @Test
    public void recordsShowTotalsAndTheCurrentRideAndClearingAsksFirstThenReloads() throws Exception {
        // In the totals, 1234.57 km over 30:00:00 gives the 41.2 average.
        records(R.id.rl_totalMileage, "41.2", "32.0", "1234.57", "172.53", "30:00:00", "4:00:00", "11950.3", "1195.0");
        assertEquals("Mileage (km)", cell(2, R.id.tv_explain));
        // In the current ride, 12.35 km over 0:45:00, which is 0.75 h, gives 16.5.
        records(R.id.rl_currentRecord, "16.5", "25.3", "12.35", "2.10", "0:45:00", "0:07:00", "43.0", "9.6");
        host.current().findViewById(R.id.ll_toolbarRight).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // No frame with this prefix reaches the motor before the positive button is pressed.
        assertFalse(motor.received().stream().anyMatch(f -> f.startsWith("7E040BA8")));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the record reloads and every cell shows zero in its own format.
        until(() -> "0.0".equals(cell(7, R.id.tv_value)));
        assertEquals(List.of("0.0", "0.0", "0.00", "0.00", "0:00:00", "0:00:00", "0.0", "0.0"), cells(R.id.tv_value));
        assertTrue(motor.received().stream().anyMatch(f -> f.startsWith("7E040BA8")));
    }

    @Test
    public void recordFieldLengthsComeFromTheRecordAndMilesConvertDistanceAndSpeed() throws Exception {
        // top 10.0 km/h; field lengths 3,2,4,1,2,3 bytes: 10000 m, 2000 m, 3600 s, 60 s, 4200 J, 2097 J
        motor.set("C8", "0064" + "030204010203" + "002710" + "07D0" + "00000E10" + "3C" + "1068" + "000831");
        // In metric, 10000 m over 3600 s gives a 10.0 average and 2000 m prints as 2.00. At 4184 J
        // per kcal, 4200 J and 2097 J give 1.0 and 0.5.
        records(R.id.rl_totalMileage, "10.0", "10.0", "10.00", "2.00", "1:00:00", "0:01:00", "1.0", "0.5");
        Quick.putUnit(false);
        // In miles, 10000 m is about 6213 thousandths of a mile, printed as 6.21, and 2000 m gives
        // 1.24. Times and energy are unchanged.
        records(R.id.rl_totalMileage, "6.0", "6.0", "6.21", "1.24", "1:00:00", "0:01:00", "1.0", "0.5");
        assertEquals(List.of("Average speed (mph)", "Top speed (mph)", "Mileage (mi)", "Uphill mileage (mi)"),
                cells(R.id.tv_explain).subList(0, 4));
    }

    private AlertDialog dialogSaying(String message) throws InterruptedException {
        // Waits until the newest dialog is a showing AlertDialog, then requires its message to
        // contain the given text.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(message));
        return d;
    }

    @Test
    public void gyroScreenReadsTheAngleAndTheCorrectionButtonZeroesIt() throws Exception {
        settings.findViewById(R.id.rl_gyroAngle).performClick();
        host.follow();
        until(() -> "1.25°".equals(text(R.id.tv_gyroAngle)));
        dialogSaying("1.25°" + app.getString(R.string.setting_dialogAngleOffsetMsg3))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the angle reads back as 0.000, with three decimals.
        until(() -> "0.000".equals(text(R.id.tv_gyroAngle)));
        assertEquals("000000", motor.get("BD"));
    }

    @Test
    public void gyroOver90ShowsTheOffsetDialogUpTo05NoneAndAFailedReadShowsNoAngle() throws Exception {
        motor.set("BD", "012710");                       // -100.00°
        settings.findViewById(R.id.rl_gyroAngle).performClick();
        host.follow();
        AlertDialog offset = dialogSaying("-100.00°" + app.getString(R.string.setting_dialogAngleOffsetMsg2));
        // Beyond 90° the dialog offers no negative button.
        assertEquals(View.GONE, offset.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        offset.dismiss();
        motor.set("BD", "000032");                       // 0.50°: no correction
        // Re-reads the angle through the adjust button; at 0.50° no dialog may be showing.
        host.current().findViewById(R.id.ll_adjustGyro).performClick();
        until(() -> "0.50°".equals(text(R.id.tv_gyroAngle)));
        // Gives a possible dialog 100 ms to appear before checking that none did.
        host.idle(100);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && d.isShowing()));
        // With the link down the read fails, and the angle shows -.-.
        BluetoothLEService.disConnect();
        host.current().findViewById(R.id.ll_adjustGyro).performClick();
        until(() -> "-.-".equals(text(R.id.tv_gyroAngle)));
    }
}
