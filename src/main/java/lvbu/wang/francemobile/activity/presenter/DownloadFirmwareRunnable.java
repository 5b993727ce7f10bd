/*
 * Carries a presenter and a firmware version. When run, it queues a PrepareRestartRunnable on the
 * shared ThreadPool, which reads these package-private fields to do the work.
 */
package lvbu.wang.francemobile.activity.presenter;

import lvbu.wang.francemobile.bean.FirmwareVersion;
import lvbu.wang.francemobile.manager.ThreadPool;

class DownloadFirmwareRunnable implements Runnable {

    final SettingPresenter presenter;
    final FirmwareVersion firmwareVersion;

    DownloadFirmwareRunnable(SettingPresenter presenter, FirmwareVersion firmwareVersion) {
        this.presenter = presenter;
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public void run() {
        ThreadPool.getInstance().addTask(new PrepareRestartRunnable(this));
    }
}
