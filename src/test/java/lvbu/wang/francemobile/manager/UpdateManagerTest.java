/*
 * Calls UpdateManager.checkUpdate with versions measured against the app's own installed version
 * code. For the same version, or a higher one with an empty download path, it returns false and
 * opens no dialog. The fourth argument only decides whether a "latest edition" toast appears. A
 * higher version with a path opens a dialog showing the message text plus the given notes. Its OK
 * button queues one DownloadManager request for that address and closes the dialog.
 */
package lvbu.wang.francemobile.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import lvbu.wang.francemobile.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UpdateManager.checkUpdate (what SettingActivity's row and CheckUpdateRunnable call, in the builds
 * that check): a newer version code with a download path opens the update dialog, which downloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Download address passed to checkUpdate and expected back in the URI column of the
     * DownloadManager query.
     */
    private static final String URL = "https://cdn.testhost.example/app_update.apk";

    @Test
    public void newerVersionOpensDialogThatDownloadsOlderOrNoPathDoesNot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Version code read from the package info; current + 1 is the smallest version that counts
        // as newer.
        int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        UpdateManager manager = new UpdateManager(activity);

        // With the flag false an equal version is silent; with it true the same call shows the
        // "latest edition" toast.
        assertFalse(manager.checkUpdate(current, URL, "same", false));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(manager.checkUpdate(current, URL, "same", true));
        assertEquals(activity.getString(R.string.toast_comm_isLatestEdition), ShadowToast.getTextOfLatestToast());
        // Even a newer version is rejected without a download path, and no dialog is created.
        assertFalse(manager.checkUpdate(current + 1, "", "no path", false));
        assertNull(ShadowDialog.getLatestDialog());

        assertTrue(manager.checkUpdate(current + 1, URL, "new look", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.xml_comm_appUpdateMsg) + "new look",
                ((TextView) dialog.findViewById(R.id.tv_dialogUpdateContent)).getText().toString());
        // External storage is set to mounted before OK is pressed, so the download step runs with
        // storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.findViewById(R.id.btn_ok).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued, its URI equals the address given, and the dialog is no
        // longer showing.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(URL, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertFalse(dialog.isShowing());
    }
}
