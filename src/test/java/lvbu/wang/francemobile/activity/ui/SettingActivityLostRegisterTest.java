/*
 * Follows the path from launch to the lost-register page with a saved motor at a fixed address.
 * The toolbar's right button on the main screen opens SettingActivity. Its lost-register row opens
 * WebViewAc with a URL built from the motor's Bluetooth address and Quick.codeName(), titled with
 * setting_lost_register.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.WebViewAc;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityLostRegisterTest {

    @Test
    public void lostRegisterRowOpensTheRegisterPageForThisMotor() {
        Application app = AndroidHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Quick.openApp(app);
        BaseActivity.setFlagShowTips(app, "YES");
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress("F0:DE:40:00:00:07");
        App.getInstance().saveMotor(m);
        AndroidHost host = new AndroidHost();
        host.launch();
        // The looper is run for 2.1 s of clock time before host.current() is used, so that the
        // screen reached after launch is the one being clicked.
        host.idle(2100);
        host.current().findViewById(R.id.ll_toolbarRight).performClick();
        host.follow();
        SettingActivity settings = host.current();
        settings.findViewById(R.id.lost_register_rl).performClick();
        host.follow();
        WebViewAc page = host.current();
        // Only the prefix is checked. The URL continues after the final & with parameters this
        // test does not fix.
        assertTrue(page.getIntent().getStringExtra("url")
                .startsWith("http://lost.example/user/lost?bluetoothAddress=F0:DE:40:00:00:07&appKind=" + Quick.codeName() + "&"));
        assertEquals(app.getString(R.string.setting_lost_register), page.getIntent().getStringExtra("title"));
    }
}
