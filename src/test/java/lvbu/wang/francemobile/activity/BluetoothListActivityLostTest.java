package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.BluetoothLEService;
import standin.AndroidHost;
import standin.MotorStandIn;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityLostTest {

    @Test
    public void pickingALostMotorClosesTheListWithoutHandingTheConnectionToTheMainScreen() throws Exception {
        Application app = AndroidHost.app();
        BluetoothLEService.close();   // a link an earlier test left in the service's static fields
        WebServiceStandIn.start();
        WebServiceStandIn.clear();
        WebServiceStandIn.putLost(MotorStandIn.ADDRESS, "owner@example.com", "1 Rue Haute", "+33 1 23 45", "Call the shop");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Quick.openApp(app);
        BaseActivity.setFlagShowTips(app, "YES");
        MotorStandIn motor = MotorStandIn.install(app);
        AndroidHost host = new AndroidHost();
        host.launch();
        // Lets 2.1 s of queued work run so that MainActivity is current before its toolbar button
        // is tapped.
        host.idle(2100);
        MainActivity main = host.current();
        main.findViewById(R.id.ll_toolbarLeft).performClick();
        host.follow();
        Activity list = host.current();
        assertTrue(list instanceof BluetoothListActivity);

        ListView devices = list.findViewById(R.id.lst_bluetooth);
        waitFor(host, () -> devices.getCount() > 0);
        assertTrue(shadowOf(devices).performItemClick(0));
        waitFor(host, list::isFinishing);
        // The link to the motor stays up. Only the hand-over to the main screen is withheld.
        assertTrue(motor.isConnected());
        // Iterates over a snapshot of the broadcasts recorded so far.
        for (Intent sent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            assertFalse("action_ble_connect_success_to_main_activity".equals(sent.getAction()));
        }
        host.follow();
        assertTrue(host.current() instanceof MainActivity);
        BluetoothLEService.close();
        WebServiceStandIn.clear();
    }

    /** The scan and the lost check run on worker threads, in real time. */
    private static void waitFor(AndroidHost host, BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of 50 ms looper time plus 20 ms real sleep, about 20 s of wall
        // time, before the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            host.idle(50);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
