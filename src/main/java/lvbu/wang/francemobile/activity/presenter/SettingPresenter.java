/*
 * Runs the settings screen. Row clicks open a wheel picker whose choice is sent to the motor over
 * Bluetooth, send a query or command directly, or start another screen. For picker rows, pickRange
 * or clickTireSize builds paired label and value lists. pickAndSet then preselects the label that
 * rowText returns, and setParam sends the value on a pool thread, storing it in the shared
 * MotorInfo only when isSuccess accepts the answer. Firmware work fetches version info, downloads
 * the file, sends a start byte and waits for its echo, sharing flags through static fields of
 * SettingActivity.
 */
package lvbu.wang.francemobile.activity.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.RecordActivity;
import lvbu.wang.francemobile.activity.ui.ISettingView;
import lvbu.wang.francemobile.activity.ui.MainActivity;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.bean.FirmwareVersion;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.constants.RouteConstant;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.http.HttpHelp;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.FileUtils;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.CommCallback;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.FormatUtil;
import lvbu.wang.francemobile.utils.StringHelper;
import lvbu.wang.francemobile.widgets.CommonWheelDialog;
import lvbu.wang.francemobile.widgets.CustDialog;

public class SettingPresenter implements ISettingPresenter {

    private static final String TAG = "SettingPresenter";
    /**
     * The tyre row uses this code for its loading state (see SettingActivity).
     */
    private static final int FLAG_TIRE_SIZE = ISettingView.TOAST_SET_TIRESIZE;
    /**
     * 轮胎周长（毫米），按 FormatUtil.mtoInch 的尺寸从小到大，700C 在最后
     */
    private static final int[] TIRE_SIZES = {1035, 1275, 1345, 1500, 1780, 1915, 2055, 2160, 2165, 2224, 2298, 2200};
    // 等待 73/53 回显的时间
    private static final int VALUE_UPGRADE_ANSWER_OVERTIME = 5 * 1000;
    // 传输中 SettingActivity.time 不再变化多久算失败；长于 SettingActivity 收尾的 10 秒
    static int VALUE_UPGRADE_STALL_OVERTIME = 12 * 1000;

    /**
     * The view everything is reported to; setParam, the firmware steps and the watchdog call it
     * from pool or Timer threads.
     */
    final ISettingView iSettingView;
    /**
     * Must be an Activity for clickChangeLanguage, which casts it to finish the screen; elsewhere
     * it supplies strings, dialogs and activity starts.
     */
    private Context mContext;
    /**
     * The upgrade watchdog; only startTime and stopTime touch it, both synchronized on this
     * presenter, so at most one Timer is live at a time.
     */
    private Timer timer;

    public SettingPresenter(ISettingView iSettingView, Context mContext) {
        this.iSettingView = iSettingView;
        this.mContext = mContext;
    }

    @Override
    public void clickOverSpeedAlarm() {
        // No alarm is offered first and stored as 0, which rowText turns back into the no-alarm
        // label.
        pickRange(ISettingView.FLAG_OVER_SPEED, R.string.lbl_speedAlarm, mContext.getString(R.string.setting_noAlarm), 0, Quick.overSpeed(0), Quick.overSpeed(1000), false);
    }

    @Override
    public void clickSpeedLimit() {
        // The no-limit choice, stored as 60, is offered only while Quick.isOpen is set (sevenClick
        // toggles it); rowText shows both 60 and 0 as no limit.
        String noLimit = Quick.isOpen(mContext) ? mContext.getString(R.string.no_speed_limit) : null;
        pickRange(ISettingView.Flag_speed_limit, R.string.lbl_speedLimit, noLimit, 60, Quick.limitSpeed(0), Quick.limitSpeed(1000), false);
    }

    @Override
    public void clickBikeWeight() {
        // Weights have no empty choice; in imperial mode the labels are pounds and the values sent
        // are converted with Quick.lb2kg.
        pickRange(ISettingView.FLAG_BIKE_WEIGHT, R.string.lbl_bikeWeight, null, 0, Quick.bikeWeight(0), Quick.bikeWeight(1000), true);
    }

    @Override
    public void clickLoadWeight() {
        pickRange(ISettingView.FLAG_LOAD_WEIGHT, R.string.lbl_loadWeight, null, 0, Quick.loadWeight(0), Quick.loadWeight(1000), true);
    }

    @Override
    public void clickTireSize() {
        List<String> items = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        // Label i and value i stay paired: the value is the circumference in millimetres and the
        // label is what tireText makes of it, with C added only when mtoInch yields 700.
        for (int size : TIRE_SIZES) {
            items.add(tireText(size));
            values.add(size);
        }
        pickAndSet(FLAG_TIRE_SIZE, R.string.lbl_tireSize, items, values);
    }

    /**
     * 按当前单位列出 min..max（none 不为空时放在最前，对应 noneValue），发给电机的值换回 km/h 或 kg
     */
    private void pickRange(int flag, int titleId, String none, int noneValue, int min, int max, boolean weight) {
        // The picker returns a position, and values.get(position) is what gets sent, so both lists
        // must grow together.
        List<String> items = new ArrayList<>();
        List<Integer> values = new ArrayList<>();
        if (none != null) {
            items.add(none);
            values.add(noneValue);
        }
        // Read once, so every label in this list uses the same unit.
        boolean unit = Quick.getUnit();
        for (int i = min; i <= max; i++) {
            items.add(i + (weight ? (unit ? "kg" : "lb") : (unit ? "km/h" : "mph")));
            // Metric labels send their own number; imperial ones send the converted figure, e.g.
            // the label 20mph sends Quick.mph2kmh(20).
            values.add(unit ? i : weight ? Quick.lb2kg(i) : Quick.mph2kmh(i));
        }
        pickAndSet(flag, titleId, items, values);
    }

    private void pickAndSet(int flag, int titleId, List<String> items, List<Integer> values) {
        // With no connected motor the picker does not open, and the toast says why.
        if (BluetoothLEService.Bluetooth_STATE != BluetoothLEService.Bluetooth_CONNECTED) {
            iSettingView.showToast(ISettingView.TOAST_BLE_IS_NOT_CONNECT);
            return;
        }
        // rowText gives the row's current text, so indexOf finds the current value among the
        // labels; no match gives -1, which pick clamps. The callback runs when the user confirms a
        // position.
        pick(titleId, items, items.indexOf(rowText(flag)), pos -> setParam(flag, values.get(pos)));
    }

    private void pick(int titleId, List<String> items, int initPos, CommCallback<Integer> onPick) {
        // A negative start position is raised to 0, so the wheel starts on the first item.
        new CommonWheelDialog(mContext, items, mContext.getString(titleId))
                .setDataListener((item, pos) -> onPick.callback(pos))
                .setInitData(Math.max(initPos, 0)).show();
    }

    /**
     * 发送设置指令；电机接受后存入 MotorInfo，行内显示 MotorInfo 中的值，失败时再提示
     */
    private void setParam(int flag, int value) {
        // Command type per row; any other flag, in practice the tire size, falls through to AB.
        String type = flag == ISettingView.FLAG_OVER_SPEED ? "A6" : flag == ISettingView.Flag_speed_limit ? "A1"
                : flag == ISettingView.FLAG_BIKE_WEIGHT ? "AE" : flag == ISettingView.FLAG_LOAD_WEIGHT ? "AF" : "AB";
        // The view shows its loading state for the row here; rearOperationAfterSetParam below ends
        // it whether the set succeeds or not.
        iSettingView.preOperationBeforeSetParam(flag);
        ThreadPool.getInstance().addTask(() -> {
            // Only the tire size is encoded as a float, still in millimetres: 2200 becomes 2200.0
            // before floatToHex. The others go through intToHex.
            String data = "AB".equals(type) ? FormatUtil.floatToHex(value) : FormatUtil.intToHex(value);
            SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0B" + type, CommandUtils.getSetCommand(type, data));
            L.e(TAG, "set " + type + " scr = " + scr.toString());
            // MotorInfo changes only when the motor accepts, so after a refusal rowText below
            // still returns the old value and the row reverts.
            boolean success = isSuccess(scr);
            if (success) {
                MotorInfo motorInfo = App.getInstance().getMotorInfo();
                if (flag == ISettingView.FLAG_OVER_SPEED) motorInfo.setOverSpeedAlarm(value);
                if (flag == ISettingView.Flag_speed_limit) motorInfo.setSpeedLimit(value);
                if (flag == ISettingView.FLAG_BIKE_WEIGHT) motorInfo.setBikeWeight(value);
                if (flag == ISettingView.FLAG_LOAD_WEIGHT) motorInfo.setLoadWeight(value);
                // Stored in metres: 2200 mm becomes 2.2f, which rowText multiplies by 1000 and
                // rounds back to 2200 to rebuild the label.
                if (flag == FLAG_TIRE_SIZE) motorInfo.setCircumference(value / 1000f);
                App.getInstance().saveMotor(motorInfo);
            }
            // Reached on both outcomes, so the row always leaves its loading state.
            iSettingView.rearOperationAfterSetParam(flag, rowText(flag));
            if (!success && flag == FLAG_TIRE_SIZE) {
                iSettingView.showToast(mContext.getString(R.string.setting_setTireSizeFail));
            } else if (!success) {
                // Over-speed and speed-limit failures both use TOAST_SET_OVER_SPEED.
                iSettingView.showToast(flag == ISettingView.FLAG_BIKE_WEIGHT ? ISettingView.TOAST_SET_BIKE_WEIGHT_FAIL
                        : flag == ISettingView.FLAG_LOAD_WEIGHT ? ISettingView.TOAST_SET_LOAD_WEIGHT_FAIL : ISettingView.TOAST_SET_OVER_SPEED);
            }
        });
    }

    /**
     * 行内显示的文字，与 SettingActivity 初始化时相同
     */
    private String rowText(int flag) {
        // Reads the stored MotorInfo, not the value just picked, so it shows only what the motor
        // has accepted.
        MotorInfo motorInfo = App.getInstance().getMotorInfo();
        boolean unit = Quick.getUnit();
        if (flag == ISettingView.FLAG_OVER_SPEED) {
            int speedAlarm = motorInfo.getOverSpeedAlarm();
            // 0 means no alarm; otherwise imperial mode passes the stored value through
            // Quick.overSpeed before adding mph.
            return speedAlarm == 0 ? mContext.getString(R.string.setting_noAlarm) : unit ? speedAlarm + "km/h" : Quick.overSpeed(speedAlarm) + "mph";
        }
        if (flag == ISettingView.Flag_speed_limit) {
            int speedLimit = motorInfo.getSpeedLimit();
            return (speedLimit == 60 || speedLimit == 0) ? mContext.getString(R.string.no_speed_limit) : unit ? speedLimit + "km/h" : Quick.limitSpeed(speedLimit) + "mph";
        }
        if (flag == ISettingView.FLAG_BIKE_WEIGHT) {
            int bikeWeight = (int) motorInfo.getBikeWeight();
            return unit ? bikeWeight + "kg" : Quick.bikeWeight(bikeWeight) + "lb";
        }
        if (flag == ISettingView.FLAG_LOAD_WEIGHT) {
            int loadWeight = (int) motorInfo.getLoadWeight();
            return unit ? loadWeight + "kg" : Quick.loadWeight(loadWeight) + "lb";
        }
        // Any flag not handled above is the tire size.
        return tireText(Math.round(motorInfo.getCircumference() * 1000));
    }

    private String tireText(int circumference) {
        String tireSize = FormatUtil.mtoInch(circumference);
        // Only the 700 size gets a C suffix; every other size gets the localized inch unit.
        return tireSize.equals("700") ? tireSize + "C" : tireSize + mContext.getString(R.string.comm_unitE_INCH);
    }

    /**
     * 应答状态（第 6–8 位）为 01 才算成功
     */
    private static boolean isSuccess(SendCommandResult scr) {
        // The exchange must have completed and the status must read 01; if the exchange failed,
        // the answer content is never read.
        return scr.isResult() && "01".equals(StringHelper.subString(scr.getAnswerContent(), 6, 8));
    }

    @Override
    public void clickBluetoothSignalStrength() {
        // 读到的 rssi 由 BluetoothLEService 以 action_ble_signal_strength 广播给界面
        iSettingView.preOperationBeforeSetParam(ISettingView.FLAG_BLE_SIGNAL_STRENGTH);
        BluetoothGatt gatt = BluetoothLEService.getmBluetoothGatt();
        // The checks run in order: connection state, then a null gatt, then readRemoteRssi
        // returning false when the read cannot start. Any of them clears the row and shows the
        // not-connected toast.
        if (BluetoothLEService.Bluetooth_STATE != BluetoothLEService.Bluetooth_CONNECTED || gatt == null || !gatt.readRemoteRssi()) {
            iSettingView.rearOperationAfterSetParam(ISettingView.FLAG_BLE_SIGNAL_STRENGTH, "");
            iSettingView.showToast(ISettingView.TOAST_BLE_IS_NOT_CONNECT);
        }
    }

    @Override
    public void clickFaultDetection() {
        iSettingView.preOperationBeforeSetParam(ISettingView.FLAG_FAULT_DETECTION);
        ThreadPool.getInstance().addTask(() -> {
            // Runs on a pool thread; the row gets the failure text unless the answer passes
            // isSuccess.
            SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0CC9", CommandUtils.getInquireCommand(new String[]{"C9"}));
            L.e(TAG, "fault scr = " + scr.toString());
            String show = mContext.getString(R.string.setting_faultFail);
            if (isSuccess(scr)) {
                String fault = String.valueOf(CommandUtils.getInquireMap(scr.getAnswerContent()).get("C9"));
                // 00 means no fault; any other C9 value is shown through setting_faultCode, e.g.
                // 05 as code 05.
                show = "00".equals(fault) ? mContext.getString(R.string.setting_falutNoFault) : mContext.getString(R.string.setting_faultCode, fault);
            }
            iSettingView.rearOperationAfterSetParam(ISettingView.FLAG_FAULT_DETECTION, show);
        });
    }

    @Override
    public void clickChangeLanguage() {
        // Quick.language(1) holds display names and Quick.language(0) the stored keys at the same
        // positions, so one picker position indexes both.
        List<String> names = Arrays.asList(Quick.language(1));
        pick(R.string.lbl_language, names, currentLanguage(), pos -> {
            // The key is saved, not the shown name.
            SharedPreferenceUtil.put(mContext, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, Quick.language(0)[pos]);
            App.getInstance().initLanguage();
            iSettingView.refreshUI_language(names.get(pos));
            // 重新打开主界面和设置界面，使其显示新的语言
            CoreUtil.killLastActivity();
            // Starts MainActivity with SettingActivity above it, then finishes this screen so only
            // the relaunched pair remains.
            mContext.startActivities(new Intent[]{new Intent(mContext, MainActivity.class), new Intent(mContext, SettingActivity.class)});
            ((Activity) mContext).finish();
        });
    }

    @Override
    public void initLanguage() {
        // The position from currentLanguage indexes the display names.
        iSettingView.refreshUI_language(Quick.language(1)[currentLanguage()]);
    }

    /**
     * 已保存语言在 Quick.language 中的位置；也认显示名（App 可能存 Elespañol），找不到时为 English
     */
    private int currentLanguage() {
        String current = String.valueOf(SharedPreferenceUtil.get(mContext, ConstantsValue.SHARE_PREFERENCE_CURRENT_LG, ConstantsValue.DEFAULT_LANGUAGE));
        String[] names = Quick.language(0);
        String[] shown = Quick.language(1);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(current) || shown[i].equals(current)) {
                return i;
            }
        }
        // The position used when the saved value matches neither a key nor a display name.
        return Arrays.asList(names).indexOf("English");
    }

    @Override
    public void clickRestart() {
        ThreadPool.getInstance().addTask(() -> {
            // Sends command 33 with empty data, with no connection check first; the view is told
            // success or failure from isSuccess.
            SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0B33", CommandUtils.getSetCommand("33", ""));
            L.e(TAG, "restart scr = " + scr.toString());
            if (isSuccess(scr)) {
                iSettingView.refreshUI_restartSuccess();
            } else {
                iSettingView.refreshUI_restartFail();
            }
        });
    }

    @Override
    public void alertBikeName() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alert_account, null);
        CustDialog.Builder builder = new CustDialog.Builder(mContext, view);
        final EditText et_bikeName = (EditText) view.findViewById(R.id.et_bikeName);
        // Prefills the stored name, and the next two lines put the cursor at its end.
        et_bikeName.setText(App.getInstance().getMotorInfo().getMotorName());
        Editable etext = et_bikeName.getText();
        Selection.setSelection(etext, etext.length());
        builder.setOKDialogButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String bikeName = et_bikeName.getText().toString();
                // An empty name leaves the dialog open and sends nothing.
                if (!"".equals(bikeName)) {
                    dialog.dismiss();
                    if (BluetoothLEService.Bluetooth_STATE != BluetoothLEService.Bluetooth_CONNECTED) {
                        iSettingView.showToast(ISettingView.TOAST_BLE_IS_NOT_CONNECT);
                        return;
                    }
                    iSettingView.showProcess(ISettingView.PROGRESS_DEFAULT_PROGRESS);
                    // The name is sent wrapped in square brackets, e.g. Bike as [Bike]; the title
                    // and MotorInfo keep it without them.
                    BluetoothLEService.sendChangeMotorName_bluetooth("[" + bikeName + "]");
                    long currentTime = System.currentTimeMillis();
                    // 3 秒内等待改名通道回 SUCCESS，与主界面相同
                    while (System.currentTimeMillis() - currentTime <= 3000) {
                        if (BluetoothLEService.BLE_NAME.equals("53554343455353")) {
                            // Cleared at once so a later rename does not see this reply.
                            BluetoothLEService.BLE_NAME = "";
                            iSettingView.refreshUI_setTitle(bikeName);
                            MotorInfo motorInfo = App.getInstance().getMotorInfo();
                            motorInfo.setMotorName(bikeName);
                            App.getInstance().saveMotor(motorInfo);
                            break;
                        }
                        BaseActivity.sleep(100);
                    }
                    // If no reply arrives within 3 seconds the progress just closes, and the title
                    // and MotorInfo keep the old name.
                    iSettingView.hideProcess();
                }
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void sevenClick() {
        // Flips the Quick open flag that clickSpeedLimit checks before offering no limit.
        Quick.toggleOpen(mContext);
        iSettingView.sevenClickView(Quick.isOpen(mContext));
    }

    /**
     * 升级传输的看门狗：SettingActivity.time 超过 VALUE_UPGRADE_STALL_OVERTIME 没有更新且升级未结束，即判为失败
     */
    @Override
    public synchronized void startTime() {
        // Cancels any running watchdog first, so two timers never check at once.
        stopTime();
        timer = new Timer();
        // The first check comes one second after start, then one every second, on the Timer's own
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Example: if SettingActivity.time was last set at 100000 ms and a check runs at
                // 112500 ms, the 12500 ms gap exceeds 12000 and the upgrade is marked failed. An
                // ended upgrade just stops the timer.
                if (SettingActivity.isUpgradeEnd) {
                    stopTime();
                } else if (System.currentTimeMillis() - SettingActivity.time > VALUE_UPGRADE_STALL_OVERTIME) {
                    SettingActivity.isUpgradeEnd = true;
                    stopTime();
                    L.e(TAG, "upgrade stalled");
                    iSettingView.showToast(ISettingView.TOAST_UPGRADE_ANSWER_FAIL);
                    iSettingView.refreshUI_firmwareUpdateFail();
                }
            }
        }, 1000, 1000);
    }

    @Override
    public synchronized void stopTime() {
        // With no timer this does nothing; the timer's own run also calls it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * @param type 1 升级到服务器上更新的固件，0 恢复出厂固件（电机当前版本）
     */
    @Override
    public void clickFirmwareUpdate(int type) {
        // Checked before any network work, so nothing is downloaded while no motor is connected.
        if (BluetoothLEService.Bluetooth_STATE != BluetoothLEService.Bluetooth_CONNECTED) {
            iSettingView.showToast(ISettingView.TOAST_BLE_IS_NOT_CONNECT);
            return;
        }
        ThreadPool.getInstance().addTask(() -> {
            MotorInfo motorInfo = App.getInstance().getMotorInfo();
            // The server picks firmware from the motor's hardware and firmware versions, a sign
            // and the UI language.
            Map<String, Object> param = new HashMap<>();
            param.put("hardwareVersion", motorInfo.getHardwareVersion());
            param.put("firmwareVersion", motorInfo.getFirmwareVersion());
            param.put("sign", Quick.sign());
            param.put("language", CommonUtil.getLanguageType(mContext));
            String source = HttpHelp.getData(type == 1 ? RouteConstant.API_MOTOR_GET_FIRMWARE_NEW : RouteConstant.API_MOTOR_GET_FIRMWARE_BY_VERSION, param, false, mContext);
            L.e(TAG, "firmware source = " + source);
            FirmwareVersion firmwareVersion = null;
            try {
                // Only a source that checkSource accepts is parsed; a parse exception leaves
                // firmwareVersion null.
                firmwareVersion = HttpHelp.checkSource(source) ? new Gson().fromJson(source, FirmwareVersion.class) : null;
            } catch (Exception e) {
                L.e(TAG, "firmware parse error = " + e);
            }
            if (firmwareVersion == null || EmptyUtil.isEmpty(firmwareVersion.getFirmwareVersion())) {
                // An answer without a version means up to date only when asking for newer
                // firmware; no answer, or an empty one for a restore, counts as failed.
                iSettingView.showToast(firmwareVersion != null && type == 1 ? ISettingView.TOAST_FIRMWARE_IS_LATEST_EDITION : ISettingView.TOAST_GET_NEW_FIRMWARE_FAILED);
            } else if (type == 1) {
                // The upgrade downloads and sends its start byte on this same pool thread; the
                // restore hands the result to DownloadFirmwareRunnable in a new task.
                if (downloadFirmware(firmwareVersion, false)) {
                    startTransfer((byte) 0x73, false);
                }
            } else {
                ThreadPool.getInstance().addTask(new DownloadFirmwareRunnable(this, firmwareVersion));
            }
        });
    }

    /**
     * 恢复出厂：下载固件后发送 53
     */
    void downloadFirmwareRepair(FirmwareVersion firmwareVersion) {
        // With repair set, any failure in these steps also resets the restart state through fail.
        if (downloadFirmware(firmwareVersion, true)) {
            startTransfer((byte) 0x53, true);
        }
    }

    /**
     * 从 CDN 下载固件到缓存目录，文件名含 firmwareVersion= 和版本号（SettingActivity 收尾时从中取版本）
     */
    private boolean downloadFirmware(FirmwareVersion firmwareVersion, boolean repair) {
        // E.g. version 2.1 is saved as firmwareVersion=2.1.bin in the SD cache directory.
        String name = "firmwareVersion=" + firmwareVersion.getFirmwareVersion() + ".bin";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(HttpHelp.getWebsite_cdn() + firmwareVersion.getDownloadPath()).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // getContentLength returns -1 when the server sends no length.
            iSettingView.refreshUI_setFileSize(conn.getContentLength());
            // try-with-resources closes both streams before fileName is set, so the file is fully
            // written and closed when its name is published.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(new File(FileUtils.getSDCacheDir(mContext), name))) {
                byte[] buffer = new byte[1024];
                int total = 0;
                for (int len; (len = is.read(buffer)) != -1; ) {
                    os.write(buffer, 0, len);
                    total += len;
                    // Reports the running byte total after each read of up to 1024 bytes.
                    iSettingView.refreshUI_UpdateProgress(total);
                }
            }
            SettingActivity.fileName = name;
            return true;
        } catch (Exception e) {
            // Any failure, including the 30-second connect or read timeout, shows the I/O toast
            // and returns false.
            L.e(TAG, "download error = " + e);
            fail(repair, ISettingView.TOAST_IO_ERROR);
            return false;
        } finally {
            // Runs on success and failure alike, closing the download dialog.
            iSettingView.refreshUI_disMissDownLoadDialog();
        }
    }

    /**
     * 发送 73（升级）或 53（恢复出厂），等待电机回显；之后由 SettingActivity 收到 43 开始传输
     */
    private void startTransfer(byte start, boolean repair) {
        // Both flags are reset before sending, so a value left by an earlier run cannot end the
        // wait at once.
        SettingActivity.isReceive73 = false;
        SettingActivity.isUpgradeEnd = false;
        // A single byte, 0x73 or 0x53; if it cannot be sent, the wait is skipped.
        if (!BluetoothLEService.sendData_bluetooth(new byte[]{start})) {
            fail(repair, ISettingView.TOAST_BLE_IS_NOT_CONNECT);
            return;
        }
        long sendTime = System.currentTimeMillis();
        // Polls every 50 ms for up to 5 seconds; the same flag serves both start bytes. Returning
        // without calling fail means the echo arrived.
        while (!SettingActivity.isReceive73) {
            if (System.currentTimeMillis() - sendTime > VALUE_UPGRADE_ANSWER_OVERTIME) {
                fail(repair, ISettingView.TOAST_UPGRADE_ANSWER_FAIL);
                return;
            }
            BaseActivity.sleep(50);
        }
    }

    private void fail(boolean repair, int toastId) {
        iSettingView.showToast(toastId);
        // Only the restore path also resets the restart UI.
        if (repair) {
            iSettingView.refreshUI_restartFail();
        }
    }

    @Override
    public void clickTotalMileage() {
        // RecordActivity gets type sum here and current in clickCurrentRecord.
        mContext.startActivity(new Intent(mContext, RecordActivity.class).putExtra("type", "sum"));
    }

    @Override
    public void clickCurrentRecord() {
        mContext.startActivity(new Intent(mContext, RecordActivity.class).putExtra("type", "current"));
    }

    @Override
    public void clickFirmwareUpgrade() {
        clickFirmwareUpdate(1);
    }

    @Override
    public void clickFirmwareUpgradeT() {
        // Takes the same path as clickFirmwareUpgrade and asks for newer firmware.
        clickFirmwareUpdate(1);
    }

    @Override
    public void clickFirmwareRepair() {
        // Type 0 asks for the firmware matching the motor's current version.
        clickFirmwareUpdate(0);
    }
}
