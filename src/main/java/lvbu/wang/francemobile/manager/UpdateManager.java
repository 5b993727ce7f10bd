/*
 * Compares a server version code with the installed one. When the server code is newer, it offers
 * the update in a dialog that cannot be cancelled, and the dialog's OK button queues an APK
 * download through the system DownloadManager. checkUpdate drives the flow: isUpdate decides
 * whether to update, then showNoticeDialog returns quietly if a running download already uses the
 * same URL and otherwise builds the dialog. The file always goes to one fixed name in the public
 * Downloads folder, and any earlier file of that name is deleted first. mContext must be an
 * Activity, because checkUpdate casts it to one.
 */
package lvbu.wang.francemobile.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.ping.utils.FileUtils;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.ToastUtil;
import lvbu.wang.francemobile.widgets.CustDialog;

/**
 * 本地更新版本管理类
 */
public class UpdateManager {
    private Context mContext;
    /**
     * Set in showNoticeDialog before the dialog is built, so enqueue in the OK handler can rely on
     * it.
     */
    private DownloadManager dm;// 系统下载管理器
    /**
     * The same name is used both for deleting the old file and as the download destination.
     */
    private String loadAppName;

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * Returns true when the server code is higher and url is not empty, even if showNoticeDialog
     * then returns early because the same URL is already downloading. With an empty url it returns
     * false without showing a dialog or a toast.
     */
    public boolean checkUpdate(int serverVersionCode, String url, final String msg, boolean showLatestToast) {
        boolean result = false;
        if (isUpdate(serverVersionCode)) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                }
            });
            if ("".equals(url)) {
                return result;
            }
            showNoticeDialog(url, msg);
            result = true;
        } else {
            if (showLatestToast) {
                Toast.makeText(UpdateManager.this.mContext, mContext.getString(R.string.toast_comm_isLatestEdition), Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * If the package lookup fails, version stays 0, so any positive server code counts as newer.
     * For example, server 12 against installed 11 gives true, and 11 against 11 gives false.
     */
    private boolean isUpdate(int serverVersionCode) {
        String packagename = mContext.getPackageName();
        int version = 0;
        try {
            version = mContext.getPackageManager().getPackageInfo(packagename, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (serverVersionCode > version);
    }

    // 显示更新提示对话框
    private void showNoticeDialog(final String url, String msg) {
        this.loadAppName = "app_update.apk";
        // 先查看有无服务正在下载，有則不再重複下載
        this.dm = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Only downloads in STATUS_RUNNING are checked, so a pending or paused download of the
        // same URL does not prevent a second dialog.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor c = dm.query(query);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Compares COLUMN_URI with url exactly, and closes the cursor on both the
                    // early return and the normal path.
                    if (c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equals(url)) {
                        c.close();
                        return;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        final View view = LayoutInflater.from(mContext).inflate(R.layout.view_app_update, null);
        ((TextView) view.findViewById(R.id.tv_dialogUpdateContent)).setText(mContext.getString(R.string.xml_comm_appUpdateMsg) + msg);
        CustDialog.Builder builder = new CustDialog.Builder(mContext, view);
        builder.setOKDialogButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Checked after the dialog is dismissed, so a missing SD card ends the flow with
                // only a toast.
                if (!FileUtils.hasSDCard()) {
                    ToastUtil.showShortToast(mContext, mContext.getString(R.string.toast_comm_noSDCard));
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                File srcFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), loadAppName);
                if(srcFile.exists()){
                    // A failed delete is only logged, and the request is still queued.
                    if(!srcFile.delete()){
                        L.e("mainUpdate","delete a file fail");
                    }
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, loadAppName);// 设置下载后文件存放的位置
                request.setTitle(mContext.getString(R.string.app_name));// 设置通知标题
                // The download notification stays visible after the download completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDescription(mContext.getResources().getString(R.string.app_name));
                request.setMimeType("application/vnd.android.package-archive");
                // The download id returned by enqueue is not stored.
                dm.enqueue(request); // 开始下载
            }
        });
        Dialog downLoadDialog = builder.create();
        // Because the dialog is not cancelable, the back key cannot dismiss it.
        downLoadDialog.setCancelable(false);
        downLoadDialog.show();
    }
}
