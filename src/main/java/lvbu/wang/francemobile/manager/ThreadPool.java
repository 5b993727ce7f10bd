/*
 * Holds one process-wide fixed thread pool, created eagerly through the static block, for running
 * background tasks. The three addTask overloads differ only in the check made before execute. The
 * first has no check, the second checks the network flag, and the third checks for network or
 * Bluetooth when the remark is HTTPANDBLE. When a check fails, a toast is shown on the given
 * context and the task is not run.
 */
package lvbu.wang.francemobile.manager;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.utils.NetWorkUtil;
import lvbu.wang.francemobile.ping.utils.ToastUtil;

public class ThreadPool {
    private final static ThreadPool manager;

    public final static int HTTP = 0;
    public final static int BLE = 1;
    public final static int HTTPANDBLE = 2;
    static {
        manager = new ThreadPool();
    }

    public static ThreadPool getInstance() {
        return manager;
    }

    private ThreadPool() {
    }

    /**
     * The pool has twice the processor count in threads, for example 8 on a 4-core device.
     */
    private ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    public void addTask(Runnable runnable) {
        service.execute(runnable);
    }

    /**
     * NetWorkUtil.NETWORK is read when the task is submitted, not when it runs.
     */
    public void addTask(Runnable runnable, Context context) {
        if (NetWorkUtil.NETWORK) {
            service.execute(runnable);
        }else {
            ToastUtil.showShortToast(context, context.getString(R.string.toast_comm_ioError));
        }
    }

    /**
     * Only HTTPANDBLE is checked. The task is dropped with a toast when there is no network and
     * the stored Bluetooth state is not 2. HTTP, BLE and any other remark always execute.
     */
    public void addTask(Runnable runnable, Context context, int Remark) {
        // 需要网络或蓝牙时，两者都不可用则提示
        if(Remark==HTTPANDBLE&&!NetWorkUtil.NETWORK&&BaseActivity.getMotorDefault_bluetooth_connect_state(context)!=2){
            ToastUtil.showShortToast(context, context.getString(R.string.toast_comm_plOpenNetworkOrBle));
        }else {
            service.execute(runnable);
        }
    }

}
