/*
 * Splash screen that shows one background chosen by Quick.version() and starts the Bluetooth LE
 * and location preload services. After a two-second delay it opens MainActivity and finishes
 * itself. The delay is a handler message that onDestroy cancels, so leaving early does not launch
 * the main screen. A launcher relaunch while the app's task already exists finishes at once.
 */
package lvbu.wang.francemobile.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.concurrent.TimeUnit;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.PreLoadLocationService;

public class WelcomeActivity extends BaseActivity {
    /**
     * Two seconds converted to milliseconds, so 2000 ms pass between launch() and opening
     * MainActivity.
     */
    private static long delayMillis = TimeUnit.SECONDS.toMillis(2);

    private static final int WHAT_LAUNCH_INIT = 1;
    /**
     * 启动初始化Handler
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_LAUNCH_INIT:
                    // The handler was created on the main thread, so this runs there. finish()
                    // drops the splash from the back stack, so Back from MainActivity does not
                    // return here.
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this activity is not the task root and was started by a MAIN/LAUNCHER intent, a task
        // is already running. In that case it finishes before inflating anything.
        if (!isTaskRoot()) {  //解决 App 内双击启动图标重启的问题
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_welcome);
        toolbar.setVisibility(View.GONE);

        // Values 1, 2, 3, 4, 6 and 7 each reveal their own background view. 5 and any other value
        // fall to zh_bg.
        switch (Quick.version()) {
            case 1:
                findViewById(R.id.fr_bg).setVisibility(View.VISIBLE);
                break;
            case 2:
                findViewById(R.id.spain_bg).setVisibility(View.VISIBLE);
                break;
            case 3:
                findViewById(R.id.india_bg).setVisibility(View.VISIBLE);
                break;
            case 4:
                findViewById(R.id.tw_bg).setVisibility(View.VISIBLE);
                break;
            case 6:
                findViewById(R.id.zeus_bg).setVisibility(View.VISIBLE);
                break;
            case 7:
                findViewById(R.id.racer_bg).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.zh_bg).setVisibility(View.VISIBLE);

                break;

        }
        //启动服务 连接设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a service started while the app may be in the background must be a
            // foreground service. That service then has to call startForeground promptly.
            startForegroundService(new Intent(this, BluetoothLEService.class));
        } else {
            startService(new Intent(this, BluetoothLEService.class));
        }
        //preLoad location
        startService(new Intent(this, PreLoadLocationService.class));
    }

    @Override
    protected void init() {
        launch();

    }

    private void launch() {
        Message message = new Message();
        message.what = WHAT_LAUNCH_INIT;
        mHandler.sendMessageDelayed(message, delayMillis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch message, so MainActivity is not started after this screen is
        // gone.
        mHandler.removeMessages(WHAT_LAUNCH_INIT);
    }

}
