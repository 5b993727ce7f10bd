/*
 * Run from the ThreadPool by DownloadFirmwareRunnable. It tells the settings view a restart is
 * being prepared, asks the presenter to download repair firmware for the carried version, then
 * logs it.
 */
package lvbu.wang.francemobile.activity.presenter;

import lvbu.wang.francemobile.ping.utils.L;

class PrepareRestartRunnable implements Runnable {
    final DownloadFirmwareRunnable task;

    PrepareRestartRunnable(DownloadFirmwareRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.presenter.iSettingView.refreshUI_prepareRestart();
        task.presenter.downloadFirmwareRepair(task.firmwareVersion);
        L.e("SettingPresenter", "firmwareVersion = " + task.firmwareVersion.toString());
    }
}
