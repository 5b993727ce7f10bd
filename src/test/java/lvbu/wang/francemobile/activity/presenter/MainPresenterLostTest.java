package lvbu.wang.francemobile.activity.presenter;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.engine.ServerConfig;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.HawkUtil;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lost bike on the main screen: lock, report, dialog, e-mail check, unlock, found. */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterLostTest {

    /**
     * Equals the owner e-mail given to putLost, so entering it is the accepted case.
     */
    private static final String EMAIL = "owner@example.com";
    private final AndroidHost host = new AndroidHost();
    private MotorStandIn motor;
    private AlertDialog dialog;

    @Before
    public void lostMotorConnects() throws Exception {
        Application app = AndroidHost.app();
        BluetoothLEService.close();   // a link an earlier test left in the service's static fields
        WebServiceStandIn.start();
        WebServiceStandIn.clear();
        // The message is stored with spaces at both ends, and the dialog is expected to show it
        // trimmed.
        WebServiceStandIn.putLost(MotorStandIn.ADDRESS, EMAIL, "1 Rue Haute", "+33 1 23 45", " Call the shop ");
        // These coordinates must come back unchanged in the device-info report.
        HawkUtil.put("TEMP_AMAP_LOCATION_LAT", "48.85");
        HawkUtil.put("TEMP_AMAP_LOCATION_LON", "2.35");
        Quick.openApp(app);
        BaseActivity.setFlagShowTips(app, "YES");
        motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        App.getInstance().saveMotor(m);
        BaseActivity.setSelectBluetoothAddress(app, motor.getAddress());
        host.launch();
        // The assignment keeps the found dialog in the field for the tests, and the wait also
        // requires that the lock has reached the motor.
        waitFor(() -> (dialog = lostDialog()) != null && "01".equals(motor.get("A0")));
    }

    @After
    public void tearDown() {
        // close the screen (its timers) and the link for the next test
        host.current().finish();
        host.follow();
        BluetoothLEService.close();
        WebServiceStandIn.clear();
    }

    @Test
    public void lostMotorIsLockedReportedAndTheRightEmailUnlocksItAndMarksItFound() throws Exception {
        assertTrue(motor.received().stream().anyMatch(f -> f.contains("0BA001")));
        // asked of the server the manifest's server_mode names
        assertTrue(ShadowLog.getLogsForTag("L").stream()
                .anyMatch(l -> l.msg.equals("url = " + ServerConfig.getWsServerRoot() + "api/lost/get_lostdetail_onlost")));
        assertEquals(string(R.string.ble_add) + ": " + MotorStandIn.ADDRESS, text(R.id.mac_tv));
        assertEquals(string(R.string.service_tel) + ": +33 1 23 45", text(R.id.tel_tv));
        assertEquals("Call the shop", text(R.id.msg_tv));
        // The report reaches the server on its own schedule, so the test waits for the first one
        // before reading it.
        waitFor(() -> !WebServiceStandIn.getDevInfoReports().isEmpty());
        Map<String, String> report = WebServiceStandIn.getDevInfoReports().get(0);
        assertEquals(MotorStandIn.ADDRESS, report.get("bluetoothAddress"));
        assertEquals("48.85", report.get("latitude"));
        assertEquals("2.35", report.get("longitude"));

        enter(EMAIL);
        // Both must hold: the server no longer lists the bike as lost and the dialog has been
        // dismissed.
        waitFor(() -> !WebServiceStandIn.isLost(MotorStandIn.ADDRESS) && !dialog.isShowing());
        assertEquals("00", motor.get("A0"));
        waitFor(() -> string(R.string.un_lock_suc).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyAndWrongEmailsAreRefusedAndTheBikeStaysLocked() throws Exception {
        // Blank input is answered with the hint toast, so a short idle is enough before checking
        // it.
        enter("  ");
        host.idle(100);
        assertEquals(string(R.string.lost_et_hint), ShadowToast.getTextOfLatestToast());
        enter("thief@example.com");
        // This text comes from the failed check rather than from a string resource of the app.
        waitFor(() -> "The e-mail does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(WebServiceStandIn.isLost(MotorStandIn.ADDRESS));
        assertEquals("01", motor.get("A0"));
    }

    @Test
    public void unlockFailureShowsErrorAndKeepsTheRecord() throws Exception {
        motor.setGone(true);   // out of range: the unlock frame is not answered
        enter(EMAIL);
        waitFor(() -> string(R.string.main_unLockFail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(WebServiceStandIn.isLost(MotorStandIn.ADDRESS));
        assertEquals("01", motor.get("A0"));
    }

    /**
     * Returns the first showing AlertDialog that has a msg_tv view, which singles out the lost
     * dialog among any others; null while none is up.
     */
    private static AlertDialog lostDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.msg_tv) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String string(int id) {
        return AndroidHost.app().getString(id);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Writes the address into the dialog's et field and presses the positive button, which starts
     * the check.
     */
    private void enter(String email) {
        ((EditText) dialog.findViewById(R.id.et)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls up to 1000 rounds of 50 ms host idle plus 20 ms real sleep, then asserts once more so
     * that a timeout fails as a plain assertion.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {   // the server and the motor answer in real time
            host.idle(50);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
