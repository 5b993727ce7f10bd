package lvbu.wang.francemobile.activity.presenter;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware upgrade and factory restore from the settings screen: server and CDN (web-service stand-in),
 * XMODEM-1K transfer through SettingActivity's receiver to the motor stand-in, and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingPresenterFirmwareTest {

    private static final String OLD = "0B01000005";
    private static final String NEW = "0B01000006";
    private AndroidHost host;
    private MotorStandIn motor;
    private String hw;
    private SettingActivity screen;

    @Before
    public void setUp() {
        WebServiceStandIn.start();
        WebServiceStandIn.clear();
        Application app = AndroidHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        motor = MotorStandIn.install(app);
        // Every firmware entry put on the server below is keyed by this value.
        hw = motor.get("BA");
        MotorInfo m = new MotorInfo();   // as the main screen stores it after reading the motor
        m.setBluetoothAddress(motor.getAddress());
        m.setHardwareVersion(hw);
        m.setFirmwareVersion(motor.get("BB"));
        App.getInstance().saveMotor(m);
        host = new AndroidHost();
        // Clears a link an earlier test left in the service's static fields before a fresh service
        // starts.
        BluetoothLEService.close();
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
        BluetoothLEService.connect();   // scans, finds the motor advertising, connects
        host.idle(1000);
        assertTrue(motor.isConnected());
        screen = (SettingActivity) host.start(new Intent(app, SettingActivity.class));
        host.idle(400);
    }

    @After
    public void tearDown() {
        // The stall timeout is static, so it is reset after each test, including a test that fails
        // before resetting it itself.
        SettingPresenter.VALUE_UPGRADE_STALL_OVERTIME = 12 * 1000;
        WebServiceStandIn.start();
        BluetoothLEService.disConnect();
    }

    /** 1500 bytes (two packets) holding the version text the motor takes from the image. */
    private static byte[] image(String version) {
        // Bytes follow i*7 cut to a byte, so a misplaced byte shows in the array compare; the
        // version text is written from offset 100.
        byte[] b = new byte[1500];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
        byte[] v = ("firmwareVersion=" + version).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, b, 100, v.length);
        return b;
    }

    /** The image as XMODEM-1K carries it: padded with 1A to whole packets of 1024 bytes. */
    private static byte[] padded(byte[] file) {
        // 1500 bytes round up to two packets of 1024, that is 2048 bytes, with bytes 1500 to 2047
        // set to 0x1A.
        byte[] out = Arrays.copyOf(file, 2048);
        Arrays.fill(out, file.length, out.length, (byte) 0x1A);
        return out;
    }

    /**
     * Polls with a 15-second real-time limit, idling the host 20 ms and sleeping 10 ms per round.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle(20);
            Thread.sleep(10);
        }
    }

    private void click(int row) {
        screen.findViewById(row).performClick();
    }

    private String firmwareRow() {
        return ((TextView) screen.findViewById(R.id.tv_firmwareUpgrade)).getText().toString();
    }

    /**
     * Looks through every shown dialog that is still showing for a TextView whose text equals the
     * given string.
     */
    private static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && holds(d.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /**
     * Depth-first: the view itself first, then each child of a ViewGroup in turn; anything else
     * returns false.
     */
    private static boolean holds(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void upgradeFromSettingsMovesMotorToServersNewerFirmware() throws Exception {
        byte[] file = image(NEW);
        WebServiceStandIn.putFirmware(hw, NEW, "faster", file);
        click(R.id.rl_firmwareUpgrade);
        until(() -> NEW.equals(motor.get("BB")));
        host.idle(2000);   // the motor restarts and announces 0B0133
        assertEquals(NEW, firmwareRow());
        assertEquals(NEW, App.getInstance().getMotorInfo().getFirmwareVersion());
        assertArrayEquals(padded(file), motor.getFirmwareImage());
        assertTrue(motor.received().contains("73"));
        // The download dialog must have ended closed with both its max and its progress at the
        // file's 1500 bytes.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()
                && ((ProgressDialog) d).getMax() == file.length && ((ProgressDialog) d).getProgress() == file.length));   // download dialog
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.setting_restartSuccessDlgMsg)));
    }

    @Test
    public void restoreSendsTheMotorsOwnFirmwareAndReportsRestoreSuccess() throws Exception {
        byte[] own = image(OLD);
        // Both versions are on the server, and restore must pick OLD, the motor's own, not the
        // newer one.
        WebServiceStandIn.putFirmware(hw, OLD, "factory", own);
        WebServiceStandIn.putFirmware(hw, NEW, "faster", image(NEW));
        click(R.id.rl_restoreFactory);
        // Waits for the 04 frame, and the idle that follows leaves time for the restart notice.
        until(() -> motor.received().contains("04"));
        host.idle(2000);
        assertTrue(motor.received().contains("53"));
        assertArrayEquals(padded(own), motor.getFirmwareImage());
        assertEquals(OLD, motor.get("BB"));
        assertEquals(OLD, firmwareRow());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.setting_repairSuccessDlgMsg)));
    }

    @Test
    public void corruptedPacketIsSentAgain() throws Exception {
        byte[] file = image(NEW);
        WebServiceStandIn.putFirmware(hw, NEW, "faster", file);
        motor.damageNextPackets(2);   // packet 1 arrives damaged twice: the motor answers 15 each time
        click(R.id.rl_firmwareUpgrade);
        until(() -> NEW.equals(motor.get("BB")));
        // The stored image must still equal the padded file, so the damaged packet was replaced by
        // the resent one and not kept alongside it.
        assertArrayEquals(padded(file), motor.getFirmwareImage());
    }

    @Test
    public void motorThatStopsAnsweringEndsInFailureDialogAndARetryStartsOver() throws Exception {
        // One second instead of twelve, so the stall is declared quickly.
        SettingPresenter.VALUE_UPGRADE_STALL_OVERTIME = 1000;
        WebServiceStandIn.putFirmware(hw, NEW, "faster", image(NEW));
        click(R.id.rl_firmwareUpgrade);
        long end = System.currentTimeMillis() + 10000;
        // The host is not idled in this loop, so the motor is made silent before the queued
        // answers are handled.
        while (!motor.received().contains("73")) {   // echo and 43 are queued, not yet handled
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        motor.setGone(true);   // packet 1 goes out and nothing answers
        until(() -> dialogShows(screen.getString(R.string.setting_restartFailDlgMsg)));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.toast_setting_upgradeAnswerFail)));
        // Nothing of the image was stored, and the row still shows the old version.
        assertEquals(0, motor.getFirmwareImage().length);
        assertEquals(OLD, firmwareRow());
        // Restored before the retry so the second attempt runs with the normal 12-second limit.
        SettingPresenter.VALUE_UPGRADE_STALL_OVERTIME = 12 * 1000;
        motor.setGone(false);   // back in range: the user tries again, and packet 1 goes out again
        click(R.id.rl_firmwareUpgrade);
        until(() -> NEW.equals(motor.get("BB")));
    }

    @Test
    public void resultWithoutRestartNoticeIsFailureAndRowKeepsOldVersion() throws Exception {
        WebServiceStandIn.putFirmware(hw, NEW, "faster", image(NEW));
        click(R.id.rl_firmwareUpgrade);
        until(() -> motor.received().contains("04"));
        motor.setGone(true);   // took every packet and the 04, but never announces its restart
        // Ten seconds of host time pass with no restart notice, which must end in the failure
        // dialog.
        host.idle(10000);
        assertTrue(dialogShows(screen.getString(R.string.setting_restartFailDlgMsg)));
        assertEquals(OLD, firmwareRow());
    }

    @Test
    public void rowEndsWithoutTransferWhenNothingNewerServerFailsOrMotorNotConnected() throws Exception {
        click(R.id.rl_firmwareUpgrade);   // the server holds no newer firmware
        until(() -> ShadowToast.showedToast(screen.getString(R.string.toast_setting_firmwareIsLatestEdition)));
        WebServiceStandIn.stop();
        click(R.id.rl_firmwareUpgrade);
        until(() -> ShadowToast.showedToast(screen.getString(R.string.toast_setting_getFirmwareFailed)));
        WebServiceStandIn.start();
        motor.dropLink();
        // Lets the dropped link be noticed before the row is clicked.
        host.idle(100);
        click(R.id.rl_firmwareUpgrade);
        // Checked right after the click with no waiting, and the motor must never have received a
        // 73 frame during this test.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.toast_comm_bleIsNotConnect)));
        assertFalse(motor.received().contains("73"));
    }
}
