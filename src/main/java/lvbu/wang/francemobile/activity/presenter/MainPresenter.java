/*
 * Presenter for the main riding screen: it sends hex command frames to the motor over Bluetooth
 * LE, reads the answers, and pushes the results into the shared MotorInfo and the IMainView.
 * Inquiry frames use the "0C" prefix and set frames use "0B". Each send runs as a ThreadPool task,
 * and its answer goes to answerProcessNewProtocol, which routes by command key, or to
 * answerErrorNewProtocol when the send failed. After connecting, the order is initMotorInfo, then
 * secondInitMotorInfo, then initMotorInfoSuc, then checkIsHaveNewFirmware. A scheduled executor
 * polls trip, speed, power, temperature and voltage while running. HTTP calls handle firmware news
 * and the lost-bike flow.
 */
package lvbu.wang.francemobile.activity.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.IMainView;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.bean.FirmwareVersion;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.bean.lost.LostInfoBean;
import lvbu.wang.francemobile.bean.lost.VerifyLostPswBean;
import lvbu.wang.francemobile.constants.RouteConstant;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.http.HttpHelp;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.NetWorkUtil;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.ping.utils.ToastUtil;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.AppUtil;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.FormatUtil;
import lvbu.wang.francemobile.utils.HandlerUtil;
import lvbu.wang.francemobile.utils.HawkUtil;
import lvbu.wang.francemobile.utils.RxBusUtil;
import lvbu.wang.francemobile.utils.StringHelper;
import lvbu.wang.francemobile.utils.SystemUtil;
import lvbu.wang.francemobile.widgets.CustDialog;

public class MainPresenter implements IMainPresenter {

    /**
     * Static, so it is shared by every presenter instance. It is set before a user-started set
     * command (assistant mode, power level, uphill angle or level, mileage clear) and cleared once
     * that send returns. Together with CustomProgress.isShow() it turns away a second change while
     * one is still waiting for the motor.
     */
    private static boolean isChanging;
    private IMainView iMainView;
    private Context mContext;
    /**
     * Held from keepScreenOn(true) until keepScreenOn(false) releases it and sets it back to null.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Polling periods in milliseconds: temperature and voltage every 20 s, trip every 10 s, speed
     * and power every second.
     */
    private static final int VALUE_CURRENT_MCU_TEMPERATURE_PERIOD = 20 * 1000;
    private static final int VALUE_CURRENT_TRIP_PERIOD = 10 * 1000;
    private static final int VALUE_CURRENT_BATTERY_POWER_PERIOD = 20 * 1000;
    private static final int VALUE_CURRENT_SPEED_PERIOD = 1 * 1000;
    private static final int VALUE_CURRENT_POWER = 1 * 1000;
    /**
     * Used only by the zero-start repeat; stopTimerZeroStart cancels it and sets it to null, so
     * startTimerZeroStart has to build a new one.
     */
    private Timer            timer = new Timer();
    /**
     * Runs the five polling tasks. stopTimer shuts it down and sets it to null; createTaskAndTimer
     * then rebuilds it with four threads.
     */
    ScheduledExecutorService newScheduledThreadPool = Executors.newScheduledThreadPool(5);
    /**
     * Firmware-news dialog. It is kept so a later check can dismiss it or show it again instead of
     * stacking windows.
     */
    Dialog                       dialog;
    /**
     * Keeps startTimer from scheduling the same tasks twice; stopTimer clears it.
     */
    private boolean              isTimerStarted     = false;
    /**
     * TimerTask is used here only as a Runnable handed to the executor. Each task just enqueues
     * one inquiry, so the Bluetooth exchange itself runs on ThreadPool and not on the executor
     * threads.
     */
    private TimerTask            task_TMGETMCUTEMPERATURE    = null;
    private TimerTask            task_TMGETTRIP      = null;
    private TimerTask            task_TMGETBATTERYPOWER      = null;
    private TimerTask            task_TMGETSPEED     = null;
    private TimerTask            task_POWER     = null;

    /**
     * mContext is cast to Activity in checkIsHaveNewFirmware, so callers of that path must pass an
     * Activity.
     */
    public MainPresenter(IMainView iMainView, Context mContext) {
        this.iMainView = iMainView;
        this.mContext = mContext;
    }

    @Override
    public void startBluetoothConnect() {
        // Handler() with no Looper uses the calling thread's looper, so this must be called from a
        // thread that has one. After one second, a connect is started only if the stored state is
        // 0, the same state from which clickConnectBluetooth starts a connect.
        new Handler().postDelayed(() -> {
            if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) == 0) {
                BluetoothLEService.connect();//开始自动搜索连接蓝牙
            }
        }, 1000);

    }

    @Override
    public void keepScreenOn(boolean on) {
        if (on) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A new lock is created on every call with true. The field keeps it so the false
            // branch can release it, and the null check makes repeated false calls do nothing.
            wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "==KeepScreenOn==");
            wakeLock.acquire();
        } else {
            // Clearing the field after release stops a later false call from releasing the same
            // lock twice.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Counts failed sends of the second inquiry. Starting from 0, failures raise it to 1, 2, 3
     * with a retry each time; the fourth failure reaches 4 and stops retrying, so at most four
     * sends happen. No shown code resets it, so later rounds continue from its current value.
     */
    private int secondQueryNum = 0;

    /**
     * Second step after initMotorInfo: it reads only A1, the speed limit. When Quick.isOpen is
     * false, it pushes speed, bike weight and load weight back to 25, 20 and 80 if they differ.
     * Every outcome ends in initMotorInfoSuc: accepted, refused, parse exception, or retries used
     * up.
     */
    private void secondInitMotorInfo() {
        System.out.println(secondQueryNum + "--------------------------------------)");
        ThreadPool.getInstance().addTask(() -> {
            String[] sendCodeMM1 = {"A1"};
            StringBuilder sendCode1 = new StringBuilder();
            for (int i = 0; i < sendCodeMM1.length; i++) {
                sendCode1.append(sendCodeMM1[i]);
            }
            // The first argument is the key "0C" plus the joined codes ("0CA1"), which the error
            // handler uses. The second is the framed inquiry built by CommandUtils.
            SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0C" + sendCode1.toString(), CommandUtils.getInquireCommand(sendCodeMM1));
            if (scr.isResult()) {
                try {
                    // Characters 6 to 8 of the answer hold the status. "01" means accepted, the
                    // same rule answerProcessNewProtocol applies.
                    String statusCode = StringHelper.subString(scr.getAnswerContent(), 6, 8);
                    if ("01".equals(statusCode)) {
                        MotorInfo motorInfo = App.getInstance().getMotorInfo();
                        HashMap map = CommandUtils.getInquireMap(scr.getAnswerContent());
                        for (Object key1 : map.keySet()) {
                            if (key1.equals("A1")) {
                                // Values arrive as hex text, so "19" is stored as 25 and "20" as
                                // 32.
                                L.e("限速：" + Integer.parseInt(String.valueOf(map.get(key1)), 16));
                                motorInfo.setSpeedLimit(Integer.parseInt(String.valueOf(map.get(key1)), 16));
                                if (!Quick.isOpen(mContext)) {
                                    // Retry counters for speed, bike weight and load weight, in
                                    // that order. They must be set here before the calls below,
                                    // because the failure path of limitBikeParams reads them. The
                                    // fixed-size list allows set but not add.
                                    limitBikeParamsResetMax = Arrays.asList(0, 0, 0);
                                    // With a limit of 32, a speed limit of 25 is sent. With 25 or
                                    // less, all three flags are false and limitBikeParams returns
                                    // without sending.
                                    limitBikeParams(motorInfo.getSpeedLimit() > 25, false, false);
                                    // The 50 ms pauses space out the separate limit tasks, each of
                                    // which enqueues its own Bluetooth send.
                                    boolean isBikeWeightChange = motorInfo.getBikeWeight() != 20.0f;
                                    if (isBikeWeightChange) {
                                        sleep(50);
                                        limitBikeParams(false, isBikeWeightChange, false);
                                    }
                                    boolean isLoadWeightChange = motorInfo.getLoadWeight() != 80.0f;
                                    if (isLoadWeightChange) {
                                        sleep(50);
                                        limitBikeParams(false, false, isLoadWeightChange);
                                    }
                                }
                            }
                        }
                        // Saved after the loop so the speed limit read above and any edits are
                        // kept even if no limit was sent.
                        App.getInstance().saveMotor(motorInfo);
                        initMotorInfoSuc();
                    } else {
                        initMotorInfoSuc();
                    }
                } catch (Exception e) {
                    initMotorInfoSuc();
                }
            } else {
                // Retries only when the send itself failed; a refused or unparsable answer goes
                // straight to initMotorInfoSuc.
                if (++secondQueryNum < 4) {
                    secondInitMotorInfo();
                } else {
                    initMotorInfoSuc();
                }
            }
        });
    }

    /**
     * The UI refresh and firmware check happen only while Bluetooth_STATE is Bluetooth_CONNECTED.
     */
    private void initMotorInfoSuc() {
        if (BluetoothLEService.Bluetooth_STATE == BluetoothLEService.Bluetooth_CONNECTED) {
            iMainView.refreshUI_All();
            checkIsHaveNewFirmware();
        }
    }

    /**
     * First step after connecting. One inquiry frame asks for fourteen codes, and each returned
     * code fills its MotorInfo field. Hex text becomes ints, for example "03" gives 3. On a
     * refused answer or a failed send, it calls itself again while the link stays connected, with
     * no count limit; each retry first waits one second on a worker.
     */
    @Override
    public void initMotorInfo() {
        // Skipped while the settings screen is in front. If looking up the current activity
        // throws, for example because none is recorded, the error is logged and the inquiry still
        // runs.
        try {
            if (CoreUtil.getCurrentActivity().getClass().getName().equals(SettingActivity.class.getName())) {
                L.e("TAG", "拦截");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e("TAG", "崩溃");
        }
        L.e("TAG", "执行");
        // The one-second sleep runs on the worker, so the caller returns at once.
        ThreadPool.getInstance().addTask(() -> {
            sleep(1000);
            // Order does not matter here, because the answer is read as a key-to-value map and
            // every key is matched on its own.
            String[] sendCodeMM1 = {"A5", "A6", "AB", "AC", "AE", "AF", "BA", "BB", "C3", "C4", "D0", "D1", "D2", "D3"};
            StringBuffer sendCode1 = new StringBuffer();
            for (int i = 0; i < sendCodeMM1.length; i++) {
                sendCode1.append(sendCodeMM1[i]);
            }
            SendCommandResult scr1 = BluetoothLEService.sendCommandByBluetooth("0C" + sendCode1.toString(), CommandUtils.getInquireCommand(sendCodeMM1));
            L.e("mainNewProtocolHH", "sendCode1 " + sendCode1 + " sendCodeMM1 = " + CommandUtils.getInquireCommand(sendCodeMM1) + " scr1 = " + scr1.toString());
            // A send that returns no result is handled in the outer else branch; a parse exception
            // below is only logged and stops the chain without reaching secondInitMotorInfo.
            if (scr1.isResult()) {
                try {
                    String statusCode = StringHelper.subString(scr1.getAnswerContent(), 6, 8);
                    // Only an accepted answer updates MotorInfo and moves on to the second
                    // inquiry.
                    if ("01".equals(statusCode)) {
                        MotorInfo motorInfo = App.getInstance().getMotorInfo();
                        HashMap map = CommandUtils.getInquireMap(scr1.getAnswerContent());
                        for (Object key : map.keySet()) {
                            if (key.equals("A5")) {
                                motorInfo.setPowerLevel(Integer.parseInt(String.valueOf(map.get(key)), 16));
                                L.e("mainNewProtocolHH", "powerLevel = " + Integer.valueOf(String.valueOf(map.get(key)), 16));
                            }
                            if (key.equals("A6")) {
                                motorInfo.setOverSpeedAlarm(Integer.parseInt(String.valueOf(map.get(key)), 16));
                                L.e("mainNewProtocolHH", "overSpeedAlarm = " + Integer.valueOf(String.valueOf(map.get(key)), 16));
                            }
                            if (key.equals("AB")) {
                                motorInfo.setCircumference(FormatUtil.str2Float(String.valueOf(map.get(key)), 3));
                            }
                            if (key.equals("AE")) {
                                motorInfo.setBikeWeight(Integer.parseInt(String.valueOf(map.get(key)), 16));
                            }
                            if (key.equals("AF")) {
                                motorInfo.setLoadWeight(Integer.parseInt(String.valueOf(map.get(key)), 16));
                            }
                            if (key.equals("BA")) {
                                motorInfo.setHardwareVersion(String.valueOf(map.get(key)));
                                L.e("mainTime", "hardWareVersion = " + String.valueOf(map.get(key)));
                            }
                            if (key.equals("BB")) {
                                motorInfo.setFirmwareVersion(String.valueOf(map.get(key)));
                                L.e("mainTime", "hardWareVersion = " + String.valueOf(map.get(key)));
                            }
                            if (key.equals("C3")) {
                                motorInfo.setStatusCode(String.valueOf(map.get(key)));
                            }
                            if (key.equals("C4")) {
                                motorInfo.setAssistantMode(String.valueOf(map.get(key)));
                            }
                            if (key.equals("D0")) {
                                String newString = StringUtil.string2Ascii(String.valueOf(map.get(key)));
                                motorInfo.setMotorSeries(newString);
                            }
                            if (key.equals("D1")) {
                                motorInfo.setBatteryRate(Integer.parseInt(String.valueOf(map.get(key)), 16));
                            }
                            if (key.equals("D2")) {
                                motorInfo.setUpHillAngle(FormatUtil.str2Float(String.valueOf(map.get(key)), 1));
                            }
                            if (key.equals("D3")) {
                                motorInfo.setUpHillPowerLevel(Integer.parseInt(String.valueOf(map.get(key)), 16));
                            }
                        }
                        // Saved before secondInitMotorInfo, which reads the same MotorInfo to
                        // compare weights and speed limit.
                        App.getInstance().saveMotor(motorInfo);
                        L.e("mainNewProtocolP", "bleMotorInfo = " + App.getInstance().getMotorInfo().toString());
                        // 第二次
                        secondInitMotorInfo();
                    } else {
                        // The connected check ends the retry loop once the link drops; otherwise a
                        // refusing motor would be queried again every second.
                        if (BluetoothLEService.Bluetooth_STATE == BluetoothLEService.Bluetooth_CONNECTED) {
                            initMotorInfo();
                            L.e("mainVBNM", "motor = ---------失败1--------");
                        }
                    }
                } catch (Exception e) {
                    L.e("mainNewProtocolHH = ", "error error = " + e.toString());
                }
            } else {
                // Same retry rule for a send that produced no result at all.
                if (BluetoothLEService.Bluetooth_STATE == BluetoothLEService.Bluetooth_CONNECTED) {
                    initMotorInfo();
                    L.e("mainVBNM", "motor = ---------失败2--------");
                }
            }
        });

    }

    /**
     * Time of the last connect-button click, used to drop clicks that come too fast.
     */
    long timeProhibitDoubleClick = 0;

    /**
     * Toggles the Bluetooth link from the button, using the stored state to decide: 1, 2 or 3
     * disconnects and resets the manual-lock button to -1, 0 starts a connect, and any other value
     * does nothing.
     */
    @Override
    public void clickConnectBluetooth() {
        // A click within 600 ms of the previous one is ignored, and the stamp still moves. Clicks
        // at 0, 500 and 1000 ms therefore act only once, because 1000 − 500 is under 600.
        if (System.currentTimeMillis() - this.timeProhibitDoubleClick < 600) {
            this.timeProhibitDoubleClick = System.currentTimeMillis();
            return;
        }
        this.timeProhibitDoubleClick = System.currentTimeMillis();
        L.e("main_HHHQWERT", "----------------------点击事件-----------------------");
        int bluetoothStatusPRESENTER = BaseActivity.getMotorDefault_bluetooth_connect_state(mContext);
        L.e("main_HHHQWERT", "bluetoothStatusPRESENTER = " + bluetoothStatusPRESENTER);
        PackageManager packageManager = App.getInstance().getPackageManager();
        // Without BLE support the method stops here. A missing adapter only shows a toast, and the
        // state switch below still runs.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            iMainView.showToast(IMainView.TOAST_COMM_BLE_NOT_SUPPORT);
            return;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager.getAdapter() == null) {
                iMainView.showToast(IMainView.TOAST_COMM_BLUETOOTH_NOT_OPEN);
            }
        }

        // 根据蓝牙当前状态区分点击事件
        if (bluetoothStatusPRESENTER == 2 || bluetoothStatusPRESENTER == 1 || bluetoothStatusPRESENTER == 3) {
            //点击断开连接
            BluetoothLEService.disConnect();
            L.e("main_HHHQWERT", "断开蓝牙连接---------------------------------------------");
            // 底部button按钮状态相应改变
            //手动锁车按钮设置未关
            iMainView.manualLockState(-1);
        } else if (bluetoothStatusPRESENTER == 0) {
            //点击开始连接
            BluetoothLEService.connect();
            L.e("main_HHHQWERT", "开始连接蓝牙---------------------------------------------");
        }
    }

    /**
     * Blocks the calling thread for about 350 ms. Each getter only enqueues a task, and the pauses
     * between them stagger the four inquiries so they do not reach the Bluetooth link at once.
     */
    @Override
    public void getInitData() {
        sleep(200);
        getCurrentTrip();
        sleep(50);
        getCurrentSpeed();
        sleep(50);
        getCurrentMcuTemperature();
        sleep(50);
        getCurrentBatteryPower();
    }

    /**
     * createTaskAndTimer runs first so a pool and tasks exist again after stopTimer set them to
     * null. The staggered first delays of 400 to 700 ms keep the first sends from arriving
     * together.
     */
    @Override
    public void startTimer() {
        createTaskAndTimer();
        // Without this flag a second call would schedule every task a second time on the same
        // pool.
        if (!isTimerStarted) {
            newScheduledThreadPool.scheduleAtFixedRate(task_TMGETMCUTEMPERATURE,400,VALUE_CURRENT_MCU_TEMPERATURE_PERIOD,TimeUnit.MILLISECONDS);//马达温度
            newScheduledThreadPool.scheduleAtFixedRate(task_TMGETTRIP,500,VALUE_CURRENT_TRIP_PERIOD,TimeUnit.MILLISECONDS);//获取当前里程
            newScheduledThreadPool.scheduleAtFixedRate(task_TMGETBATTERYPOWER,600,VALUE_CURRENT_BATTERY_POWER_PERIOD,TimeUnit.MILLISECONDS);//获取电压
            newScheduledThreadPool.scheduleAtFixedRate(task_TMGETSPEED,700,VALUE_CURRENT_SPEED_PERIOD,TimeUnit.MILLISECONDS);//电机测速
            newScheduledThreadPool.scheduleAtFixedRate(task_POWER,700,VALUE_CURRENT_POWER,TimeUnit.MILLISECONDS);//获取功率
            isTimerStarted = true;
        }
    }

    /**
     * Shutting down the executor stops further periodic runs, because a
     * ScheduledThreadPoolExecutor drops periodic tasks on shutdown by default. Inquiries already
     * queued on ThreadPool still run.
     */
    @Override
    public void stopTimer() {
        isTimerStarted = false;
        if (newScheduledThreadPool!= null) {
            newScheduledThreadPool.shutdown();
            newScheduledThreadPool = null;
        }
        // Tasks are set to null so createTaskAndTimer builds fresh ones; the executor will not
        // take a task that has already been scheduled on an executor now shut down.
        if (task_TMGETMCUTEMPERATURE != null) {
            task_TMGETMCUTEMPERATURE.cancel();
            task_TMGETMCUTEMPERATURE = null;
        }
        if (task_TMGETTRIP != null) {
            task_TMGETTRIP.cancel();
            task_TMGETTRIP = null;
        }
        if (task_TMGETBATTERYPOWER != null) {
            task_TMGETBATTERYPOWER.cancel();
            task_TMGETBATTERYPOWER = null;
        }
        if (task_TMGETSPEED != null) {
            task_TMGETSPEED.cancel();
            task_TMGETSPEED = null;
        }
        if (task_POWER != null) {
            task_POWER.cancel();
            task_POWER = null;
        }
    }

    /**
     * Runs the HTTP request on the calling thread, which is a ThreadPool worker when reached from
     * initMotorInfoSuc. Only the dialog work is posted to the UI thread. It needs both network and
     * a connected motor, because it sends the hardware and firmware versions read by
     * initMotorInfo.
     */
    @Override
    public void checkIsHaveNewFirmware() {
        if (NetWorkUtil.isNetworkAvailable((Activity) mContext) && BluetoothLEService.Bluetooth_STATE == BluetoothLEService.Bluetooth_CONNECTED) {
            // Any dialog from an earlier check is dismissed before the new request, so a stale
            // notice does not stay on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
                // The server is asked with the motor's current hardware and firmware versions, the
                // signature and the app language.
                Map<String, Object> param = new HashMap<>();
                param.put("hardwareVersion", App.getInstance().getMotorInfo().getHardwareVersion());
                param.put("firmwareVersion", App.getInstance().getMotorInfo().getFirmwareVersion());
                param.put("sign", Quick.sign());
                param.put("language", CommonUtil.getLanguageType(mContext));
                String source = HttpHelp.getData(RouteConstant.API_MOTOR_GET_FIRMWARE_NEW, param, false, mContext);
                String data1 = "hardwareVersion1 = " + App.getInstance().getMotorInfo().getHardwareVersion() + " firmwareVersion = " + App.getInstance().getMotorInfo().getFirmwareVersion() + " sign = " + Quick.sign() + " language = " + CommonUtil.getLanguageType(mContext) + " source = " + source;
                L.e("mainLanguage", "data1 = " + data1);
                L.e("mainLanguage", "1-----------------------------------");
                L.e("mainLanguage", "data = " + data1);

                // Only a source that HttpHelp.checkSource accepts is parsed; any other goes to the
                // toast in the else branch.
                if (HttpHelp.checkSource(source)) {
                    FirmwareVersion firmwareVersion = new Gson().fromJson(source, FirmwareVersion.class);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty firmwareVersion in the reply means there is nothing new,
                            // and no dialog is shown.
                            if (firmwareVersion != null && !"".equals(firmwareVersion.getFirmwareVersion())) {
                                View view = LayoutInflater.from(mContext).inflate(R.layout.view_new_firmware, null);
                                CustDialog.Builder builder = new CustDialog.Builder(mContext, view);
                                TextView tv_dialogFirmwareVersion = (TextView) view.findViewById(R.id.tv_dialogFirmwareVersion);
                                TextView tv_dialogUpdateContent = (TextView) view.findViewById(R.id.tv_dialogUpdateContent);
                                TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
                                TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
                                btn_cancel.setText(mContext.getString(R.string.xml_comm_gotIt));
                                // The dialog has only one button, relabelled as an
                                // acknowledgement; the OK button is hidden.
                                btn_ok.setVisibility(View.GONE);
                                tv_dialogFirmwareVersion.setText(mContext.getString(R.string.main_dialogFirmwareVersion) + firmwareVersion.getFirmwareVersion());
                                tv_dialogUpdateContent.setText(mContext.getString(R.string.main_dialogUpdateContent) + firmwareVersion.getAnnotation());
                                // Showing a window for a finishing activity fails on Android, so
                                // the dialog is skipped then.
                                if (!((Activity)mContext).isFinishing()) {
                                    // 创建Dialog
                                    if (dialog != null) {
                                        // When a dialog from an earlier check exists, that same
                                        // dialog object is shown again and the builder made above
                                        // is not used; only the first successful check creates
                                        // one.
                                        if (!dialog.isShowing()) {
                                            dialog.show();
                                            L.e("mainASDFGH", "-----------------");
                                        }
                                    } else {
                                        dialog = builder.create();
                                        dialog.show();
                                        L.e("mainASDFGH", "*****************");
                                    }

                                }
                            }
                        }
                    });
                } else {
                    // The toast text comes from HttpHelp.source2Message for the failed source.
                    iMainView.showToast(HttpHelp.source2Message(mContext, source));
                }
            }
        }

    /**
     * Sets the assistant mode through key C4. The progress is shown before the same-mode check, so
     * that check has to hide it again.
     */
    @Override
    public void clickChangeAssistantMode(String current) {
       // Drops the request while another change is pending or a progress view is already up.
       if (!isChanging && !CustomProgress.isShow()) {
            isChanging = true;
            iMainView.showProcess(IMainView.PROGRESS_CUT_ASSISTANT_MODE);
           // Compared with the mode stored in MotorInfo; answerProcessNewProtocol stores the new
           // mode when the motor accepts it.
           if (current.equals(App.getInstance().getMotorInfo().getAssistantMode())) {//模式相同时不再发送
               isChanging = false;
               iMainView.hideProcess();
               return;
           }
            ThreadPool.getInstance().addTask(() -> {
                String command = "0B" + "C4";
                L.e(CommandUtils.getSetCommand("C4", current));
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("C4", current));

                L.e("mainNewProtocol", "scr = " + scr.toString());
                // Cleared before the answer is handled, so a later request can start while the UI
                // is still refreshing.
                isChanging = false;
                iMainView.hideProcess();
                if (scr.isResult()) {
                        answerProcessNewProtocol(scr.getAnswerContent());
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                }
            });
        }
    }

    /**
     * Counts accepted uphill-angle requests; it is only read in log output.
     */
    int upHillGradientCount = 0;
    @Override
    public void zeroStart() {
        // Sends a prebuilt raw frame with sendData_bluetooth, so no SendCommandResult is checked
        // here. startTimerZeroStart calls this every 100 ms.
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                BluetoothLEService.sendData_bluetooth(StringUtil.string2Hex("7E050BD801C01B"));
            }
        });
    }

    /**
     * An interrupt is caught and printed, and Thread.sleep clears the interrupted status when it
     * throws, so callers cannot see that an interrupt happened.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取当前的行程信息的命令
     */
    private void getCurrentTrip() {
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // The key "0CB1" only matters on failure, and answerErrorNewProtocol has no case
                // for inquiry keys, so a failed poll shows nothing.
                String command = "0C" + "B1";
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"B1"}));
                L.e("timeCircle", "发送一个请求获取里程记录-------------------------------");
                if (scr.isResult()) {
                    answerProcessNewProtocol(scr.getAnswerContent());
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                }
            }
        });
    }

    /**
     * Reads C1; an accepted value is shown through the 0CC1 case, which folds readings of 100 or
     * more to negative values.
     */
    private void getCurrentMcuTemperature() {
        ThreadPool.getInstance().addTask(() -> {
                String command = "0C" + "C1";
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"C1"}));
                L.e("mainMCUTEMPERATE","发送一个温度------------------------------------------"+CommandUtils.getInquireCommand(new String[]{"C1"}));
                if (scr.isResult()) {
                    answerProcessNewProtocol(scr.getAnswerContent());
                    L.e("mainMCUTEMPERATE","温度正确得到");
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                    L.e("mainMCUTEMPERATE","温度错误得到"+scr.getAnswerContent());
                }
            }
        );
    }

    /**
     * 发送获取当前速度的命令
     */
    private void getCurrentSpeed() {
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String command = "0C" + "BF";
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"BF"}));
                if (scr.isResult()) {
                    answerProcessNewProtocol(scr.getAnswerContent());
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                }
            }
        });
    }

    /**
     * Reads D8 once a second while polling runs; the answer is handled in the 0CD8 case.
     */
    private void getCurPower() {
        ThreadPool.getInstance().addTask(() -> {
            // As with the other inquiries, a failed send finds no matching case in
            // answerErrorNewProtocol and is silent.
            String command = "0C" + "D8";
            SendCommandResult mSendCommandResult = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"D8"}));
            if (mSendCommandResult.isResult()) {
                answerProcessNewProtocol(mSendCommandResult.getAnswerContent());
            } else {
                answerErrorNewProtocol(command,mSendCommandResult.getErrorMessage());
            }
        });
    }

    /**
     * 发送获取当前电池电量
     */
    private void getCurrentBatteryPower() {
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String command = "0C" + "C0";
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"C0"}));
                L.e("mainCurrentBatteryPower","发送一个电压------------------------------------------"+CommandUtils.getInquireCommand(new String[]{"C0"}));
                if (scr.isResult()) {
                    answerProcessNewProtocol(scr.getAnswerContent());
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                }
            }
        });
    }

    /**
     * Builds the pool and each task only when its field is null, so it is cheap to call before
     * every startTimer and rebuilds everything after stopTimer.
     */
    private void createTaskAndTimer() {
        if(newScheduledThreadPool == null){
            newScheduledThreadPool = Executors.newScheduledThreadPool(4);
        }
        // Each task just calls an inquiry method that enqueues work on ThreadPool, so an executor
        // thread is free again almost at once.
        if (task_TMGETMCUTEMPERATURE == null) {
            task_TMGETMCUTEMPERATURE = new TimerTask() {
                public void run() {
                    getCurrentMcuTemperature();
                }
            };
        }
        if (task_TMGETTRIP == null) {
            task_TMGETTRIP = new TimerTask() {
                public void run() {
                    getCurrentTrip();
                }
            };
        }
        if (task_TMGETBATTERYPOWER == null) {
            task_TMGETBATTERYPOWER = new TimerTask() {
                public void run() {
                    getCurrentBatteryPower();
                }
            };
        }
        if (task_TMGETSPEED == null) {
            task_TMGETSPEED = new TimerTask() {
                public void run() {
                    getCurrentSpeed();
                }
            };
        }
        if (task_POWER == null) {
            task_POWER = new TimerTask() {
                public void run() {
                    getCurPower();
                }
            };
        }
    }

    /**
     * Sets the power level through key A5. The decimal string is parsed and converted with
     * FormatUtil.intToHex before framing. The accepted value is written back in the 0BA5 case, and
     * a failed send restores MainActivity.mOldPowerLevel through answerErrorNewProtocol.
     */
    @Override
    public void adjustPowerLevel(final String value) {
        if (!isChanging && !CustomProgress.isShow()) {
            isChanging = true;
            iMainView.showProcess(IMainView.PROGRESS_SET_POWER_LEVEL);
            ThreadPool.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    String command = "0B" + "A5";
                    // Blocks the worker until the motor answers or the send fails.
                    SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("A5", FormatUtil.intToHex(Integer.parseInt(value))));
                    // Progress and the busy flag are cleared, and the view is told the set
                    // finished, before the answer is read, whatever its result.
                    iMainView.hideProcess();
                    isChanging = false;
                    iMainView.refreshUI_setPowerLevelStatus(true);
                    if (scr.isResult()) {
                        answerProcessNewProtocol(scr.getAnswerContent());
                    } else {
                        answerErrorNewProtocol(command, scr.getErrorMessage());
                    }
                }
            });
        } else {
           // When busy, the slider is moved back and the view is told the request was not started.
           iMainView.refreshUI_powerLevel(MainActivity.mOldGradient);
           iMainView.refreshUI_setPowerLevelStatus(false);
        }
    }
    /**
     * Counts uphill-angle sends that have returned; it is only logged.
     */
    int upHillGradientDoneCount = 0;
    @Override
    public void adjustUpHillGradient(int value) {
        L.e("mainProgress", "-------------点击一个角度---------------"+isChanging+"---"+CustomProgress.isShow());
        if (!isChanging && !CustomProgress.isShow() && App.getInstance().getMotorInfo().getAssistantMode().equals("05")) {
            isChanging = true;
            iMainView.showProcess(IMainView.PROGRESS_SET_GRADIENT_UPHILL);
            L.e("mainProgress", "-------------显示一个角度---------------"+isChanging+ "" + upHillGradientCount++);
            // Values under 10 are raised to 10, so 7 is sent as 10.
            int finalValueInt = value < 10 ? 10 : value;
            ThreadPool.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // Adding 100 and taking the two characters after the leading digit keeps the
                    // two decimal digits: 25 gives "125" and then "25"; 10 gives "110" and then
                    // "10".
                    String newData = "" + (finalValueInt + 100);
                    String valueNew = StringHelper.subString(newData, 1, 3);
                    String command = "0B" + "D2";
                    SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("D2", FormatUtil.intToHex(Integer.parseInt(valueNew))));
                    iMainView.hideProcess();
                    isChanging = false;
                    L.e("mainProgress", "-------------消失一个角度---------------"+isChanging+ "" + upHillGradientDoneCount++);
                    if (scr.isResult()) {
                        answerProcessNewProtocol(scr.getAnswerContent());
                    } else {
                        answerErrorNewProtocol(command, scr.getErrorMessage());
                    }
                }
            });
        } else {
            iMainView.refreshUI_gradientAndPowerLevel(IMainView.OLD_UPHILL_GRADIENT, IMainView.CURRENT_UPHILL_POWER_LEVEL);
        }
    }

    /**
     * Counters for uphill power-level sends started and returned; both are only logged.
     */
    int upHillPowerLevelCount = 0;
    int upHillPowerLevelDoneCount = 0;
    /**
     * Sets the uphill power level through key D3, with the same mode "05" and busy gates as the
     * angle. There is no lower clamp here, so 3 becomes "103", then "03", and is sent as 3. A
     * refused or rejected request reverts only the level in the view.
     */
    @Override
    public void adjustUpHillPowerLevel(int value) {
        L.e("mainProgress", "-------------点击一个助力等级---------------"+isChanging+"---"+CustomProgress.isShow());
        if (!isChanging && !CustomProgress.isShow() && App.getInstance().getMotorInfo().getAssistantMode().equals("05")) {
            isChanging = true;
            iMainView.showProcess(IMainView.PROGRESS_SET_POWER_LEVEL_UPHILL);
            L.e("mainProgress", "-------------显示一个助力等级---------------"+isChanging+ "" + upHillPowerLevelCount++);
            ThreadPool.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    String newData = "" + (value + 100);
                    String valueNew = StringHelper.subString(newData, 1, 3);
                    String command = "0B" + "D3";
                    SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("D3", FormatUtil.intToHex(Integer.parseInt(valueNew))));
                    iMainView.hideProcess();
                    isChanging = false;
                    L.e("mainProgress", "-------------消失一个助力等级---------------"+isChanging+ "" + upHillPowerLevelDoneCount++);
                    if (scr.isResult()) {
                        answerProcessNewProtocol(scr.getAnswerContent());
                    } else {
                        answerErrorNewProtocol(command, scr.getErrorMessage());
                    }
                }
            });
        } else {
            // On rejection the angle stays current and only the level is reverted to its old
            // value.
            iMainView.refreshUI_gradientAndPowerLevel(IMainView.CURRENT_UPHILL_GRADIENT, IMainView.OLD_UPHILL_POWER_LEVEL);
        }
    }

    /**
     * Opens a rename dialog filled with the stored motor name. The cursor is placed at the end of
     * the text so typing appends to it.
     */
    @Override
    public void alertBikeName() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alert_account, null);
        CustDialog.Builder builder = new CustDialog.Builder(mContext, view);
        final EditText et_bikeName = (EditText) view.findViewById(R.id.et_bikeName);
        et_bikeName.setText(App.getInstance().getMotorInfo().getMotorName());
        Editable etext = et_bikeName.getText();
        Selection.setSelection(etext, etext.length());
        builder.setOKDialogButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String bikeName = et_bikeName.getText().toString();
                // An empty name does nothing, and the dialog is not dismissed in this branch.
                if (bikeName != null && !"".equals(bikeName)) {
                    //更改电单车的名字
                    dialog.dismiss();
                    // The name is only sent over a live link; otherwise a toast explains why
                    // nothing happened.
                    if (BluetoothLEService.Bluetooth_STATE != BluetoothLEService.Bluetooth_CONNECTED) {
                        iMainView.showToast(IMainView.TOAST_BLE_IS_NOT_CONNECT);
                        return;
                    }
                    iMainView.showProcess(IMainView.PROGRESS_DEFAULT);
                    // The name is sent wrapped in square brackets, and the confirmation arrives
                    // asynchronously through BluetoothLEService.BLE_NAME.
                    BluetoothLEService.sendChangeMotorName_bluetooth("[" + bikeName + "]");
                    long currentTime = System.currentTimeMillis();
                    // Polls every 100 ms for up to 3 s inside the click handler, so the thread
                    // that runs the listener is blocked meanwhile. On a match the marker is
                    // cleared so the next rename waits for a fresh one; on timeout only the
                    // progress is hidden and the old name is kept.
                    while (true) {
                        if (BluetoothLEService.BLE_NAME.equals("53554343455353")) {
                            BluetoothLEService.BLE_NAME = "";
                            iMainView.refreshUI_setTitle(bikeName);
                            //更新车辆信息
                            App.getInstance().getMotorInfo().setMotorName(bikeName);
                            iMainView.hideProcess();
                            break;
                        }
                        if (System.currentTimeMillis() - currentTime > 3000) {
                            iMainView.hideProcess();
                            break;
                        }
                        sleep(100);
                    }
                }
            }
        });
        final Dialog dialog = builder.create();
        // showSoftInput needs the EditText to be in a displayed window, so the keyboard is
        // requested only once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_bikeName, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    /**
     * Clears the stored mileage through key A8 with an empty value. Unlike the other setters, it
     * sets isChanging without first checking it or the progress view.
     */
    @Override
    public void longClickClearMileage() {
        isChanging = true;
        iMainView.showProcess(IMainView.PROGRESS_CLEAR_RECORD);
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String command = "0B" + "A8";
                // On acceptance the 0BA8 case asks for the trip again, so the cleared figures
                // appear right away.
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("A8", ""));
                iMainView.hideProcess();
                isChanging = false;
                if (scr.isResult()) {
                    answerProcessNewProtocol(scr.getAnswerContent());
                } else {
                    answerErrorNewProtocol(command,scr.getErrorMessage());
                }
            }
        });
    }

    /**
     * true starts the automatic cadence-sensor connect; false shows the connecting state and asks
     * TapingService to disconnect.
     */
    @Override
    public void tapingConn(Boolean conn) {
        if (conn) {
            tapingAutoConn();
        } else {
            iMainView.tapingConning();
            TapingService.getInstance().disConnTaping();
        }
    }

    /**
     * When TapingService.unConnTaping() returns true, the button shows not connected and no
     * connect is tried. Otherwise a connect starts with an empty argument, and the callback only
     * prints the battery level.
     */
    @Override
    public void tapingAutoConn() {
        if (TapingService.getInstance().unConnTaping()) {
            iMainView.tapingConn(false);
        } else {
            iMainView.tapingConning();
            TapingService.getInstance().connTaping("", battery -> System.out.println("踏频设备连接成功! 电量：" + battery));
        }
    }

    /**
     * Registers both TapingService listeners. Call it once the view is ready, because both
     * callbacks drive the view and the Bluetooth link.
     */
    @Override
    public void tapingListener() {
        // Each state change updates the button and posts a DB set frame, "01" for connected and
        // "00" for not, on the RxBus tag "zwpIns".
        TapingService.getInstance().setConnStateListener(connState -> {
            System.out.println("踏频连接状态" + connState);
            // 主界面按钮
            iMainView.tapingConn(connState);
            RxBusUtil.post(CommandUtils.getSetCommand("DB", connState ? "01" : "00"), "zwpIns");
        });
        // 踏频数值
        TapingService.getInstance().setTapingListener(cadence -> {
            System.out.println("踏频值" + cadence);
            // The cadence becomes lowercase hex padded to two digits: 9 gives "09" and 90 gives
            // "5a". Values above 255 keep all their digits.
            String hex = Integer.toHexString(cadence);
            String command = CommandUtils.getSetCommand("DA", hex.length() == 1? "0" + hex : hex);
            // 发送数据指令
            System.out.println(command);
            // The DA frame is sent raw on a worker, so the listener thread never waits on
            // Bluetooth.
            ThreadPool.getInstance().addTask(() -> BluetoothLEService.sendData_bluetooth(StringUtil.string2Hex(command)));
        });
    }


    /**
     * Splits an answer frame into key, value and status, then hands each part to the
     * three-argument overload. Frames whose type is neither "0C" nor "0B" are ignored.
     */
    private void answerProcessNewProtocol(String answerContent) {
        // Characters 4 to 6 hold the frame type and 6 to 8 hold the status shared by every value
        // in the frame.
        String command = StringHelper.subString(answerContent, 4, 6);
        String result = StringHelper.subString(answerContent, 6, 8);
        // An inquiry answer can carry several codes, so each map entry is dispatched as "0C" plus
        // its code, all with the one status.
        if ("0C".equals(command)) {
            HashMap map = CommandUtils.getInquireMap(answerContent);
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                answerProcessNewProtocol("0C" + key.toString(), value.toString(), result);
            }
        } else if ("0B".equals(command)) {
            // For a set answer laid out as four header characters, "0B", "01", "A5", "03" and four
            // trailing characters, this gives type "0BA5", data "03" and status "01". The final
            // four characters are never passed on.
            String type = command + StringHelper.subString(answerContent, 8, 10);
            String data = StringHelper.subString(answerContent, 10, answerContent.length() - 4);
            answerProcessNewProtocol(type, data, result);
        }
    }

    /**
     * 处理收到的蓝牙指令返回结果，根据解析出的指令名，内容，结果进行处理
     *
     * @param commandKey    指令类型
     * @param commandValue  指令内容
     * @param answerResult  指令结果
     */
    private void answerProcessNewProtocol(String commandKey, String commandValue, String answerResult) {
        // Unknown keys fall through without effect. That covers inquiry codes polled here without
        // a case and set keys with no UI follow-up.
        switch (commandKey) {
            case "0BA5":
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    int powerLevel;
                    // Both branches parse the whole value as hex in the same way; the first
                    // character only picks the log label.
                    String flag = StringHelper.subString(commandValue, 0, 1);
                    if ("0".equals(flag)) {
                        powerLevel = Integer.parseInt(commandValue, 16);
                        App.getInstance().getMotorInfo().setPowerLevel(powerLevel);
                        L.e("mainProgress_Q", "flag1 = " + powerLevel);
                    } else {
                        powerLevel = Integer.parseInt(commandValue, 16);
                        App.getInstance().getMotorInfo().setPowerLevel(powerLevel);
                        L.e("mainProgress_Q", "flag2 = " + powerLevel);
                    }
                    L.e("TAG", "-------" + powerLevel);
                    iMainView.refreshUI_powerLevel(powerLevel);
                } else {     //失败
                    iMainView.showToast(IMainView.TOAST_ADJUST_POWER_LEVEL_FAIL);
                    // A refused level puts the slider back to the value stored before the change.
                    iMainView.refreshUI_powerLevel(MainActivity.mOldPowerLevel);
                    L.e("mainProgress_Q", "mOldPowerLevel1 = " + MainActivity.mOldPowerLevel);
                }
                break;
            case "0BA8": //清除里程
                if ("01".equals(answerResult)) {
                    // A new trip inquiry follows a successful clear so the view shows the reset
                    // figures.
                    getCurrentTrip();
                } else {
                    iMainView.showToast(mContext.getString(R.string.record_clearRecordFail));
                }
                break;
            case "0BD9":
                if ("01".equals(answerResult)) {
                    iMainView.refreshUI_setZeroStart();
                } else {
                    iMainView.showToast(mContext.getString(R.string.toast_setZeroStartFail));
                }
                break;
            case "0CB1":
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    // The value starts with four characters that are skipped, then six one-byte
                    // length fields, each a byte count doubled to get hex characters. After them
                    // come the fields in the same order. Only the first three, total mileage, trip
                    // mileage and trip time, are read.
                    try {
                        int zongMileageStartIndex = 4;
                        // A length byte of "04" means 4 bytes, which is 8 hex characters.
                        int zongMileageLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex, zongMileageStartIndex + 2), 16) * 2;
                        int tripMileageLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex + 2, zongMileageStartIndex + 4), 16) * 2;
                        int currentTripTimeLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex + 4, zongMileageStartIndex + 6), 16) * 2;
                        int totalTripTimeLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex + 6, zongMileageStartIndex + 8), 16) * 2;
                        int zongConsumElectricityLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex + 8, zongMileageStartIndex + 10), 16) * 2;
                        int tripConsumElectricityLength = Integer.parseInt(StringHelper.subString(commandValue, zongMileageStartIndex + 10, zongMileageStartIndex + 12), 16) * 2;
                        L.e("mainRecord", "currentMileageNum = " + zongMileageLength + " upHillMileageNum = " + tripMileageLength + " ridingTimeNum = " + currentTripTimeLength + " upHillRidingTimeNum = " + totalTripTimeLength + " consumeJouleNum = " + zongConsumElectricityLength + " upHillRidingJouleNum = " + tripConsumElectricityLength);
                        // Skips the six length bytes (12 characters). With every length at 8,
                        // total mileage sits at 16 to 24, trip mileage at 24 to 32, and trip time
                        // at 32 to 40.
                        zongMileageStartIndex += 12;
                        String currentMileage = StringHelper.subString(commandValue, zongMileageStartIndex, zongMileageStartIndex + zongMileageLength);
                        L.e("mainRecord", "currentMileage = " + currentMileage);
                        // Each field is hex text turned into a long with
                        // CommonUtil.parseLongErrorWithZero.
                        long currentMileageL = CommonUtil.parseLongErrorWithZero(currentMileage, 16);
                        zongMileageStartIndex = zongMileageStartIndex + zongMileageLength;
                        String currentTripMileage = StringHelper.subString(commandValue, zongMileageStartIndex, zongMileageStartIndex + tripMileageLength);
                        L.e("mainRecord", "currentMileage = " + currentMileage);
                        long currentTripMileageL = CommonUtil.parseLongErrorWithZero(currentTripMileage, 16);
                        zongMileageStartIndex = zongMileageStartIndex + tripMileageLength;
                        String currentTripTime = StringHelper.subString(commandValue, zongMileageStartIndex, zongMileageStartIndex + currentTripTimeLength);
                        L.e("mainRecord", "ridingTime = " + currentTripTime);
                        long currentTripTimeL = CommonUtil.parseLongErrorWithZero(currentTripTime, 16);
                        // The last three fields are read only to advance past them implicitly; the
                        // view gets just the three values parsed here.
                        iMainView.refreshUI_trip(currentMileageL, currentTripMileageL, currentTripTimeL);
                    } catch (Exception e) {
                        L.e("mainRecord", "error = " + e.toString());
                    }
                }
                break;
            case "0CD8":            // 刷新功率
                // Empty power values are skipped, because Integer.parseInt would throw on them.
                if ("01".equals(answerResult) && EmptyUtil.isNotEmptys(commandValue)) {
                    int power = Integer.parseInt(commandValue, 16);
                    iMainView.renderPowerValue(power);
                }
                break;
            case "0CBF":            // 刷新速度
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    Float speed = FormatUtil.str2Float(commandValue, 1);
                    iMainView.refreshUI_currentSpeed(speed);
                }
                break;
            case "0CC0":            // 刷新电池电量
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    // The voltage is turned into a remaining-charge fraction with the table in
                    // voltage2Electric before display.
                    Float voltage = FormatUtil.str2Float(commandValue, 1);
                    iMainView.refreshUI_currentElectric(voltage2Electric(voltage));

                }
                break;
            case "0CC1":            // 刷新电机温度
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    // A reading of 100 or more is folded by taking 100 minus it, so 105 is shown
                    // as -5.
                    Float temperature = FormatUtil.str2FloatWithSign(commandValue, 1);
                    if (temperature >= 100) {
                        temperature = 100 - temperature;
                    }
                    iMainView.refreshUI_currentTemperature(temperature);
                }
                break;
            case "0BC4":            // 切换助力模式成功
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    MotorInfo motorInfo = App.getInstance().getMotorInfo();
                    // The new mode is saved so later same-mode checks and the "05" gates for the
                    // uphill settings see it.
                    motorInfo.setAssistantMode(commandValue);
                    App.getInstance().saveMotor(motorInfo);
                    iMainView.refreshUI_assistantMode(commandValue);
                }
                break;
            // The angle is stored only when the motor accepts it; a refusal is reported as a failed
            // send is.
            case "0BD2":
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    App.getInstance().getMotorInfo().setUpHillAngle(FormatUtil.str2Float(commandValue, 1));
                } else {
                    iMainView.showToast(IMainView.TOAST_ADJUST_GRADIENT_FAIL);  //  设置陡坡角度失败
                }
                break;
            // Like 0BD2.
            case "0BD3":
                L.e("mainNewProtocol", "key = " + commandKey + " value = " + commandValue + " answerResult = " + answerResult);
                if ("01".equals(answerResult)) {
                    App.getInstance().getMotorInfo().setUpHillPowerLevel(Integer.parseInt(commandValue, 16));
                } else {
                    iMainView.showToast(IMainView.TOAST_ADJUST_POWER_LEVEL_FAIL);  //  设置陡坡助力等级失败
                }
                break;
        }
    }

    /**
     * Schedules zeroStart at once and then every 100 ms. A Timer cannot be reused after cancel, so
     * a null field is replaced by a new one. Calling this twice adds a second repeating task to
     * the same timer.
     */
    @Override
    public void startTimerZeroStart() {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e("mainHHH", "timer execute ---- ---- ---- ---- ----");
                zeroStart();
            }
        }, 0, 100);
    }

    /**
     * Cancelling discards every task on the timer; setting it to null lets the next start create a
     * fresh one.
     */
    @Override
    public void stopTimerZeroStart() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 指令发送失败时，刷新UI显示
     */
    private void answerErrorNewProtocol(String commandKey, String errorMessage) {
        // Only set keys have cases. Failed inquiries and a failed mileage clear ("0BA8") leave the
        // UI unchanged.
        switch (commandKey) {
            case "0BC4":
                L.e("mainNewProtocol", "key = " + commandKey + " errorMessage = " + errorMessage);
                iMainView.showToast(errorMessage);  //  设置助力模式失败
                break;
            case "0BA5":
                L.e("mainNewProtocol", "key = " + commandKey + " errorMessage = " + errorMessage);
                iMainView.refreshUI_powerLevel(MainActivity.mOldPowerLevel);
                iMainView.showToast(errorMessage);
                break;
            case "0BD2":
                L.e("mainNewProtocol", "key = " + commandKey + " errorMessage = " + errorMessage);
                iMainView.showToast(IMainView.TOAST_ADJUST_GRADIENT_FAIL);  //  设置陡坡角度失败
                break;
            case "0BD3":
                L.e("mainNewProtocol", "key = " + commandKey + " errorMessage = " + errorMessage);
                iMainView.showToast(IMainView.TOAST_ADJUST_POWER_LEVEL_FAIL);  //  设置陡坡助力等级失败
                break;
            case "0BD9":
                iMainView.showToast(IMainView.TOAST_SET_ZERO_ERROR);  //  设置或取消零起步失败
                break;
        }
    }

    /**
     * Maps a voltage to a charge fraction from 0 to 1 using the table below. -9999 marks "no exact
     * match yet", and 999 and -999 are the fallbacks when no higher or lower key exists.
     */
    private double voltage2Electric(double voltage) {
        double leftElectric = -9999;
        double rightElectric = 999;
        double lowerElectric = -999;
        double resultElectric;
        // Readings of 41.5 V or more count as full and 24 V or less as empty, unless an exact
        // table entry replaces the value in the first loop.
        if (voltage >= 41.5) {
            leftElectric = 1;
        }
        if (voltage <= 24) {
            leftElectric = 0;
        }
        // Exact lookup by comparing doubles; only a voltage equal to a table key, such as 38.19,
        // matches.
        for (int i = 0; i < key.length; i++) {
            double received = Double.valueOf(key[i].toString());
            if (received == voltage) {
                leftElectric = dict.get(key[i]);
                break;
            }
        }
        // Ascending scan for the first key above the voltage, and the descending scan below finds
        // the last key under it; both rely on key being sorted.
        for (int i = 0; i < key.length; i++) {
            double received = Double.valueOf(key[i].toString());
            if (received > voltage) {
                rightElectric = dict.get(key[i]);
                break;
            }
        }
        for (int i = key.length - 1; i >= 0; i--) {
            double received = Double.valueOf(key[i].toString());
            if (received < voltage) {
                lowerElectric = dict.get(key[i]);
                break;
            }
        }
        // 无精确值时取上下相邻电压对应电量的平均值
        resultElectric = leftElectric == -9999 ? (rightElectric + lowerElectric) / 2 : leftElectric;
        // For 38.0 V there is no exact entry. The next key up, 38.19, gives 0.7231 and the next
        // down, 37.97, gives 0.6923, so the result is their average, 0.7077.
        return resultElectric;
    }

    /**
     * Voltage to remaining-charge table. A HashMap keeps no order, so the sorted key array below
     * is used for scanning. Two voltages, 28.4 and 27.4, share the same fraction.
     */
    static Map<Double, Double> dict = new HashMap<>();

    static {
        // 电压与剩余电量对应表
        dict.put(41.5, 1.0);
        dict.put(41.0, 0.99);
        dict.put(40.28, 0.9692);
        dict.put(39.95, 0.9385);
        dict.put(39.69, 0.9077);
        dict.put(39.44, 0.8769);
        dict.put(39.21, 0.8462);
        dict.put(38.98, 0.8154);
        dict.put(38.72, 0.7846);
        dict.put(38.45, 0.7538);
        dict.put(38.19, 0.7231);
        dict.put(37.97, 0.6923);
        dict.put(37.7, 0.6615);
        dict.put(37.47, 0.6308);
        dict.put(37.2, 0.6);
        dict.put(36.91, 0.5692);
        dict.put(36.57, 0.5385);
        dict.put(36.22, 0.5077);
        dict.put(35.9, 0.4769);
        dict.put(35.6, 0.4462);
        dict.put(35.36, 0.4154);
        dict.put(35.14, 0.3846);
        dict.put(34.96, 0.3538);
        dict.put(34.8, 0.3231);
        dict.put(34.62, 0.2923);
        dict.put(34.42, 0.2615);
        dict.put(34.13, 0.2308);
        dict.put(33.79, 0.2);
        dict.put(33.37, 0.1692);
        dict.put(32.52, 0.1385);
        dict.put(30.12, 0.1077);
        dict.put(28.4, 0.0769);
        dict.put(27.4, 0.0769);
        dict.put(26.0, 0.0369);
        dict.put(25.0, 0.0169);
        dict.put(24.0, 0.0);
    }

    /**
     * Static initialisers run in text order, so this line must stay after the block that fills
     * dict; placed earlier, it would copy an empty key set. The next block then sorts the Double
     * keys in ascending order.
     */
    static Object[] key = dict.keySet().toArray();

    static {
        // 升序排列
        Arrays.sort(key);
    }

    /**
     * Failure counts per limited parameter: index 0 speed, 1 bike weight, 2 load weight. It must
     * be set before a failing limitBikeParams call reaches its retry path.
     */
    private List<Integer> limitBikeParamsResetMax;

    /**
     * Sends one limit on a worker: speed 25 (A1), bike weight 20 (AE) or load weight 80 (AF). If
     * several flags are true, the later check wins, so load weight beats bike weight and bike
     * weight beats speed. With all flags false it returns without sending.
     */
    @Override
    public void limitBikeParams(Boolean isSpeed, Boolean isBikeWeight, Boolean isLoadWeight) {
        ThreadPool.getInstance().addTask(() -> {
            String command = "";
            int value = 0;
            if (isSpeed) {
                value = 25;
                command = "A1";
            }
            if (isBikeWeight) {
                value = 20;
                command = "AE";
            }
            if (isLoadWeight) {
                value = 80;
                command = "AF";
            }
            if (command.equals("") || command.isEmpty() || value == 0) {
                return;
            }
            // The value is hex-encoded before framing, and the key "0B" plus the code identifies
            // the send.
            SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0B" + command, CommandUtils.getSetCommand(command, FormatUtil.intToHex(value)));
            // Success needs a sent frame, an answer longer than 8 characters, and status "01" at
            // characters 6 to 8; anything else counts as a failure.
            if (scr.isResult() && scr.getAnswerContent().length() > 8 && scr.getAnswerContent().substring(6, 8).equals("01")) {
                System.out.println("限制参数成功成功" + scr.getAnswerContent() + isSpeed + isBikeWeight + isLoadWeight);
                // Only the in-memory MotorInfo fields are updated here; this path does not call
                // saveMotor.
                MotorInfo motorInfo = App.getInstance().getMotorInfo();
                if (isSpeed) {
                    motorInfo.setSpeedLimit(25);
                }
                if (isBikeWeight) {
                    motorInfo.setBikeWeight(20);
                }
                if (isLoadWeight) {
                    motorInfo.setLoadWeight(80);
                }
            } else {
                // The counter index follows the same flag precedence as the sends above, except
                // that bike weight is tested before load weight.
                int index = 0;  //重试计数下标

                if (isBikeWeight) {
                    index = 1;
                } else if (isLoadWeight) {
                    index = 2;
                }

                // A failed send is retried while its counter is 5 or less. Counts 0 to 5 each
                // allow one more try, so a parameter is sent at most seven times.
                System.out.println(limitBikeParamsResetMax.get(index) + "限制参数成功失败" + isSpeed + isBikeWeight + isLoadWeight);
                //失败
                if (limitBikeParamsResetMax.get(index) <= 5) {
                    //失败次数自增
                    limitBikeParamsResetMax.set(index, limitBikeParamsResetMax.get(index) + 1);
                    limitBikeParams(isSpeed, isBikeWeight, isLoadWeight);
                }
            }
        });
    }
    /**
     * The lost-mode dialog. It is built once in showLostDialog and cleared only when
     * modifyServerLostState succeeds.
     */
    private AlertDialog lostDialog;
    /**
     * Sends A0 = 01 on the calling thread and blocks it until the send returns. Only a failed send
     * is reported; the status in the motor's answer is not checked.
     */
    @Override
    public void lockCommand(String errorInfo) {
        String command = "0B" + "A0";
        SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("A0", "01"));
        L.e("mainNewProtocol", "lock command scr = " + scr.toString());
        if (!scr.isResult()) {
            iMainView.lockError(errorInfo);
        }
    }

    /**
     * Sends A0 = 00 on the calling thread between showing and hiding progress code 103. It reports
     * success or failure to the view by whether the send produced a result.
     */
    @Override
    public void unLockCommand(String email, String errorInfo) {
        iMainView.showProcess(103);
        String command = "0B" + "A0";
        SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getSetCommand("A0", "00"));
        L.e("mainNewProtocol", "un lock command scr = " + scr.toString());
        iMainView.hideProcess();
        if (scr.isResult()) {
            iMainView.unLockSuc(email, errorInfo);
        } else {
            iMainView.unLockError(email, errorInfo);
        }
    }

    /**
     * Asks the server whether this bike is marked lost. It needs a non-empty Bluetooth address
     * from App.getBa() and a live connection, and returns silently otherwise.
     */
    @Override
    public void getLostState() {
        String ba = App.getBa();
        if (ba == null || ba.isEmpty() || !Quick.isConnected()) {
            return;
        }
        // The request runs on a worker. Location comes from the last values stored under the
        // TEMP_AMAP_LOCATION keys, which may be empty.
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> p = new HashMap<>();
            p.put("bluetoothAddress", ba);
            p.put("appKind", Quick.codeName());
            p.put("language", Quick.languageCode(mContext));
            p.put("deviceInfo", "AppInfo：" + AppUtil.getAppInfo().toString() + "DeviceInfo：" + SystemUtil.getDeviceInfo());
            p.put("longitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LON"));
            p.put("latitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
            p.put("sign", Quick.sign());
            String data = HttpHelp.getData("api/lost/get_lostdetail_onlost", p, false, mContext);
            L.e("TAG", "lost info : " + data);
            iMainView.hideProcess();
            try {
                LostInfoBean source = new Gson().fromJson(data, LostInfoBean.class);
                // Only a status of exactly "lost" notifies the view and uploads device details;
                // any other reply is just logged.
                if (EmptyUtil.isNotEmptys(source, source.getLostStatus()) && source.getLostStatus().equals("lost")) {
                    iMainView.isLostState(source);
                    upDevInfo();
                } else {
                    L.e("未遗失");
                }
            } catch (Exception e) {
                // A body that does not parse is dropped without any message to the user.
                return;
            }
        });
    }

    /**
     * Uploads device, IP and location details for a lost bike. The server reply is only logged.
     */
    @Override
    public void upDevInfo() {
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> p = new HashMap<>();
            p.put("bluetoothAddress", App.getBa());
            p.put("appKind", Quick.codeName());
            p.put("language", Quick.languageCode(mContext));
            p.put("deviceInfo", "AppInfo：" + AppUtil.getAppInfo().toString() + "DeviceInfo：" + SystemUtil.getDeviceInfo());
            p.put("ipAddress", SystemUtil.getIPAddress(true));
            p.put("longitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LON"));
            p.put("latitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
            p.put("sign", Quick.sign());
            L.e("TAG", "up device info of lost mode     " + HttpHelp.getData("api/lost/set_lostconnect_insert", p, false, mContext));
        });
    }

    /**
     * Builds and shows the lost-mode dialog only when none exists. While one is kept, later calls
     * with new data only hide the progress.
     */
    @Override
    public void showLostDialog(LostInfoBean source) {
        iMainView.hideProcess();
        if (lostDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_lost_info, null, false);
            ((TextView) view.findViewById(R.id.mac_tv)).setText(mContext.getString(R.string.ble_add) + ": " + source.getBluetoothAddress());
            ((TextView) view.findViewById(R.id.tel_tv)).setText(mContext.getString(R.string.service_tel) + ": " + source.getSellerPhone());
            ((TextView) view.findViewById(R.id.msg_tv)).setText(source.getMessage().trim());
            final EditText et = (EditText) view.findViewById(R.id.et);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.lost_mode)).setView(view);
            // The button is created without a listener and wired after show. A click therefore
            // does not close the dialog, which stays up until verification succeeds and
            // modifyServerLostState cancels it.
            builder.setPositiveButton(mContext.getString(R.string.lost_un_lock), null);
            lostDialog = builder.create();
            // The dialog cannot be cancelled, and the key listener also consumes the search key,
            // so the user must unlock to leave it.
            lostDialog.setCancelable(false);
            lostDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH);
            // AlertDialog.getButton returns buttons only after show, so the styling and listener
            // steps must come after this call.
            lostDialog.show();
            lostDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(mContext, R.style.MyAlertDialog);
            lostDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextAppearance(mContext, R.style.MyAlertDialog);
            // An empty address shows a hint toast; otherwise the email is sent for server
            // verification.
            Button button = lostDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String email = et.getText().toString().trim();
                if (EmptyUtil.isEmpty(email)) {
                    ToastUtil.showShortToast(mContext, mContext.getString(R.string.lost_et_hint));
                } else {
                    verifyLostEmail(email);
                }
            });
        }
    }

    /**
     * Checks the email against the server record for this bike, showing progress code 102. Success
     * hands the email to the view, which is expected to continue the unlock. A false result shows
     * the server's message, and an unparsable reply shows the generic HTTP error.
     */
    @Override
    public void verifyLostEmail(String email) {
        iMainView.showProcess(102);
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> p = new HashMap<>();
            p.put("bluetoothAddress", App.getBa());
            p.put("email", email);
            p.put("sign", Quick.sign());
            String data = HttpHelp.getData("api/lost/Get_LostDetail_CheckEmail", p, false, mContext);
            L.e("TAG", "verify lost psw : " + data);
            iMainView.hideProcess();
            try {
                VerifyLostPswBean source = new Gson().fromJson(data, VerifyLostPswBean.class);
                if (source.isResult()) {
                    iMainView.lostEmailCheckSuc(email);
                } else {
                    ToastUtil.showShortToast(mContext, source.getMessage());
                }
            } catch (Exception e) {
                ToastUtil.showShortToast(mContext, mContext.getString(R.string.toast_comm_httpError));
            }
        });
    }

    /**
     * Tells the server the bike is found, showing progress code 104. On success it closes the lost
     * dialog and sets the field to null, so a later lost state builds a new dialog.
     */
    @Override
    public void modifyServerLostState(String email) {
        iMainView.showProcess(104);
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> p = new HashMap<>();
            p.put("bluetoothAddress", App.getBa());
            p.put("email", email);
            p.put("sign", Quick.sign());
            String data = HttpHelp.getData("api/lost/set_lostdetail_found", p, false, mContext);
            L.e("TAG", "verify lost psw : " + data);
            iMainView.hideProcess();
            try {
                VerifyLostPswBean source = new Gson().fromJson(data, VerifyLostPswBean.class);
                if (source.isResult()) {
                    // Cancelling and clearing the field together stops showLostDialog from
                    // treating a closed dialog as still present.
                    if (lostDialog != null) {
                        lostDialog.cancel();
                        lostDialog = null;
                    }
                    iMainView.unLockModifyStateSuc();
                    iMainView.hideProcess();
                    ToastUtil.showShortToast(mContext, mContext.getString(R.string.un_lock_suc));
                } else {
                    ToastUtil.showShortToast(mContext, source.getMessage());
                }
            } catch (Exception e) {
                ToastUtil.showShortToast(mContext, mContext.getString(R.string.toast_comm_httpError));
            }
        });
    }

    /**
     * Shows the locking state, waits 200 ms on the UI thread, then runs the blocking A0 inquiry on
     * a new thread so the UI thread never waits on Bluetooth.
     */
    @Override
    public void queryLockState() {
        // 手动上锁查询当前锁车状态
        iMainView.manualLockIng();
        HandlerUtil.runOnUiThreadDelay(() -> {
            String command = "0C" + "A0";
            new Thread(() -> {
                // Locked (1) needs an answer longer than 14 characters, status "01" at 6 to 8, and
                // value "01" at 12 to 14. A failed send, a refusal or any other value reports
                // unlocked (0).
                SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth(command, CommandUtils.getInquireCommand(new String[]{"A0"}));
                // 取到锁车状态
                if (scr.isResult() && scr.getAnswerContent().length() > 14 && scr.getAnswerContent().substring(6, 8).equals("01") && scr.getAnswerContent().substring(12, 14).equals("01")) {
                    iMainView.manualLockState(1);
                } else {
                    iMainView.manualLockState(0);
                }
            }).start();
        }, 200);
    }
}
