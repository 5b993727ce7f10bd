/*
 * Shows the connected motor's live state and turns user actions into MainPresenter calls.
 * Connection changes reach refreshUI_bluetooth from broadcasts and from the stored state; it acts
 * only on a new state, loading motor data and starting polls on connect, and stopping polls and
 * blanking the gauges on disconnect. Presenter callbacks fill the gauges and cache speed,
 * temperature and trip, so a unit change can redraw them. Seek bars record their positions so a
 * refused or dropped change can put them back, and the lost-bike flow chains lock, dialog, unlock
 * and server update through view callbacks.
 */
package lvbu.wang.francemobile.activity.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.BluetoothListActivity;
import lvbu.wang.francemobile.activity.GuideTipActivity;
import lvbu.wang.francemobile.activity.presenter.IMainPresenter;
import lvbu.wang.francemobile.activity.presenter.MainPresenter;
import lvbu.wang.francemobile.bean.AppVersionBean;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.bean.lost.LostInfoBean;
import lvbu.wang.francemobile.constants.RouteConstant;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.diff.DiffUtil;
import lvbu.wang.francemobile.http.HttpHelp;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.BusMang;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.RxBusCallback;
import lvbu.wang.francemobile.utils.RxBusUtil;
import lvbu.wang.francemobile.widgets.CustomManualLockIcon;
import lvbu.wang.francemobile.widgets.LongPressLinearLayout;
import lvbu.wang.francemobile.widgets.SemicircleProgressView;

/**
 * 主界面：连接、仪表、助力模式和功率等级、爬坡、零启动、锁车、踏频、丢失模式。动作都交给 MainPresenter。
 * The presenter calls back from worker threads, so every view change goes through runOnUiThread.
 */
public class MainActivity extends BaseActivity implements IMainView, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "MainActivity";
    /**
     * Power level the motor last accepted. A refused set puts the bar back here.
     */
    public static int mOldPowerLevel;
    /**
     * Position of the power level bar when the current drag began. A change dropped because another
     * one is running puts the bar back here.
     */
    public static int mOldGradient;
    // 爬坡两个滑块拖动前的位置，OLD_UPHILL_ 键取这里
    private int mOldUpHillGradient;
    private int mOldUpHillPowerLevel;

    /**
     * Created in init; every action, including each step of the lost-bike flow, goes through it.
     */
    private IMainPresenter iMainPresenter;
    /**
     * Starts at -1, a value no connection state uses, so the first refreshUI_bluetooth call always
     * acts.
     */
    private int mBleState = -1;
    /**
     * Written by lockError, possibly from another thread, and read by isLostState right after
     * lockCommand; volatile makes that write visible there.
     */
    private volatile boolean isLockFail;
    // 最近一次的数值，切换单位时重新显示
    private float mSpeed;
    private float mTemperature;
    /**
     * Holds the distance, the second distance field and the riding time, in refreshUI_trip's
     * argument order.
     */
    private long[] mTrip = new long[3];

    private TextView mTvConnName;
    private TextView mTvConnMac;
    private TextView mTvConnState;
    private TextView mTvSpeed;
    private TextView mTvSpeedUnit;
    private TextView mTvElectric;
    private TextView mTvTemperature;
    private TextView mTvPower;
    private TextView mTvTripDist;
    private TextView mTvTripTime;
    private TextView mTvPowerLevel;
    private TextView mTvGradient;
    private TextView mTvUpHillPowerLevel;
    private TextView mTvTaping;
    private SemicircleProgressView mSpvElectric;
    private LinearLayout mLlMode;
    private SeekBar mSeekBarPowerLevel;
    private SeekBar mSeekBarGradient;
    private SeekBar mSeekBarUpHillPowerLevel;
    private CustomManualLockIcon mLockIcon;

    /**
     * The actions are checked with separate ifs, each keyed on its own action string.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_bluetooth_connect_state_changed".equals(action)) {
                // Reads the stored state rather than any extra; refreshUI_bluetooth ignores a
                // repeat.
                refreshUI_bluetooth(getMotorDefault_bluetooth_connect_state(MainActivity.this));
            }
            // 从设备列表连接成功：按附加值改名或刷新标题
            if ("action_ble_connect_success_to_main_activity".equals(action)) {
                // Each extra must equal Yes exactly; neither, either or both steps can run.
                if ("Yes".equals(intent.getStringExtra("isNeedAlertTitle"))) {
                    refreshUI_setTitle(App.getInstance().getMotorInfo().getMotorName());
                }
                if ("Yes".equals(intent.getStringExtra("isNeedAlertName"))) {
                    iMainPresenter.alertBikeName();
                }
            }
            // 故障上报（C9，00 为无故障）显示在标题上
            if ("action_received_fault".equals(action)) {
                // Example: a C9 value of 00 puts the motor name back as the title, while 07 puts
                // main_fault with 07 and an alert icon there.
                String fault = String.valueOf(CommandUtils.getInquireMap(intent.getStringExtra("value")).get("C9"));
                L.e(TAG, "fault = " + fault);
                if ("00".equals(fault)) {
                    refreshUI_setTitle(App.getInstance().getMotorInfo().getMotorName());
                } else {
                    setTitleWithFault(getString(R.string.main_fault, fault), android.R.drawable.ic_dialog_alert);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets the layout; views and listeners are set up in init.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void init() {
        // This activity serves as both the presenter's view and its Context.
        iMainPresenter = new MainPresenter(this, this);
        setToolbarStyle1(android.R.drawable.stat_sys_data_bluetooth, android.R.drawable.ic_menu_preferences, "");
        // The toolbar's left button opens the device list, the right opens settings, and the title
        // opens the rename dialog.
        setLeftClickListener(v -> startActivity(new Intent(this, BluetoothListActivity.class)));
        setRightClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        clickTitle(v -> iMainPresenter.alertBikeName());
        DiffUtil.setVisOrGone(this);

        mTvConnName = findView(R.id.tv_conn_name);
        mTvConnMac = findView(R.id.tv_conn_mac);
        mTvConnState = findView(R.id.tv_conn_state);
        mTvSpeed = findView(R.id.tv_speed);
        mTvSpeedUnit = findView(R.id.tv_speedUnit);
        mSpvElectric = findView(R.id.spv_electric);
        mTvElectric = findView(R.id.tv_electric);
        mTvTemperature = findView(R.id.tv_temperature);
        mTvPower = findView(R.id.tv_power);
        mTvTripDist = findView(R.id.tv_tripDist);
        mTvTripTime = findView(R.id.tv_tripTime);
        mLlMode = findView(R.id.ll_mode);
        mTvPowerLevel = findView(R.id.tv_powerLevel);
        mSeekBarPowerLevel = findView(R.id.seekBar_powerLevel);
        mTvGradient = findView(R.id.tv_gradient);
        mSeekBarGradient = findView(R.id.seekBar_gradient);
        mTvUpHillPowerLevel = findView(R.id.tv_upHillPowerLevel);
        mSeekBarUpHillPowerLevel = findView(R.id.seekBar_upHillPowerLevel);
        mLockIcon = findView(R.id.lock_icon);
        mTvTaping = findView(R.id.tv_taping);
        DiffUtil.setCenterTxt(mTvConnName, mTvConnMac);

        findView(R.id.ll_conn).setOnClickListener(v -> iMainPresenter.clickConnectBluetooth());
        // Each mode child carries its mode name as a String tag; refreshUI_assistantMode compares
        // against the same tags.
        for (int i = 0; i < mLlMode.getChildCount(); i++) {
            mLlMode.getChildAt(i).setOnClickListener(v -> iMainPresenter.clickChangeAssistantMode((String) v.getTag()));
        }
        mSeekBarPowerLevel.setOnSeekBarChangeListener(this);
        mSeekBarGradient.setOnSeekBarChangeListener(this);
        mSeekBarUpHillPowerLevel.setOnSeekBarChangeListener(this);
        // Returns true even when not connected, so the long press is always consumed.
        findView(R.id.ll_trip).setOnLongClickListener(v -> {
            if (isBleConnected()) {
                iMainPresenter.longClickClearMileage();
            }
            return true;
        });
        ((LongPressLinearLayout) findView(R.id.ll_zeroStart)).setOnLongPress(new LongPressLinearLayout.OnLongPress() {
            @Override
            public void pressDown() {
                // Pressing starts the zero-start timer only when connected; releasing always stops
                // it.
                if (isBleConnected()) {
                    iMainPresenter.startTimerZeroStart();
                }
            }

            @Override
            public void pressUp() {
                iMainPresenter.stopTimerZeroStart();
            }
        });
        // 没有保存过踏频器时先去选择
        mTvTaping.setOnClickListener(v -> {
            // unConnTaping decides between picking a sensor and connecting; the flag passed is
            // whether tapingBle is null.
            if (TapingService.getInstance().unConnTaping()) {
                startActivity(new Intent(this, TapingListAc.class));
            } else {
                iMainPresenter.tapingConn(TapingService.getInstance().tapingBle == null);
            }
        });
        // A unit change redraws speed, temperature and trip from the cached values instead of
        // waiting for new data.
        BusMang.unitSub(this, v -> {
            refreshUI_currentSpeed(mSpeed);
            refreshUI_currentTemperature(mTemperature);
            refreshUI_trip(mTrip[0], mTrip[1], mTrip[2]);
        });
        // 踏频器连接状态（DB 指令）转发给电机
        RxBusUtil.subscribeB(this, "zwpIns", (RxBusCallback<String>) command ->
                ThreadPool.getInstance().addTask(() -> BluetoothLEService.sendData_bluetooth(StringUtil.string2Hex(command))));
        // Registered before the state is read below, so a change in between still reaches the
        // receiver, and mBleState drops the duplicate.
        registerBroadcast();

        // Shows the stored MotorInfo before any live data arrives, then starts the motor
        // connection and the cadence sensor's listener and auto connect.
        refreshUI_All();
        refreshUI_bluetooth(getMotorDefault_bluetooth_connect_state(this));
        iMainPresenter.startBluetoothConnect();
        iMainPresenter.tapingListener();
        iMainPresenter.tapingAutoConn();

        // NO from getFlagShowTips opens the guide.
        if ("NO".equals(getFlagShowTips())) {
            startActivity(new Intent(this, GuideTipActivity.class));
        }
        // Quick.openApp and Quick.openUseExplain run only when firstOpenApp reports the first
        // open.
        if (Quick.firstOpenApp(this)) {
            Quick.openApp(this);
            Quick.openUseExplain(this);
        }
        inspectVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on only while this screen is in front; onPause turns it off again.
        iMainPresenter.keepScreenOn(true);
        // 设置页可能改过名字
        refreshUI_setTitle(App.getInstance().getMotorInfo().getMotorName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        iMainPresenter.keepScreenOn(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes registerBroadcast and stops both presenter timers, the polling and the zero
        // start.
        unregisterReceiver(broadcastReceiver);
        iMainPresenter.stopTimer();
        iMainPresenter.stopTimerZeroStart();
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_bluetooth_connect_state_changed");
        intentFilter.addAction("action_ble_connect_success_to_main_activity");
        intentFilter.addAction("action_received_fault");
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts cannot
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Shows why nothing is sent when the motor is not connected.
     */
    private boolean isBleConnected() {
        // Reads the stored state, not mBleState; not connected gets its own toast, and every other
        // state gets the connecting toast.
        int state = getMotorDefault_bluetooth_connect_state(this);
        if (state != BluetoothLEService.Bluetooth_CONNECTED) {
            showToast(state == BluetoothLEService.BLUETOOTH_UN_CONNECT ? TOAST_BLE_IS_NOT_CONNECT : TOAST_COMM_BLE_CONNECTING);
            return false;
        }
        return true;
    }

    /**
     * Same check as the settings screen's app-version row, run once on start.
     */
    private void inspectVersion() {
        // Runs only when Quick.version() is 5 or 0 and App.china is set.
        if (!((Quick.version() == 5 || Quick.version() == 0) && App.china)) {
            return;
        }
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("device", "android");
            params.put("kind", Quick.codeName());
            params.put("verCodeCurrent", getVersionCode(this));
            params.put("sign", Quick.sign());
            params.put("language", CommonUtil.getLanguageType(this));
            String source = HttpHelp.getData(RouteConstant.API_APP_GET_UPDATE_APP, params, false, this);
            L.e(TAG, "app version source = " + source);
            if (HttpHelp.checkSource(source)) {
                // Parsed only after checkSource accepts the source; CheckUpdateRunnable then runs
                // on the UI thread.
                AppVersionBean bean = new Gson().fromJson(source, AppVersionBean.class);
                if (bean != null) {
                    runOnUiThread(new CheckUpdateRunnable(this, bean));
                }
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBar_powerLevel:
                mTvPowerLevel.setText(String.valueOf(progress));
                break;
            case R.id.seekBar_gradient:
                // The gradient bar counts tenths of a degree: progress 35 shows 3.5°.
                mTvGradient.setText(progress / 10f + "°");
                break;
            case R.id.seekBar_upHillPowerLevel:
                mTvUpHillPowerLevel.setText(String.valueOf(progress));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekBar_powerLevel:
                mOldGradient = seekBar.getProgress();
                break;
            case R.id.seekBar_gradient:
                mOldUpHillGradient = seekBar.getProgress();
                break;
            case R.id.seekBar_upHillPowerLevel:
                mOldUpHillPowerLevel = seekBar.getProgress();
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekBar_powerLevel:
                // Refreshed from MotorInfo just before sending, so a refusal restores the level
                // the motor last accepted, not this drag's start.
                mOldPowerLevel = App.getInstance().getMotorInfo().getPowerLevel();
                // The level is passed as its decimal string, e.g. 3 as "3".
                iMainPresenter.adjustPowerLevel(String.valueOf(seekBar.getProgress()));
                break;
            case R.id.seekBar_gradient:
                // Both uphill bars send their raw progress; the gradient's is in tenths of a
                // degree.
                iMainPresenter.adjustUpHillGradient(seekBar.getProgress());
                break;
            case R.id.seekBar_upHillPowerLevel:
                iMainPresenter.adjustUpHillPowerLevel(seekBar.getProgress());
                break;
        }
    }

    /**
     * 2 connected, 0 not connected, 1 and 3 connecting or scanning. The service repeats states, so
     * only a change is acted on.
     */
    @Override
    public void refreshUI_bluetooth(int bluetooth) {
        if (bluetooth == mBleState) {
            return;
        }
        mBleState = bluetooth;
        L.e(TAG, "bluetooth state = " + bluetooth);
        if (bluetooth == BluetoothLEService.Bluetooth_CONNECTED) {
            connIconChange(true);
            // initMotorInfo runs on this thread first.
            iMainPresenter.initMotorInfo();
            // getInitData sleeps between its queries, so it runs off the UI thread
            ThreadPool.getInstance().addTask(() -> {
                // getInitData runs to completion before the polls start.
                iMainPresenter.getInitData();
                // a screen closed meanwhile has already stopped the timer: start no polls for it
                if (!isFinishing()) {
                    iMainPresenter.startTimer();
                }
            });
            // Lock and lost state are queried without waiting for the init data task.
            iMainPresenter.queryLockState();
            iMainPresenter.getLostState();
        } else if (bluetooth == BluetoothLEService.BLUETOOTH_UN_CONNECT) {
            // Polling stops before the gauges are blanked.
            iMainPresenter.stopTimer();
            connIconChange(false);
            refreshUI_initUI();
            // The lock icon gets -1 whenever the motor is not connected.
            manualLockState(-1);
        } else {
            // Any other state shows connecting.
            connIconChange(null);
        }
    }

    /**
     * null means connecting.
     */
    @Override
    public void connIconChange(Boolean connState) {
        runOnUiThread(() -> {
            // null shows connecting, true connected, false not connected; only true marks the text
            // selected.
            mTvConnState.setText(connState == null ? R.string.main_connecting : connState ? R.string.main_connected : R.string.main_unConnected);
            mTvConnState.setSelected(Boolean.TRUE.equals(connState));
        });
    }

    @Override
    public void refreshUI_initUI() {
        runOnUiThread(() -> {
            mTvSpeed.setText("0");
            // The unit label follows the current setting even with no data.
            mTvSpeedUnit.setText(Quick.getUnit() ? "km/h" : "mph");
            mSpvElectric.setSesameValues(0, 100);
            mTvElectric.setText("--");
            mTvTemperature.setText("--");
            mTvPower.setText("--");
            mTvTripDist.setText("--");
            mTvTripTime.setText("--");
            // Passes an empty mode to clear the mode highlight.
            refreshUI_assistantMode("");
        });
    }

    /**
     * Takes the remaining charge as a fraction from 0 to 1, as MainPresenter.voltage2Electric gives it.
     */
    @Override
    public void refreshUI_currentElectric(double voltage) {
        // Rounded on the calling thread: 0.734 gives Math.round(73.4) = 73, shown as 73%.
        int percent = (int) Math.round(voltage * 100);
        runOnUiThread(() -> {
            mSpvElectric.setSesameValues(percent, 100);
            mTvElectric.setText(percent + "%");
        });
    }

    @Override
    public void refreshUI_assistantMode(String assistantMode) {
        runOnUiThread(() -> {
            for (int i = 0; i < mLlMode.getChildCount(); i++) {
                TextView tv = (TextView) mLlMode.getChildAt(i);
                // Every child needs a tag, since getTag() is dereferenced; the selected child is
                // drawn gold and the rest white.
                tv.setSelected(tv.getTag().equals(assistantMode));
                tv.setTextColor(tv.isSelected() ? Color.parseColor("#de9d00") : Color.WHITE);
            }
        });
    }

    @Override
    public void refreshUI_currentSpeed(float speed) {
        // Cached before posting so a unit change can redraw it.
        mSpeed = speed;
        runOnUiThread(() -> {
            // Imperial rounds to whole km/h before converting: 23.6 becomes 24, which then goes
            // through Quick.kmh2mph.
            mTvSpeed.setText(Quick.getUnit() ? CommonUtil.showSpeed(speed) : String.valueOf(Quick.kmh2mph(Math.round(speed))));
            mTvSpeedUnit.setText(Quick.getUnit() ? "km/h" : "mph");
        });
    }

    @Override
    public void refreshUI_currentTemperature(float temperature) {
        mTemperature = temperature;
        // Imperial shows Quick.c2f truncated to an int; metric formats the Celsius value with
        // CommonUtil.showSpeed.
        runOnUiThread(() -> mTvTemperature.setText(Quick.getUnit() ? CommonUtil.showSpeed(temperature) + "°C" : (int) Quick.c2f(temperature) + "°F"));
    }

    /**
     * MainPresenter passes the first three fields of the B1 answer: ride distance in metres, the
     * second distance field (not shown) and the riding time in seconds.
     */
    @Override
    public void refreshUI_trip(long mileage, long tripMileage, long ridingTime) {
        // Cached for the unit-change redraw; tripMileage is stored but never shown.
        mTrip = new long[]{mileage, tripMileage, ridingTime};
        // The unit is read once, so the distance and its label always agree.
        boolean unit = Quick.getUnit();
        runOnUiThread(() -> {
            // Imperial passes the raw distance through Quick.km2mi and truncates the result to a
            // long.
            mTvTripDist.setText(CommonUtil.showTripDist(unit ? mileage : (long) Quick.km2mi(mileage)) + (unit ? " km" : " mi"));
            mTvTripTime.setText(CommonUtil.showTripTime(ridingTime));
        });
    }

    /**
     * false: the change was dropped because another one was running.
     */
    @Override
    public void refreshUI_setPowerLevelStatus(boolean status) {
        L.e(TAG, "power level status = " + status);
        // A true status is only logged.
        if (!status) {
            showToast(TOAST_ADJUST_POWER_LEVEL_FAIL);
        }
    }

    @Override
    public void refreshUI_powerLevel(int powerLevel) {
        runOnUiThread(() -> mSeekBarPowerLevel.setProgress(powerLevel));
    }

    /**
     * Each argument is either a plain value or one of the OLD_/CURRENT_UPHILL_ keys: OLD_ is the
     * bar's position before the drag, CURRENT_ leaves the bar where it is.
     */
    @Override
    public void refreshUI_gradientAndPowerLevel(int gradient, int powerLevel) {
        runOnUiThread(() -> {
            // Keys are resolved inside the UI-thread task, so CURRENT_ keys read the bars'
            // positions at that moment.
            mSeekBarGradient.setProgress(upHillValue(gradient));
            mSeekBarUpHillPowerLevel.setProgress(upHillValue(powerLevel));
        });
    }

    private int upHillValue(int key) {
        switch (key) {
            case OLD_UPHILL_GRADIENT:
                return mOldUpHillGradient;
            case OLD_UPHILL_POWER_LEVEL:
                return mOldUpHillPowerLevel;
            case CURRENT_UPHILL_GRADIENT:
                return mSeekBarGradient.getProgress();
            case CURRENT_UPHILL_POWER_LEVEL:
                return mSeekBarUpHillPowerLevel.getProgress();
            default:
                // Anything that is not a key is used as the position itself, so a real value must
                // not equal one of the key constants.
                return key;
        }
    }

    @Override
    public void refreshUI_setTitle(String title) {
        // An empty name falls back to the app name; the toolbar title and the connection name show
        // the same text.
        String name = EmptyUtil.isEmpty(title) ? getString(R.string.app_name) : title;
        runOnUiThread(() -> {
            setTitle(name);
            mTvConnName.setText(name);
        });
    }

    @Override
    public void refreshUI_setZeroStart() {
        showToastMsg(getString(R.string.main_zeroStartSuc));
    }

    /**
     * Shows what the stored MotorInfo holds.
     */
    @Override
    public void refreshUI_All() {
        MotorInfo motorInfo = App.getInstance().getMotorInfo();
        // Resets the rollback level to the stored one.
        mOldPowerLevel = motorInfo.getPowerLevel();
        refreshUI_setTitle(motorInfo.getMotorName());
        runOnUiThread(() -> mTvConnMac.setText(motorInfo.getBluetoothAddress()));
        refreshUI_powerLevel(motorInfo.getPowerLevel());
        refreshUI_assistantMode(motorInfo.getAssistantMode());
        // The stored angle in degrees becomes tenths for the bar: 3.5 gives 35.
        refreshUI_gradientAndPowerLevel(Math.round(motorInfo.getUpHillAngle() * 10), motorInfo.getUpHillPowerLevel());
    }

    @Override
    public void manualLockState(int state) {
        // Passed straight to the lock icon; this screen uses -1 on disconnect and 0 after an
        // unlock.
        mLockIcon.conn(state);
    }

    @Override
    public void manualLockIng() {
        mLockIcon.connIng();
    }

    @Override
    public void lockSuc() {
        // 1 is the value shown after a successful lock.
        mLockIcon.conn(1);
    }

    @Override
    public void lockError(String lockError) {
        // Marks the failure for isLostState before hiding the icon's progress.
        isLockFail = true;
        mLockIcon.hideConnIng();
        showToastMsg(lockError);
    }

    /**
     * The bike is reported lost (called on a worker thread): lock the motor, then ask for the e-mail.
     */
    @Override
    public void isLostState(LostInfoBean bean) {
        // Reset before locking; the check after lockCommand sees a failure only if lockError ran
        // before lockCommand returned.
        isLockFail = false;
        iMainPresenter.lockCommand(getString(R.string.main_lockFail));
        if (!isLockFail) {
            lockSuc();
        }
        // The lost dialog is shown on the UI thread whatever the lock result.
        runOnUiThread(() -> iMainPresenter.showLostDialog(bean));
    }

    @Override
    public void lostEmailCheckSuc(String email) {
        // A confirmed e-mail starts the unlock with that address.
        iMainPresenter.unLockCommand(email, getString(R.string.main_unLockFail));
    }

    @Override
    public void unLockSuc(String email, String failInfo) {
        // After an unlock the icon shows 0 and the server's lost state is updated with the e-mail.
        manualLockState(0);
        iMainPresenter.modifyServerLostState(email);
    }

    @Override
    public void unLockError(String email, String failInfo) {
        showToastMsg(failInfo);
    }

    @Override
    public void unLockModifyStateSuc() {
        L.e(TAG, "lost state cleared");
        // Re-reads the lock state so the icon matches the motor.
        iMainPresenter.queryLockState();
    }

    @Override
    public void tapingConning() {
        runOnUiThread(() -> mTvTaping.setText(R.string.main_tapingConning));
    }

    @Override
    public void tapingConn(Boolean success) {
        runOnUiThread(() -> {
            // true selects the text and shows on; false shows off.
            mTvTaping.setSelected(success);
            mTvTaping.setText(success ? R.string.main_tapingOn : R.string.main_tapingOff);
        });
    }

    @Override
    public void renderPowerValue(int value) {
        runOnUiThread(() -> mTvPower.setText(value + " W"));
    }

    @Override
    public void showProcess(int status) {
        runOnUiThread(() -> CustomProgress.show(this, getProgressTipString(status), false, null));
    }

    @Override
    public void hideProcess() {
        runOnUiThread(CustomProgress::dissMiss);
    }

    @Override
    public void showToast(int status, String keyword) {
        // Appends keyword to the mapped text; an unmapped status yields just keyword.
        showToastMsg(getToastString(status) + keyword);
    }

    @Override
    public void showToast(String msg) {
        showToastMsg(msg);
    }

    @Override
    public void showToast(int toastId) {
        // An unmapped id shows an empty message.
        showToastMsg(getToastString(toastId));
    }

    private String getProgressTipString(int progressType) {
        switch (progressType) {
            case PROGRESS_CUT_ASSISTANT_MODE:
                return getString(R.string.main_progressMode);
            case PROGRESS_SET_POWER_LEVEL:
                return getString(R.string.main_progressPowerLevel);
            case PROGRESS_SET_POWER_LEVEL_UPHILL:
                return getString(R.string.main_progressUpHillPowerLevel);
            case PROGRESS_SET_GRADIENT_UPHILL:
                return getString(R.string.main_progressGradient);
            case PROGRESS_CLEAR_RECORD:
                return getString(R.string.main_progressClearTrip);
            case PROGRESS_SET_ZERO_START:
                return getString(R.string.main_progressZeroStart);
            default:
                // Any other progress type shows the generic wait text.
                return getString(R.string.main_progressWait);
        }
    }

    private String getToastString(int toastType) {
        switch (toastType) {
            case TOAST_ADJUST_POWER_LEVEL_FAIL:
                return getString(R.string.main_toastPowerLevelFail);
            case TOAST_COMM_BLE_NOT_SUPPORT:
                return getString(R.string.toast_comm_bleNotSupported);
            case TOAST_COMM_BLUETOOTH_NOT_OPEN:
                return getString(R.string.xml_comm_bluetoothStatus_adapterCanNotUse);
            case TOAST_COMM_BLE_CONNECTING:
                return getString(R.string.main_toastBleConnecting);
            case TOAST_ADJUST_GRADIENT_FAIL:
                return getString(R.string.main_toastGradientFail);
            case TOAST_BLE_IS_NOT_CONNECT:
                return getString(R.string.toast_comm_bleIsNotConnect);
            case TOAST_SET_ZERO_ERROR:
                return getString(R.string.toast_setZeroStartFail);
            default:
                // Codes not listed map to an empty string.
                return "";
        }
    }
}
