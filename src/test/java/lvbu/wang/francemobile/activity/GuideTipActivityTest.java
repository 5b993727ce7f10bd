/*
 * Checks the first start: the launch shows the guide and the usage explanation page. The guide
 * ignores the back key and leads only to SettingActivity, which opens its own settings guide;
 * dismissing that guide returns to the settings screen.
 */
package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTipActivityTest {

    @Test
    public void theFirstStartShowsTheGuideWhichOnlyLeadsToTheSettingsAndTheirGuide() {
        AndroidHost host = new AndroidHost();
        // Granting storage up front keeps the settings screen's permission request from waiting
        // for an answer.
        shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch();
        host.idle(2100);
        // Searches the activities the host recorded as reached. get() throws if none of them is a
        // GuideTipActivity.
        GuideTipActivity guide = (GuideTipActivity) host.reached.stream()
                .filter(a -> a instanceof GuideTipActivity).findFirst().get();
        assertTrue(host.reached.stream().anyMatch(a -> a instanceof WebViewAc));   // use-explain, first start too

        // A full back press, down then up, must leave the guide open.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.btn_setting).performClick();
        host.follow();
        assertTrue(guide.isDestroyed());
        SettingActivity settings = host.current();
        // After leaving the guide this way, the TIP extra and the settings screen's tips flag both
        // read YES.
        assertEquals("YES", settings.getIntent().getStringExtra("TIP"));
        assertEquals("YES", settings.getFlagShowTips());
        // The settings guide appears after 400 ms of looper time.
        host.idle(400);
        SettingGuideActivity settingGuide = host.current();
        settingGuide.findViewById(R.id.btn_gotIt).performClick();
        host.follow();
        assertTrue(host.current() == settings);
    }
}
