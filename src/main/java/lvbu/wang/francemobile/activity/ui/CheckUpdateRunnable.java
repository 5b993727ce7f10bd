/*
 * Passes the version code, download path and annotation from an AppVersionBean to checkUpdate on a
 * new UpdateManager bound to MainActivity. The trailing false is passed through unchanged.
 */
package lvbu.wang.francemobile.activity.ui;

import lvbu.wang.francemobile.bean.AppVersionBean;
import lvbu.wang.francemobile.manager.UpdateManager;

class CheckUpdateRunnable implements Runnable {

    final  MainActivity activity;
    final  AppVersionBean appVersionBean;

    CheckUpdateRunnable(MainActivity activity, AppVersionBean appVersionBean) {
        this.activity = activity;
        this.appVersionBean = appVersionBean;
    }

    @Override
    public void run() {
        UpdateManager updateManager = new UpdateManager(activity);
        updateManager.checkUpdate(appVersionBean.getVerCode(),
                appVersionBean.getDownloadPath(), appVersionBean.getAnnotation(), false);
    }
}
