/*
 * Launches WelcomeActivity by itself with Robolectric, so the services and activity it starts are
 * only recorded, not run. It checks the splash views, the order of the two service starts and the
 * timing of the hand-off to MainActivity. The recorded MainActivity intent is then handed to
 * AndroidHost, which actually starts it.
 */
package lvbu.wang.francemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.PreLoadLocationService;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startShowsRacerSplashStartsServicesAndOpensMainAfterTwoSeconds() {
        // The app under test must be the App subclass with its instance set, since the screens
        // read App.getInstance().
        assertTrue(AndroidHost.app() instanceof App);
        assertNotNull(App.getInstance());
        AndroidHost host = new AndroidHost();
        ShadowApplication app = shadowOf(AndroidHost.app());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AndroidHost.app(), WelcomeActivity.class.getName());
        // the splash alone, its starts recorded but not yet carried out
        Activity splash = org.robolectric.Robolectric.buildActivity(WelcomeActivity.class, main).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.racer_bg).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.zh_bg).getVisibility());
        // getNextStartedService returns starts in the order they were made, so these two lines
        // also require BluetoothLEService to start before PreLoadLocationService.
        assertEquals(BluetoothLEService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(PreLoadLocationService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // After 1900 ms of main-looper time the splash is still up; 200 ms more, 2100 in all,
        // passes its two-second delay and it finishes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // the host carries it out: the main screen runs
        host.start(next);
        // reached lists the screens the host started, and the first must be the main screen.
        assertTrue(host.reached.get(0) instanceof MainActivity);
    }
}
