/*
 * Drives rows of SettingActivity and Quick.openUseExplain through the host and checks which URL
 * WebViewAc loads into its WebView. Each opening is followed into the new screen and read, then
 * the screen is finished and followed back, so the settings screen is current again before the
 * next row is clicked. The use-explain page is opened twice. Online, its loading view must hide
 * once progress reaches 100. With no active network, a bundled asset file is loaded instead.
 */
package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.core.App;
import standin.AndroidHost;
import standin.MotorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewAcTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = AndroidHost.app();

    /**
     * The WebView is taken as the last child of the web_view_ly holder, so this relies on the page
     * being added after the holder's other children.
     */
    private WebView page() {
        ViewGroup holder = host.current().findViewById(R.id.web_view_ly);
        return (WebView) holder.getChildAt(holder.getChildCount() - 1);
    }

    /**
     * Returns the URL the page loaded for one clicked row; the finish and second follow leave the
     * settings screen current for the next call.
     */
    private String shown(int clickedRow, SettingActivity settings) {
        settings.findViewById(clickedRow).performClick();
        host.follow();
        assertTrue(host.current() instanceof WebViewAc);
        String url = shadowOf(page()).getLastLoadedUrl();
        host.current().finish();
        host.follow();
        return url;
    }

    @Test
    public void privacyLostRegisterAndUseExplainPagesLoadAndTheLoadingBarHides() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MotorInfo m = new MotorInfo();
        m.setBluetoothAddress(MotorStandIn.ADDRESS);
        // The saved motor's address must show up in the lost-register URL checked below.
        App.getInstance().saveMotor(m);
        SettingActivity settings = (SettingActivity) host.start(new Intent(app, SettingActivity.class));
        // Lets the settings screen finish its startup work before any row is clicked.
        host.idle(400);

        assertEquals("http://privacy.example/privacy/privacy_brand7_bluetooth_en.html", shown(R.id.rl_pri, settings));
        // Only the prefix is compared, so whatever follows the appKind value may vary.
        assertTrue(shown(R.id.lost_register_rl, settings).startsWith(
                "http://lost.example/user/lost?bluetoothAddress=" + MotorStandIn.ADDRESS + "&appKind=" + Quick.codeName()));

        Quick.openUseExplain(settings);
        host.follow();
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("http://instructions.example/appInstruction/?appName="));
        View loading = host.current().findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Progress is pushed by hand through the page's chrome client; at 100 the loading view
        // must turn GONE.
        shadowOf(page()).getWebChromeClient().onProgressChanged(page(), 100);
        assertEquals(View.GONE, loading.getVisibility());
        // a secure page takes no insecure scripts or parts
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page().getSettings().getMixedContentMode());
        host.current().finish();
        host.follow();

        // A null active network makes the next opening take the offline branch and load the asset
        // page.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Quick.openUseExplain(settings);
        host.follow();
        assertEquals("file:///android_asset/wepower_en/wepower_en.html", shadowOf(page()).getLastLoadedUrl());
    }
}
