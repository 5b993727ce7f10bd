package lvbu.wang.francemobile.activity.presenter;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The new-firmware notice of the main screen (MainPresenter.checkIsHaveNewFirmware).
 */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterFirmwareTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = AndroidHost.app();
    private MainActivity main;

    @Before
    public void setUp() {
        WebServiceStandIn.start();
        WebServiceStandIn.clear();
        Quick.openApp(app);
        BaseActivity.setFlagShowTips(app, "YES");
    }

    @After
    public void tearDown() {
        // Started again because the second test stops the server, and the next test expects it
        // running.
        WebServiceStandIn.start();
        if (main != null) {
            main.finish();   // stops the main screen's polling
            host.follow();
        }
        // Disconnects only when a service instance exists, which here is the case after the first
        // test.
        if (host.service(BluetoothLEService.class) != null) BluetoothLEService.disConnect();
    }

    @Test
    public void mainScreenShowsNewerFirmwareVersionAndNotesAfterReadingTheMotor() throws Exception {
        MotorStandIn motor = MotorStandIn.install(app);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(motor.getAddress());
        App.getInstance().saveMotor(m);
        WebServiceStandIn.putFirmware(motor.get("BA"), "0B01000006", "Smoother start", new byte[10]);
        // Drops a link an earlier test may have left in the service's static fields before a fresh
        // service is started.
        BluetoothLEService.close();
        app.startService(new Intent(app, BluetoothLEService.class));
        host.follow();
        main = (MainActivity) host.start(new Intent(app, MainActivity.class));
        // The 15-second limit uses real time because the link and the server answer on their own
        // threads; each round idles the host 50 ms and sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowDialog.getLatestDialog() == null) {   // connects, reads BA/BB, asks the server
            assertTrue("no notice", System.currentTimeMillis() < end);
            host.idle(50);
            Thread.sleep(20);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Each text is the label string followed directly by the server's value, with no
        // separator.
        assertEquals(main.getString(R.string.main_dialogFirmwareVersion) + "0B01000006",
                ((TextView) d.findViewById(R.id.tv_dialogFirmwareVersion)).getText().toString());
        assertEquals(main.getString(R.string.main_dialogUpdateContent) + "Smoother start",
                ((TextView) d.findViewById(R.id.tv_dialogUpdateContent)).getText().toString());
    }

    @Test
    public void noNewerFirmwareShowsNothingAndServerErrorShowsItsMessage() throws Exception {
        // Hardware and firmware are stored equal to the server's entry, so the server holds
        // nothing newer.
        MotorInfo m = new MotorInfo();   // what the main screen read from a connected motor
        m.setHardwareVersion("0A01010001");
        m.setFirmwareVersion("0B01000006");
        App.getInstance().saveMotor(m);
        WebServiceStandIn.putFirmware("0A01010001", "0B01000006", "current", new byte[10]);
        main = (MainActivity) host.start(new Intent(app, MainActivity.class));
        MainPresenter presenter = new MainPresenter(main, main);
        // The check reads this static state, so it is forced to connected here and put back in
        // finally for the tests that follow.
        BluetoothLEService.Bluetooth_STATE = BluetoothLEService.Bluetooth_CONNECTED;
        try {
            check(presenter);
            assertNull(ShadowDialog.getLatestDialog());
            WebServiceStandIn.stop();
            // With the server stopped, the same check must end in the HTTP error toast and still
            // show no dialog.
            check(presenter);
            assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_comm_httpError)));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            BluetoothLEService.Bluetooth_STATE = BluetoothLEService.BLUETOOTH_UN_CONNECT;
        }
    }

    /** Runs the check on a worker thread, as initMotorInfoSuc does, then lets the screen show its result. */
    private void check(MainPresenter presenter) throws InterruptedException {
        // join waits at most 10 s, and the idle afterwards runs what the worker posted to the main
        // looper.
        Thread t = new Thread(presenter::checkIsHaveNewFirmware);
        t.start();
        t.join(10000);
        host.idle(100);
    }
}
