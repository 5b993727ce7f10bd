/*
 * Covers the settings screen's app-version row for this build. The row shows the installed
 * versionName, and tapping it only shows that name in a toast. WebServiceStandIn is started first
 * and offers a far newer version. The test ends by asserting no dialog exists, so a check that had
 * run would have left a dialog and failed it.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import standin.AndroidHost;
import standin.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App-version row and the app update check. The check runs only for Quick.version() 5 or 0 with
 * App.china; this build (racer, version 7, App.china false) shows the version name and asks nobody.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityAppVersionTest {

    @Test
    public void versionRowShowsVersionNameAndThisBuildNeverOffersAnUpdate() throws Exception {
        WebServiceStandIn.start();
        WebServiceStandIn.clear();
        // Version code 99999 is above any installed one, so a check that did run would find an
        // update to offer.
        WebServiceStandIn.putAppVersion(99999, "https://cdn.testhost.example/app.apk", "new look");
        Application app = AndroidHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Quick.openApp(app);
        BaseActivity.setFlagShowTips(app, "YES");
        // These asserts pin the build conditions the class comment relies on. If they fail, it is
        // the build that differs, not the row.
        assertEquals(7, Quick.version());
        assertFalse(App.china);
        AndroidHost host = new AndroidHost();
        host.start(new Intent(app, MainActivity.class));   // no CheckUpdateRunnable on start
        SettingActivity screen = (SettingActivity) host.start(new Intent(app, SettingActivity.class));
        // 400 ms of looper time lets the screen finish its delayed set-up before the row is read.
        host.idle(400);
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(name, ((TextView) screen.findViewById(R.id.tv_appVersion)).getText().toString());
        screen.findViewById(R.id.rl_appVersioin).performClick();
        Thread.sleep(500);   // a request, were one made, would be answered by now
        host.idle(100);
        assertTrue(ShadowToast.showedToast(name));
        // No dialog of any kind has been shown in this test, not even the update dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
