/*
 * Shows and edits the settings of the connected wheel motor, and drives firmware upgrade and
 * factory repair transfers over Bluetooth LE. User taps go to an ISettingPresenter, which does the
 * device or network work and calls back the view methods here. Each parameter change is bracketed
 * by preOperationBeforeSetParam, which shows a loading animation, and rearOperationAfterSetParam,
 * which shows the result. Device notifications arrive as broadcasts, become hex strings and steer
 * the transfer: a 43 reply turns the downloaded file into numbered 1024-byte packets with a CRC,
 * each packet goes out in 19-byte writes, and 06, 15 and 18 replies advance, repeat or cancel it.
 * Transfer state sits in fields shared by the receiver, the send routine and the dialog buttons,
 * and the dialogs, presenter and handler exist only once delayedInit has run, 300 ms after init.
 */
package lvbu.wang.francemobile.activity.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.google.gson.Gson;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.GyroCorrectActivity;
import lvbu.wang.francemobile.activity.RecordActivity;
import lvbu.wang.francemobile.activity.SettingGuideActivity;
import lvbu.wang.francemobile.activity.WebViewAc;
import lvbu.wang.francemobile.activity.presenter.ISettingPresenter;
import lvbu.wang.francemobile.activity.presenter.SettingPresenter;
import lvbu.wang.francemobile.bean.AppVersionBean;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.constants.RouteConstant;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.http.HttpHelp;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.manager.UpdateManager;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.DateUtils;
import lvbu.wang.francemobile.ping.utils.FileUtils;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.ping.widgets.CustomProgressDialog;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.AppUtil;
import lvbu.wang.francemobile.utils.Bean;
import lvbu.wang.francemobile.utils.BusMang;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.EmptyUtil;
import lvbu.wang.francemobile.utils.EnUtil;
import lvbu.wang.francemobile.utils.FileUtil;
import lvbu.wang.francemobile.utils.FormatUtil;
import lvbu.wang.francemobile.utils.StringHelper;
import lvbu.wang.francemobile.widgets.CommonWheelDialog;
import lvbu.wang.francemobile.widgets.CustDialog;
import lvbu.wang.francemobile.xmode.CRC16;

/**
 * Implements the ISettingView callbacks the presenter uses, and is itself the click listener for
 * the setting rows attached in delayedInit.
 */
public class SettingActivity extends BaseActivity implements ISettingView, View.OnClickListener {

    private static final String TAG = "SettingActivity";
    private ISettingPresenter iSettingPresenter;
    //昵称
    private TextView mNicknameTv;
    //型号
    private TextView mTvHubModel;
    //蓝牙地址
    private TextView mTvBluetoothAddress;
    //总里程
    private TextView mTvTotalMileage;
    //超速报警
    private TextView mTvSpeedAlarm;
    //限速
    private TextView speedLimitTv;
    //车重
    private TextView mTvBikeWeight;
    //负重
    private TextView mTvLoadWeight;
    //陀螺仪修正
    private TextView mTvGyroAngle;
    //蓝牙信号强度
    private TextView mTvBluetoothSignalStrength;
    //固件升级
    private TextView mTvFirmwareUpgrade;
    //故障检测
    private TextView mTvFaultDetection;
    //轮胎大小
    private TextView mTvTireSize;
    //语言
    private TextView mTvLanguage;
    //应用版本
    private TextView mTvAppVersion;

    /**
     * Each loading animation's visibility doubles as a busy flag: onClick ignores a row while its
     * animation is visible.
     */
    private GifView mGifViewTotalMileage;//总里程
    private GifView mGifViewSpeedAlarm;//超速报警
    private GifView gifSpeedLimit;//限速
    private GifView mGifViewBikeWeight;//车重
    private GifView mGifViewLoadWeight;//负重
    private GifView mGifViewGyroAngle;//陀螺仪修正
    private GifView mGifViewBleSignalStrength;//蓝牙信号强度
    private GifView mGifViewFaultDetection;//故障检测
    private GifView mGifViewTireSize;//轮胎大小

    /**
     * Name of the firmware file in the SD cache directory; it is read when a 43 reply starts the
     * transfer and, on a restart during an upgrade, searched for the new version string. Being
     * static, a value from an earlier transfer stays until replaced.
     */
    public static String fileName;

    /**
     * Created in delayedInit and used here only to schedule the 10-second timeout after the end
     * byte.
     */
    private Handler mHandler;

    //dialog
    private ProgressDialog pDlgDownload;//下载
    private CustomProgressDialog pDlgUpgrade;//升级
    private ProgressDialog pDlgRestarting;//恢复出厂设置，重启的时候
    private ProgressDialog pDlgAfterUpdateRestarting;//升级成功之后的重启

    /**
     * Counts logo taps that each follow the previous one within 500 ms; any slower tap resets it
     * to 0.
     */
    private int logoClickCount;// logo 连续点击的次数
    private long sevenLastClickTime = 0;// logo 上次点击的时间
    private RelativeLayout lostRegisterRl; // lost register
    private TextView tv_c2f; // 公制转换

    /**
     * The receiver switches on the whole notification hex string, so each of these codes matches
     * only when a notification consists of exactly that one byte.
     */
    private final String XM_ACK = "06";//传输正确
    private final String XM_NAK = "15";//传输失败
    private final String XM_CAN = "18";//传输失败，退出
    private final String XM_STA = "43";//发送启动的通知
    /**
     * Number of 1024-byte packets the firmware is split into; it is also the value mCurrentSend
     * reaches once the last packet has been acknowledged.
     */
    private int mArrSize;// 传输的总包数
    /**
     * Index of the packet awaiting acknowledgement; it runs from 0 up to mArrSize, where the end
     * byte is sent, and one more acknowledgement pushes it past mArrSize to signal success.
     */
    private int mCurrentSend;//当前发送的包数
    /**
     * One row per packet, each ONE_TIME_SIZE bytes: start byte, packet number, its complement,
     * 1024 data bytes and two CRC bytes; kept so a NAK can resend the same row unchanged.
     */
    private byte[][] upgradePacketWithHeadT;//待发送的数组
    /**
     * 1029 = 3 header bytes + 1024 data bytes + 2 CRC bytes.
     */
    private static final int ONE_TIME_SIZE = 1029;//一包数据大小（包括包头，包序号什么之类的数据）
    private static final int ONE_TIME_DATA_SIZE = 1024;//一包数据大小,有效数据
    /**
     * A 1029-byte packet therefore goes out as 54 writes of 19 bytes plus one final write of 3
     * bytes.
     */
    private static final int ONE_PACKET_SIZE = 19;//蓝牙单次发送的字节数
    /**
     * These flags are public and static, so they outlive this activity and can be read or changed
     * from other classes.
     */
    public static boolean isReceived43AfterSend73;//表明接收到43再启动升级
    public static boolean isReceived33AfterRestart;//表明接收到的33指令再启动升级
    public static boolean isUpgradeEnd;//升级是否结束

    /**
     * Chooses which success and failure texts the transfer dialogs and toasts use; while it is
     * still -1, neither the repair nor the upgrade variant is applied.
     */
    private int mFirmwareOperateType = -1;//固件操作的类型：0 恢复出厂设置，1 固件升级
    public static boolean isReceive73;
    /**
     * Time of the last transfer activity, refreshed on each reply handled in the switch and after
     * each write in send1KBDataNew.
     */
    public static long time;
    /**
     * Last notification received, as a hex string; every action_bluetooth_value broadcast
     * overwrites it.
     */
    public static String character = "";
    /**
     * While false, the next 43 reply sends packet 0 and starts a transfer.
     */
    private boolean isSendFirst1KBData = false;//是否发送第一个kb数据
    /**
     * Fault dialog, created on the first fault report and reused afterwards.
     */
    Dialog dialog;
    /**
     * Registered in onCreate for two actions and unregistered in onDestroy; it handles signal
     * strength updates and every raw notification from the device.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an rssi extra shows 0.
            if (intent.getAction().equals("action_ble_signal_strength")) {//信号强度
                int rssi = intent.getIntExtra("rssi", 0);
                //界面操作
                rearOperationAfterSetParam(FLAG_BLE_SIGNAL_STRENGTH, String.valueOf(rssi));
            }
            if (intent.getAction().equals("action_bluetooth_value")) {
                // The raw notification bytes become a hex string, and every check below compares
                // against that string.
                character = StringUtil.hex2String(intent.getByteArrayExtra("value"));
                System.out.println("接收通知：" + character);
                L.e(TAG, "time = " + DateUtils.formatDate(time, "yyyy-MM-dd HH:mm:ss") + " character = " + character);
                try {//接收到 0B0133 表示设备已重启
                    // The middle test is true only for a non-empty string, since appending H to a
                    // non-empty string never gives just H. Which dialog is showing tells what the
                    // restart belongs to. Any exception in this block, for example from a dialog
                    // field still null before delayedInit, is swallowed so the later checks still
                    // run.
                    if (character != null && !"H".equals(character + "H") && "0B0133".equals(StringHelper.subString(character, 4, 10))) {
                        isReceived33AfterRestart = true;
                        // A restart while the upgrade dialog is up counts as a finished upgrade;
                        // setting isUpgradeEnd stops the 10-second timeout from reporting failure.
                        if (pDlgUpgrade.isShowing()) {//升级，并且接收到33，说明升级发送完成,并且成功
                            isUpgradeEnd = true;//表明升级结束
                            refreshUI_firmwareUpdateProgress(0);
                            pDlgUpgrade.dismiss();
                            if (fileName != null && !"".equals(fileName)) {
                                //从文件名中截取 firmwareVersion= 之后的10个字符作为固件版本
                                int keyIndex = fileName.indexOf("firmwareVersion=");
                                // 16 is the length of "firmwareVersion=", so the ten characters
                                // right after the key are taken: a name containing
                                // firmwareVersion=ABCDEFGHIJ yields the version ABCDEFGHIJ.
                                String firmwareV = fileName.substring(keyIndex + 16, keyIndex + 26);
                                App.getInstance().getMotorInfo().setFirmwareVersion(firmwareV);
                                mTvFirmwareUpgrade.setText(firmwareV);
                            }
                        } else if (pDlgRestarting.isShowing()) {//恢复出厂设置
                            // After a factory restore the restart closes every earlier activity
                            // and this one, leaving a fresh MainActivity.
                            pDlgRestarting.dismiss();
                            CoreUtil.killLastActivity();//前面所有的activity 都要退出
                            startActivity(new Intent(SettingActivity.this, MainActivity.class));
                            L.e(TAG, "FFFv = -----------------");
                            finish();
                        } else if (pDlgAfterUpdateRestarting.isShowing()) {
                            pDlgAfterUpdateRestarting.dismiss();
                        }
                    }
                } catch (Exception e) {

                }
                // isReceive73 is set on a 73 or 53 reply and is not cleared anywhere in this
                // class.
                if (("73".equals(character)) || ("53".equals(character))) {//接收到 73 或 53
                    isReceive73 = true;
                    L.e(TAG, "HHH = ====================================" + isReceive73);
                }
                // During a repair, a 06730D0A reply after the packet count has reached mArrSize is
                // also reported as success and frees the transfer flag.
                if (("06730D0A".equalsIgnoreCase(character))//恢复出厂备份成功
                        && (mCurrentSend == mArrSize) && (mFirmwareOperateType == 0)) {
                    showToast(getString(R.string.setting_repairSuccessDlgMsg));
                    isSendFirst1KBData = false;//表示发送完成
                }
                // Example with three packets: 43 sends packet 0; an ACK moves to 1 and sends it;
                // an ACK moves to 2 and sends it; an ACK makes 3, equal to mArrSize, so the single
                // end byte 0x04 goes out; the next ACK makes 4 and reports success.
                switch (character) {
                    case XM_ACK://收到确认，发送下一包数据
                        time = System.currentTimeMillis();
                        mCurrentSend = mCurrentSend + 1;
                        L.e(TAG, "继续发送" + mCurrentSend);
                        if (mCurrentSend == mArrSize) {//发送结束数据
                            BluetoothLEService.sendData_bluetooth(new byte[]{0x04});
                            L.e(TAG, "发送结束通知");
                            // If no restart notification sets isUpgradeEnd within 10 seconds of
                            // the end byte, the transfer counts as failed: the presenter timer
                            // stops and the failure notice appears.
                            mHandler.postDelayed(() -> {
                                if (!isUpgradeEnd) {//10秒钟超时后:认为升级失败，弹出升级对话框，回调升级失败方法，并且退出对话框
                                    isUpgradeEnd = true;
                                    iSettingPresenter.stopTime();
                                    refreshUI_firmwareUpdateFail();
                                }
                            }, 10000);
                        } else if (mCurrentSend > mArrSize) {//发送成功，
                            // Any ACK after the end byte lands here; clearing isSendFirst1KBData
                            // lets a later 43 start a new transfer.
                            L.e(TAG, "---升级成功---");
                            if (mFirmwareOperateType == 0) {
                                showToast(getString(R.string.setting_repairSuccessDlgMsg));
                            }
                            if (mFirmwareOperateType == 1) {
                                showToast(getString(R.string.setting_restartSuccessDlgMsg));
                            }
                            isSendFirst1KBData = false;
                        } else if (upgradePacketWithHeadT != null && mCurrentSend >= 0 && mCurrentSend < upgradePacketWithHeadT.length) {
                            // The bounds check means an ACK that arrives before any packets were
                            // built sends nothing.
                            send1KBDataNew(upgradePacketWithHeadT[mCurrentSend]);
                        }
                        break;
                    // A NAK resends the same packet without moving mCurrentSend.
                    case XM_NAK://传输失败,重发数据包
                        time = System.currentTimeMillis();
                        L.e(TAG, "开始重发第 " + mCurrentSend + " kb数据");
                        if (upgradePacketWithHeadT != null && mCurrentSend >= 0 && mCurrentSend < upgradePacketWithHeadT.length) {
                            send1KBDataNew(upgradePacketWithHeadT[mCurrentSend]);
                        }
                        break;
                    // A cancel ends the transfer: the send flag is cleared so a later 43 can start
                    // again, and the failure text matching mFirmwareOperateType is shown.
                    case XM_CAN://传输取消,传输终止
                        time = System.currentTimeMillis();
                        isSendFirst1KBData = false;
                        pDlgUpgrade.dismiss();
                        if (mFirmwareOperateType == 0) {
                            pDlgAfterUpdateRestarting.setMessage(getString(R.string.setting_repairFailDlgMsg));
                        }
                        if (mFirmwareOperateType == 1) {
                            pDlgAfterUpdateRestarting.setMessage(getString(R.string.setting_restartFailDlgMsg));
                        }
                        pDlgAfterUpdateRestarting.show();
                        break;
                    // A 43 reply starts the transfer: it ends the restart wait, starts the
                    // presenter timer, then reads the firmware file and builds every packet.
                    case XM_STA://接收到43以后才开始升级
                        // This flag is set even when the file name check below fails.
                        isReceived43AfterSend73 = true;
                        pDlgRestarting.dismiss();
                        time = System.currentTimeMillis();
                        iSettingPresenter.startTime();
                        L.e(TAG, "准备升级 = " + isSendFirst1KBData);
                        // Without a file name no packets can be built, so the transfer is reported
                        // as failed at once.
                        if (fileName == null || fileName.isEmpty()) {
                            L.e(TAG, "fileName为空");
                            refreshUI_firmwareUpdateFail();
                            return;
                        }
                        //路径
                        File sdCacheDir = new File(FileUtils.getSDCacheDir(mContext));
                        L.e(TAG, "-----" + sdCacheDir.getAbsolutePath());
                        //将文件转成成字节流
                        byte[] firmWare = FileUtil.getFileToByte(sdCacheDir, fileName);
                        // Ceiling division: a 2500-byte file gives 2500 / 1024 = 2 remainder 452,
                        // so 3 packets.
                        mArrSize = (firmWare.length % ONE_TIME_DATA_SIZE == 0) ? (firmWare.length / ONE_TIME_DATA_SIZE) : (firmWare.length / ONE_TIME_DATA_SIZE + 1);//总大小按1024B分包后的总包数

                        // The progress maximum is the padded size in bytes, 3072 for that file,
                        // which matches the byte counts send1KBDataNew reports.
                        refreshUI_startFirmwareUpgrade(mArrSize * ONE_TIME_DATA_SIZE);
                        // Holds the firmware padded to a whole number of packets; the file is
                        // copied to its start.
                        byte[] encryptT = new byte[mArrSize * ONE_TIME_DATA_SIZE];
                        System.arraycopy(firmWare, 0, encryptT, 0, firmWare.length);
                        // Every byte after the file, 2500 to 3071 in the example, is set to 0x1A
                        // so the last packet is full.
                        for (int i = encryptT.length - 1; i >= firmWare.length; i--) {
                            encryptT[i] = 0x1A;
                        }
                        // All packets are built at once so a NAK can resend any of them unchanged.
                        upgradePacketWithHeadT = new byte[mArrSize][ONE_TIME_SIZE];
                        for (int i = 0; i < mArrSize; i++) {
                            upgradePacketWithHeadT[i][0] = 0x02;//字节报文前导标识
                            // The cast keeps the low 8 bits, so numbering starts at 1 and the
                            // 256th packet carries 0.
                            upgradePacketWithHeadT[i][1] = (byte) (i + 1); //包号
                            // Bitwise complement of the number: packet 1 gets 0xFE, packet 2 gets
                            // 0xFD.
                            upgradePacketWithHeadT[i][2] = (byte) ~(i + 1);//包号的补符
                            // The data bytes take offsets 3 to 1026 of the row.
                            System.arraycopy(encryptT, i * ONE_TIME_DATA_SIZE, upgradePacketWithHeadT[i], 3, ONE_TIME_DATA_SIZE);

                            // CRC
                            byte[] crc = new byte[2];
                            CRC16 crc16 = new CRC16();
                            // The CRC covers only this packet's 1024 data bytes, not its header.
                            long crclong = crc16.calcCRC(subBytes(encryptT, i * ONE_TIME_DATA_SIZE, ONE_TIME_DATA_SIZE));
                            for (int j = 0; j < crc16.getCRCLength(); j++) {
                                // Stores the CRC high byte first: for a 2-byte CRC of 0x1234, j =
                                // 0 puts 0x34 in crc[1] and j = 1 puts 0x12 in crc[0].
                                crc[crc16.getCRCLength() - j - 1] = (byte) (0xff & (crclong >> (j * 8)));
                            }
                            // The two CRC bytes take the last offsets of the row, 1027 and 1028.
                            upgradePacketWithHeadT[i][ONE_TIME_SIZE - 2] = crc[0];
                            upgradePacketWithHeadT[i][ONE_TIME_SIZE - 1] = crc[1];

                            // Packet 0 is sent during the i = 0 pass, as soon as it is complete,
                            // and the rest are built afterwards. The flag stops it being sent
                            // again on later passes or on a repeated 43. It is cleared when the
                            // transfer finishes, fails or is cancelled.
                            if (isSendFirst1KBData == false) {
                                mCurrentSend = 0;
                                isSendFirst1KBData = true;
                                L.e(TAG, "开始发送第 " + mCurrentSend + " kb数据" + upgradePacketWithHeadT[mCurrentSend][ONE_TIME_SIZE - 1]);
                                send1KBDataNew(upgradePacketWithHeadT[mCurrentSend]);//开始升级 发送第一包数据
                            }
                        }
                        System.out.println("第一包数据：" + StringUtil.bytes2HexString(upgradePacketWithHeadT[0]));
                        break;
                }
            }
        }
    };

    /**
     * 按蓝牙单次发送的大小分段发送一包数据
     *
     * @param bytes 一个数据
     */
    private void send1KBDataNew(byte[] bytes) {
        // Splits one packet into Bluetooth-sized writes: for 1029 bytes, 1029 / 19 = 54 remainder
        // 3, so arrSize is 55, the loop sends 54 full writes and the last 3 bytes go out
        // separately.
        int arrSize;
        if (bytes.length % ONE_PACKET_SIZE == 0) {
            arrSize = bytes.length / ONE_PACKET_SIZE;
        } else {
            arrSize = bytes.length / ONE_PACKET_SIZE + 1;
        }
        int leftSize = bytes.length % ONE_PACKET_SIZE;//剩余的数据
        byte[][] encryptT = new byte[arrSize][ONE_PACKET_SIZE];
        byte[] leftendata = new byte[leftSize];
        for (int i = 0; i < arrSize - 1; i++) {
            System.arraycopy(bytes, i * ONE_PACKET_SIZE, encryptT[i], 0, ONE_PACKET_SIZE);
            //发送数据
            BluetoothLEService.sendData_bluetooth(encryptT[i]);
            // Progress counts bytes of the whole transfer: while sending packet 2, write 10
            // reports 2 * 1024 + 10 * 19 = 2238.
            int proSize = mCurrentSend * ONE_TIME_DATA_SIZE + i * ONE_PACKET_SIZE;
            refreshUI_firmwareUpdateProgress(proSize);
            // Waits 11 ms between writes, so one packet takes at least about 0.6 s.
            sleep(11);
            time = System.currentTimeMillis();
        }
        // The leftover bytes start at length minus leftSize, offset 1026 for a 1029-byte packet.
        System.arraycopy(bytes, bytes.length - leftSize, leftendata, 0, leftSize);
        boolean sent = BluetoothLEService.sendData_bluetooth(leftendata);
        L.e(TAG, "最后一条数据发送成功与否：" + sent);//刷新UI
        // Once the packet is out, the bar moves to the end of this packet, (mCurrentSend + 1) *
        // 1024.
        refreshUI_firmwareUpdateProgress((mCurrentSend + 1) * ONE_TIME_DATA_SIZE);
        time = System.currentTimeMillis();
    }


    /**
     * Returns a new array of count bytes copied from src starting at begin; here it feeds one
     * packet's data to the CRC.
     */
    private byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Filled in delayedInit with one view per entry of rlIds, so both arrays must keep the same
     * length of 16.
     */
    private RelativeLayout[] rlControl = new RelativeLayout[16];

    private int[] rlIds = {
            R.id.rl_model,//型号
            R.id.rl_totalMileage,//总里程
            R.id.rl_currentRecord,//本次行程
            R.id.rl_speedAlarm,//超速报警
            R.id.rl_bikeWeight,//车重
            R.id.rl_loadWeight,//负重
            R.id.rl_gyroAngle,//陀螺仪修正
            R.id.rl_bluetoothSignalStrength,//蓝牙信号强度
            R.id.rl_restart,//重启
            R.id.rl_restoreFactory,//恢复出厂设置
            R.id.rl_firmwareUpgrade,//固件升级
            R.id.rl_faultDetection,//故障检测
            R.id.rl_language,//语言
            R.id.rl_appVersioin, //应用版本
            R.id.rl_tiresize, //轮胎大小
            R.id.rl_pri, // 隐私
    };

    /**
     * Registers the notification receiver right after setting the layout, then asks for storage
     * permission and wires the unit switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        registerBroadcast();
        this.mContext = this;
        permissionApply();
        tv_c2f = findView(R.id.tv_c2f);
        tv_c2f.setText(getString(Quick.getUnit() ? R.string.unit1 : R.string.unit2));
        // Runs when the unit choice changes and reformats the alarm, limit and weights from the
        // stored MotorInfo; an alarm of 0 keeps its current text.
        BusMang.unitSub(this, v -> {
            tv_c2f.setText(getString(Quick.getUnit() ? R.string.unit1 : R.string.unit2));
            MotorInfo motorInfo = App.getInstance().getMotorInfo();
            if (motorInfo == null) return;

            if (motorInfo.getOverSpeedAlarm() != 0) {
                int speedAlarm = motorInfo.getOverSpeedAlarm();
                mTvSpeedAlarm.setText(Quick.getUnit() ? speedAlarm + "km/h" : Quick.overSpeed(speedAlarm) + "mph");
            }

            int speedLimit = motorInfo.getSpeedLimit();
            // A stored limit of 60 or 0 shows the no-limit text; otherwise the value is shown in
            // km/h, or converted with Quick.limitSpeed and shown in mph.
            speedLimitTv.setText((speedLimit == 60 || speedLimit == 0) ? getString(R.string.no_speed_limit) : (Quick.getUnit() ? speedLimit + "km/h" : Quick.limitSpeed(speedLimit) + "mph"));
            int bikeWeight = (int) motorInfo.getBikeWeight();
            mTvBikeWeight.setText(Quick.getUnit() ? bikeWeight + "kg" : Quick.bikeWeight(bikeWeight) + "lb");
            int loadWeight = (int) motorInfo.getLoadWeight();
            mTvLoadWeight.setText(Quick.getUnit() ? loadWeight + "kg" : Quick.loadWeight(loadWeight) + "lb");
        });

        findView(R.id.rl_c2f).setOnClickListener(v ->
                new CommonWheelDialog(this, new ArrayList<String>() {{
                    add(getString(R.string.unit1));
                    add(getString(R.string.unit2));
                }}, getString(R.string.setting_c2f)).setDataListener((item, pos) -> {
                    if (Quick.getUnit() && pos == 0) return;
                    Quick.putUnit(pos == 0);
                    BusMang.unitPost(pos == 0);

                }).setInitData(Quick.getUnit() ? 0 : 1).show()
        );
    }

    /**
     * 刷新车轮名称
     */
    @Override
    protected void onResume() {
        // Refreshes the name banner from the stored motor name each time the screen comes back.
        super.onResume();
        frBikeName(null);
    }

    /**
     * Requests storage read and write; the screen closes on denial, and when the user has blocked
     * further prompts the app's system settings page is opened first with request code 9001.
     */
    private void permissionApply() {
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(permissions -> {
                })
                .onDenied(permissions -> {// 根据权限允许情况判断
                    // Tag1：获得拒绝权限
                    // 这里使用了AndPermission提供的工具类AndPermission.hasAlwaysDeniedPermission()判断，更加方便提示用户。
                    if (AndPermission.hasAlwaysDeniedPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        showToastMsg(getString(R.string.permission_sdcard_msg));
                        AndPermission.with(this).runtime().setting().start(9001);
                        finish();
                    } else {
                        showToastMsg(getString(R.string.toast_permission_sdcardFail));
                        finish();
                    }
                })
                .start();
    }

    @Override
    protected void init() {

        // Opens the device list when TapingService holds no taping device, otherwise the detail
        // screen.
        findViewById(R.id.rl_taping).setOnClickListener(v -> {
            startActivity(new Intent(this, TapingService.getInstance().tapingBle == null ? TapingListAc.class : TapingDeAc.class));
        });

        mNicknameTv = findView(R.id.tv_name);
        mTvHubModel = findView(R.id.tv_model);
        mTvBluetoothAddress = findView(R.id.tv_bluetoothAddress);
        mTvTotalMileage = findView(R.id.tv_totalMileage);
        mTvSpeedAlarm = findView(R.id.tv_speedAlarm);
        speedLimitTv = findView(R.id.speed_limit_tv);
        mTvBikeWeight = findView(R.id.tv_bikeWeight);
        mTvLoadWeight = findView(R.id.tv_loadWeight);
        mTvGyroAngle = findView(R.id.tv_gyroAngle);
        mTvBluetoothSignalStrength = findView(R.id.tv_bluetoothSignalStrength);
        mTvFirmwareUpgrade = findView(R.id.tv_firmwareUpgrade);
        mTvFaultDetection = findView(R.id.tv_faultDetection);
        mTvLanguage = findView(R.id.tv_language);
        mTvAppVersion = findView(R.id.tv_appVersion);

        mGifViewTotalMileage = findView(R.id.gifView_totalMileage);
        mGifViewSpeedAlarm = findView(R.id.gifView_speedAlarm);
        gifSpeedLimit = findView(R.id.gif_speed_limit);
        mGifViewBikeWeight = findView(R.id.gifView_bikeWeight);
        mGifViewLoadWeight = findView(R.id.gifView_loadWeight);
        mGifViewGyroAngle = findView(R.id.gifView_gyroAngle);
        lostRegisterRl = findView(R.id.lost_register_rl);
        mGifViewBleSignalStrength = findView(R.id.gifView_bluetoothSignalStrength);
        mGifViewFaultDetection = findView(R.id.gifView_faultDetection);
        mGifViewTireSize = findViewById(R.id.gifView_tiresize);

        // Read once here; the lost-register click handler below keeps this same reference.
        MotorInfo motorInfo = App.getInstance().getMotorInfo();
        refreshUI_setTitle(motorInfo.getMotorName());

        mTvTireSize = findView(R.id.tv_tiresize);
        mTvHubModel.setText(CommonUtil.showHubModel(motorInfo.getMotorSeries()));
        mTvBluetoothAddress.setText(motorInfo.getBluetoothAddress());
        int bikeWeight = (int) motorInfo.getBikeWeight();
        mTvBikeWeight.setText(Quick.getUnit() ? bikeWeight + "kg" : Quick.bikeWeight(bikeWeight) + "lb");
        int loadWeight = (int) motorInfo.getLoadWeight();
        mTvLoadWeight.setText(Quick.getUnit() ? loadWeight + "kg" : Quick.loadWeight(loadWeight) + "lb");
        // Circumference times 1000 goes to FormatUtil.mtoInch; a result of 700 is shown as 700C,
        // anything else with the inch unit text.
        String tireSize = FormatUtil.mtoInch((int) (motorInfo.getCircumference() * 1000));
        if (tireSize.equals("700")) {
            mTvTireSize.setText(tireSize + "C");
        } else {
            mTvTireSize.setText(tireSize + getString(R.string.comm_unitE_INCH));
        }
        // A stored alarm of 0 shows the no-alarm text.
        if (motorInfo.getOverSpeedAlarm() == 0) {
            mTvSpeedAlarm.setText(getString(R.string.setting_noAlarm));
        } else {
            int speedAlarm = motorInfo.getOverSpeedAlarm();
            mTvSpeedAlarm.setText(Quick.getUnit() ? speedAlarm + "km/h" : Quick.overSpeed(speedAlarm) + "mph");
        }

        int speedLimit = motorInfo.getSpeedLimit();
        speedLimitTv.setText((speedLimit == 60 || speedLimit == 0) ? getString(R.string.no_speed_limit) : (Quick.getUnit() ? speedLimit + "km/h" : Quick.limitSpeed(speedLimit) + "mph"));

        mTvFirmwareUpgrade.setText(motorInfo.getFirmwareVersion());

        setToolbarStyle2(R.mipmap.ic_comm_return, getString(R.string.setting_setting));
        setLeftReturn();
        // Needs a known Bluetooth address; it builds a query from the address, app kind, language,
        // hardware and firmware versions, app version code and sign, and opens it in WebViewAc.
        lostRegisterRl.setOnClickListener(v -> {
            if (motorInfo.getBluetoothAddress() == null) {
                showToast(getString(R.string.please_first_conn));
                return;
            }
            Intent intent = new Intent(this, WebViewAc.class);
            intent.putExtras(EnUtil.covBundle(
                    new Bean("url", String.format("http://lost.example/user/lost?bluetoothAddress=%s&appKind=%s&language=%s&hardwareVersion=%s&firmwareVersion=%s&appVerCode=%s&sign=%s", motorInfo.getBluetoothAddress(), Quick.codeName(), Quick.languageCode(this), motorInfo.getHardwareVersion(), motorInfo.getFirmwareVersion(), AppUtil.getAppVersionCode(), Quick.sign())),
                    new Bean("title", getString(R.string.setting_lost_register))
            ));
            startActivity(intent);
        });
        // The animations, row listeners, dialogs, presenter and handler are set up 300 ms later in
        // delayedInit; until then those fields are null and the rows have no click listener.
        mTvLoadWeight.postDelayed(this::delayedInit, 300);
        findViewById(R.id.name_ly).setOnClickListener(v -> iSettingPresenter.alertBikeName());
        ((ImageView) findViewById(R.id.logo_iv)).setImageResource(
                Quick.version() == 7 ? R.mipmap.race_btm_logo :
                        Quick.version() == 6 ? R.mipmap.zeus_btm_logo :
                                Quick.version() == 5 ? R.mipmap.ble_btm_logo :
                                        Quick.version() == 0 ? R.mipmap.wepower_btm_logo :
                                                Quick.version() == 4 ? R.mipmap.tw_btm_logo :
                                                        Quick.version() == 3 ? R.mipmap.india_btm_logo :
                                                                Quick.version() == 2 ? R.mipmap.es_btm_logo :
                                                                        R.mipmap.fr_splash_new_logo
        );
        findViewById(R.id.rl_use_explain).setOnClickListener(v -> {
            Quick.openUseExplain(this);
        });

        // A tap within 500 ms of the previous one adds to the count and a slower tap resets it to
        // 0; seven quick taps therefore reach 6 and call sevenClick once, and further quick taps
        // pass 6 without calling it again.
        findViewById(R.id.logo_iv).setOnClickListener(v -> {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - sevenLastClickTime < 500) {
                logoClickCount++;
                if (logoClickCount == 6) {
                    iSettingPresenter.sevenClick();
                }
            } else {
                logoClickCount = 0;
            }
            sevenLastClickTime = currentTimeMillis;
        });
        // Shows or hides the weight rows according to the saved switch.
        sevenClickView(Quick.isOpen(this));
    }

    /**
     * Starts the loading animations, attaches the row listeners and builds the four dialogs, the
     * presenter and the handler; everything that uses these fields depends on this having run.
     */
    private void delayedInit() {

        mGifViewTotalMileage.setGifImage(R.mipmap.gif_loading);
        mGifViewSpeedAlarm.setGifImage(R.mipmap.gif_loading);
        gifSpeedLimit.setGifImage(R.mipmap.gif_loading);
        mGifViewBikeWeight.setGifImage(R.mipmap.gif_loading);
        mGifViewLoadWeight.setGifImage(R.mipmap.gif_loading);
        mGifViewGyroAngle.setGifImage(R.mipmap.gif_loading);
        mGifViewBleSignalStrength.setGifImage(R.mipmap.gif_loading);
        mGifViewFaultDetection.setGifImage(R.mipmap.gif_loading);
        mGifViewTireSize.setGifImage(R.mipmap.gif_loading);

        for (int i = 0; i < rlControl.length; i++) {
            rlControl[i] = findView(rlIds[i]);
            rlControl[i].setOnClickListener(this);
        }
        // The speed limit row is not in rlIds, so its listener is attached here separately.
        findView(R.id.speed_limit_rl).setOnClickListener(this);

        //download
        pDlgDownload = new ProgressDialog(this);
        pDlgDownload.setIcon(R.mipmap.ic_pdlg_notice_icon);
        pDlgDownload.setTitle(getString(R.string.setting_dialogDownloadTitle));
        pDlgDownload.setMessage(getString(R.string.setting_dialogDownloadMsg));//确保下载文件不被损坏
        pDlgDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDlgDownload.setCancelable(false);   //是否自动关闭

        //upgrade
        pDlgUpgrade = new CustomProgressDialog(this);
        pDlgUpgrade.setIcon(R.mipmap.ic_pdlg_warm_icon);
        pDlgUpgrade.setTitle(getString(R.string.setting_upgradeDlgTitle));
        pDlgUpgrade.setMessage(getString(R.string.setting_upgradeDlgMsg));//升级过程中切勿关闭应用，确保设备正常工作
        pDlgUpgrade.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDlgUpgrade.setCancelable(false); // 设置对话框即不能按返回键取消
        // The close button dismisses only once isUpgradeEnd is set; before that it shows a
        // not-finished toast matching mFirmwareOperateType.
        pDlgUpgrade.setButtonClick(getString(R.string.xml_comm_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpgradeEnd) {//升级结束
                    pDlgUpgrade.dismiss();
                    L.e(TAG, "================");
                } else {
                    if (mFirmwareOperateType == 0) {
                        //修复进行中，请稍等
                        showToast(getString(R.string.toast_setting_repairNotEnd));
                    }
                    if (mFirmwareOperateType == 1) {
                        //升级还没有结束，不能退出
                        showToast(getString(R.string.toast_setting_upgradeNotEnd));
                    }
                }
            }
        });

        //restart 恢复出厂设置
        pDlgRestarting = new ProgressDialog(this);
        pDlgRestarting.setIcon(R.mipmap.ic_pdlg_notice_icon);
        pDlgRestarting.setTitle(getString(R.string.setting_restartDlgTitle));
        //renew 重启
        pDlgRestarting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDlgRestarting.setCancelable(false);
        pDlgRestarting.setButton(getString(R.string.xml_comm_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pDlgRestarting.dismiss();
            }
        });


        //升级成功以后的重启
        pDlgAfterUpdateRestarting = new ProgressDialog(this);
        pDlgAfterUpdateRestarting.setIcon(R.mipmap.ic_pdlg_notice_icon);
        pDlgAfterUpdateRestarting.setTitle(getString(R.string.setting_restartDlgTitle));
        //renew 重启
        pDlgAfterUpdateRestarting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDlgAfterUpdateRestarting.setCancelable(false);
        pDlgAfterUpdateRestarting.setButton(getString(R.string.xml_comm_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pDlgAfterUpdateRestarting.dismiss();
            }
        });
        // The presenter is created only after the dialogs exist, and is asked straight away for
        // the current language.
        iSettingPresenter = new SettingPresenter(this, this);
        mTvAppVersion.setText(getVersionName(this));
        iSettingPresenter.initLanguage();

        //handle
        mHandler = new Handler();

        // A TIP extra equal to YES, in any letter case, also opens the setup guide.
        Intent intent = getIntent();
        if (intent != null) {
            String showTip = intent.getStringExtra("TIP");
            if (showTip != null && showTip.equalsIgnoreCase("YES")) {
                Intent intent1 = new Intent();
                intent1.setClass(this, SettingGuideActivity.class);
                startActivity(intent1);
            }
        }
    }

    /**
     * Rows that have a loading animation ignore taps while it is visible, so a request in progress
     * is not sent twice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_totalMileage:
                Intent intent = new Intent(this, RecordActivity.class);
                intent.putExtra("type", "sum");
                startActivity(intent);
                break;
            case R.id.rl_currentRecord:
                Intent intent1 = new Intent(this, RecordActivity.class);
                intent1.putExtra("type", "current");
                startActivity(intent1);
                break;
            case R.id.rl_speedAlarm:
                if (mGifViewSpeedAlarm.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickOverSpeedAlarm();
                break;
            case R.id.speed_limit_rl:
                if (gifSpeedLimit.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickSpeedLimit();
                break;
            case R.id.rl_bikeWeight:
                if (mGifViewBikeWeight.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickBikeWeight();
                break;
            case R.id.rl_loadWeight:
                if (mGifViewLoadWeight.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickLoadWeight();
                break;
            case R.id.rl_gyroAngle:
                startActivity(new Intent(this, GyroCorrectActivity.class));
                break;
            case R.id.rl_tiresize:
                iSettingPresenter.clickTireSize();
                break;
            case R.id.rl_bluetoothSignalStrength:
                if (mGifViewBleSignalStrength.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickBluetoothSignalStrength();
                break;
            case R.id.rl_restart:
                iSettingPresenter.clickRestart();
                break;
            case R.id.rl_restoreFactory://恢复出厂出厂
                // Both firmware rows clear isReceived43AfterSend73 and record the operation type
                // before the presenter starts, so the receiver uses the matching texts.
                isReceived43AfterSend73 = false;
                mFirmwareOperateType = 0;
                iSettingPresenter.clickFirmwareUpdate(mFirmwareOperateType);
                break;
            case R.id.rl_firmwareUpgrade://固件更新
                isReceived43AfterSend73 = false;
                mFirmwareOperateType = 1;
                iSettingPresenter.clickFirmwareUpdate(mFirmwareOperateType);//0为恢复出厂固件，1为升级固件
                break;
            case R.id.rl_faultDetection:
                if (mGifViewFaultDetection.getVisibility() == View.VISIBLE) {
                    return;
                }
                iSettingPresenter.clickFaultDetection();
                break;
            case R.id.rl_language:
                iSettingPresenter.clickChangeLanguage();
                break;
            case R.id.rl_pri: // 隐私
                // The page name depends on Quick.version(); any value not listed falls back to the
                // brand0 page.
                String url = "";
                if (Quick.version() == 1) {
                    url = "privacy_brand1_bluetooth_en.html";
                } else if (Quick.version() == 2) {
                    url = "privacy_brand2_bluetooth_en.html";
                } else if (Quick.version() == 7) {
                    url = "privacy_brand7_bluetooth_en.html";
                } else if (Quick.version() == 5) {
                    url = "privacy_brand5_ble_en.html";
                } else if (Quick.version() == 4) {
                    url = "privacy_brand4_bluetooth_en.html";
                } else if (Quick.version() == 3) {
                    url = "privacy_brand3_bluetooth_en.html";
                } else if (Quick.version() == 6) {
                    url = "privacy_brand6_bluetooth_en.html";
                } else {
                    url = "privacy_brand0_bluetooth_en.html";
                }

                Intent intentWePower = new Intent(this, WebViewAc.class);
                intentWePower.putExtras(EnUtil.covBundle(
                        new Bean("url", "http://privacy.example/privacy/" + url),
                        new Bean("title", getString(R.string.privacy_agreement))
                ));
                startActivity(intentWePower);
                break;
            case R.id.rl_appVersioin:
                // Only version values 5 and 0 together with App.china check the server for an app
                // update; every other case just shows the version name.
                if ((Quick.version() == 5 || Quick.version() == 0) && App.china) {
                    inspectVersion();
                } else {
                    showToast(getVersionName(this));
                }

                break;
        }
    }

    /**
     * @param itemSetParamOperation 设置参数时候的变量
     *                              <p>
     *                              设置参数的前置操作
     */
    @Override
    public void preOperationBeforeSetParam(int itemSetParamOperation) {

        runOnUiThread(() -> {

            if (itemSetParamOperation == FLAG_OVER_SPEED) {//超速报警
                mTvSpeedAlarm.setText("");
                mGifViewSpeedAlarm.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == Flag_speed_limit) {//限速
                speedLimitTv.setText("");
                gifSpeedLimit.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_TOTAL_MILEAGE) {//总里程
                mTvTotalMileage.setText("");
                mGifViewTotalMileage.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_BIKE_WEIGHT) {//车重
                mTvBikeWeight.setText("");
                mGifViewBikeWeight.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_LOAD_WEIGHT) {//负重
                mTvLoadWeight.setText("");
                mGifViewLoadWeight.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_BLE_SIGNAL_STRENGTH) {//蓝牙信号强度
                mTvBluetoothSignalStrength.setText("");
                mGifViewBleSignalStrength.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_GYRO_ANGLE) {//陀螺仪角度
                mTvGyroAngle.setText("");
                mGifViewGyroAngle.setVisibility(View.VISIBLE);
            }

            if (itemSetParamOperation == FLAG_FAULT_DETECTION) {//故障检测
                mTvFaultDetection.setText("");
                mGifViewFaultDetection.setVisibility(View.VISIBLE);
            }
            // The literal 2016 stands for the tire size row here and must match the value
            // rearOperationAfterSetParam checks.
            if (itemSetParamOperation == 2016) {//轮胎大小
                Log.e(TAG, "run: 开始显示动画", null);
                mTvTireSize.setText("");
                mGifViewTireSize.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * @param observeType 观测的类型：总里程，超速报警，车重，负重，蓝牙信号强度等
     * @param value       观测到的值
     *                    <p>
     *                    执行的后置操作
     */
    @Override
    public void rearOperationAfterSetParam(int observeType, String value) {
        // Shows the result in the row named by observeType and hides its animation; the receiver
        // also calls it for signal strength broadcasts.
        runOnUiThread(() -> {
            if (observeType == FLAG_OVER_SPEED) {//超速报警
                mTvSpeedAlarm.setText(value);
                mGifViewSpeedAlarm.setVisibility(View.GONE);
            }

            if (observeType == Flag_speed_limit) {//限速
                speedLimitTv.setText(value);
                gifSpeedLimit.setVisibility(View.GONE);
            }

            if (observeType == FLAG_TOTAL_MILEAGE) {//总里程
                mTvTotalMileage.setText(value);
                mGifViewTotalMileage.setVisibility(View.GONE);
            }

            if (observeType == FLAG_BIKE_WEIGHT) {//车重
                mTvBikeWeight.setText(value);
                mGifViewBikeWeight.setVisibility(View.GONE);
            }

            if (observeType == FLAG_LOAD_WEIGHT) {//负重
                mTvLoadWeight.setText(value);
                mGifViewLoadWeight.setVisibility(View.GONE);
            }

            if (observeType == FLAG_BLE_SIGNAL_STRENGTH) {//蓝牙信号强度

                mTvBluetoothSignalStrength.setText(value);
                mGifViewBleSignalStrength.setVisibility(View.GONE);
            }

            if (observeType == FLAG_GYRO_ANGLE) {//陀螺仪角度
                mTvGyroAngle.setText(value);
                mGifViewGyroAngle.setVisibility(View.GONE);
            }

            // Only the exact no-fault text goes into the row; any other text is treated as a fault
            // description and shown in a dialog.
            if (observeType == FLAG_FAULT_DETECTION) {//故障检测
                mGifViewFaultDetection.setVisibility(View.GONE);
                if (value.equals(getString(R.string.setting_falutNoFault))) {
                    mTvFaultDetection.setText(value);
                } else {// 外面渲染
                    View view = LayoutInflater.from(mContext).inflate(R.layout.view_fault, null);
                    CustDialog.Builder builder = new CustDialog.Builder(mContext, view);
                    TextView description = (TextView) view.findViewById(R.id.tv_description);
                    TextView cancel = (TextView) view.findViewById(R.id.btn_cancel);
                    TextView ok = (TextView) view.findViewById(R.id.btn_ok);
                    cancel.setText(mContext.getString(R.string.xml_comm_gotIt));
                    ok.setVisibility(View.GONE);
                    description.setText(value);

                    // Nothing is shown while the activity is finishing; once created, the same
                    // dialog is reused and shown again only if it is not already on screen.
                    if (!isFinishing()) {
                        if (dialog != null) {
                            if (!dialog.isShowing()) {
                                dialog.show();
                                L.e(TAG, "-----------------");
                            }
                        } else {
                            dialog = builder.create();
                            dialog.show();
                            L.e(TAG, "*****************");
                        }
                    }
                }
            }

            if (observeType == 2016) {//轮胎大小
                Log.e("大鱼海棠", "run: " + value, null);
                mTvTireSize.setText(value);
                mGifViewTireSize.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void refreshUI_language(String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update while the language text view is not yet bound.
                if (mTvLanguage != null) {
                    mTvLanguage.setText(value);
                }
            }
        });
    }

    @Override
    public void refreshUI_prepareRestart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //正在发送重启指令，请稍等
                pDlgRestarting.setMessage(getString(R.string.setting_firmwareRepairIngMsg));
                pDlgRestarting.show();
            }
        });
    }

    @Override
    public void refreshUI_restartSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //如果是修复出厂设置
                pDlgRestarting.setMessage(getString(R.string.setting_firmwareRepairSuccessDlgMsg));
                pDlgRestarting.show();
            }
        });
    }

    @Override
    public void refreshUI_restartFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //设备重启失败，请重启设备
                //如果是修复出厂设置
                pDlgRestarting.setMessage(getString(R.string.setting_firmwareRepairFailDlgMsg));
                pDlgRestarting.show();
            }
        });
    }

    @Override
    public void refreshUI_firmware(String version) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvFirmwareUpgrade.setText(version);//刷新固件版本
            }
        });
    }

    @Override
    public void refreshUI_disMissDownLoadDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDlgDownload.dismiss();
            }
        });
    }

    @Override
    public void refreshUI_setFileSize(int size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDlgDownload.setMax(size);
                pDlgDownload.show();
            }
        });
    }

    @Override
    public void refreshUI_UpdateProgress(int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDlgDownload.setProgress(length);
            }
        });
    }

    @Override
    public void refreshUI_firmwareUpdateProgress(int sentBytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDlgUpgrade.setProgress(sentBytes);
            }
        });
    }

    @Override
    public void refreshUI_firmwareUpdateFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSendFirst1KBData = false;
                pDlgUpgrade.dismiss();
                if (mFirmwareOperateType == 0) {
                    pDlgAfterUpdateRestarting.setMessage(getString(R.string.setting_repairFailDlgMsg));
                }
                if (mFirmwareOperateType == 1) {
                    pDlgAfterUpdateRestarting.setMessage(getString(R.string.setting_restartFailDlgMsg));
                }
                pDlgAfterUpdateRestarting.show();
            }
        });
    }

    @Override
    public void refreshUI_startFirmwareUpgrade(int arrSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFirmwareOperateType == 0) {
                    //修复中
                    pDlgUpgrade.setTitle(getString(R.string.setting_repairDlgTitle));
                    pDlgUpgrade.setMessage(getString(R.string.setting_repairDlgMsg));
                }
                if (mFirmwareOperateType == 1) {
                    //升级中
                    pDlgUpgrade.setTitle(getString(R.string.setting_upgradeDlgTitle));
                    pDlgUpgrade.setMessage(getString(R.string.setting_upgradeDlgMsg));
                }
                pDlgUpgrade.setMax(arrSize);
                pDlgUpgrade.setProgress(0);
                pDlgUpgrade.show();
            }
        });
    }

    @Override
    public void refreshUI_setTitle(String title) {
        runOnUiThread(() -> mNicknameTv.setText(title));
        frBikeName(title);
    }

    @Override
    public void frBikeName(String motorName) {
        if (!Quick.languageCode(this).equals("fr")) return;
        if (EmptyUtil.isEmpty(motorName))
            motorName = App.getInstance().getMotorInfo().getMotorName();
        if (EmptyUtil.isEmpty(motorName)) return;
        ((TextView)findViewById(R.id.my_teebike)).setText("Ma roue " + motorName);
    }

    @Override
    public void showProcess(int processType) {
        runOnUiThread(() -> CustomProgress.show(this, getProgressTipString(processType), false, null));
    }

    @Override
    public void hideProcess() {
        runOnUiThread(CustomProgress::dissMiss);
    }

    @Override
    public void showToast(int type) {
        showToastMsg(getToastString(type));
    }

    @Override
    public void showToast(String msg) {
        showToastMsg(msg);
    }

    @Override
    public void showToast(int type, String extend) {
        showToastMsg(getToastString(type) + extend);
    }

    /**
     * On TIRAMISU and later the receiver is registered as not exported, so other apps cannot send
     * to it; older versions register it without that flag.
     */
    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_ble_signal_strength");
        intentFilter.addAction("action_bluetooth_value");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unRegisterBroadcast() {
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * @param progressType 进度条的类型
     * @return 返回进度条展示时候的提示文字
     */
    private String getProgressTipString(int progressType) {
        String progressTip = "";
        if (progressType == PROGRESS_ADJUST_GYRO_ANGLE_ING) {
            progressTip = getString(R.string.setting_dialogAdjustIng);//正在调整，请稍等
        }
        return progressTip;
    }

    /**
     * @param toastType 弹出Toast的类型
     * @return 提示类型所对应的文字
     */
    private String getToastString(int toastType) {
        String toastTip = "";
        if (toastType == TOAST_BLE_IS_NOT_CONNECT) {
            toastTip = getString(R.string.toast_comm_bleIsNotConnect);//"蓝牙断开连接";
        }
        if (toastType == TOAST_BLE_NOT_SUPPORTED) {
            toastTip = getString(R.string.toast_comm_bleNotSupported);//"设备不支持蓝牙";
        }
        if (toastType == TOAST_RESET_SUCCESS) {
            toastTip = getString(R.string.toast_setting_resetSuccess);//"恢复出厂设置成功";
        }

        if (toastType == TOAST_RESET_FAIL) {
            toastTip = getString(R.string.toast_setting_resetFail);//恢复出厂设置失败
        }
        if (toastType == TOAST_IO_ERROR) {
            toastTip = getString(R.string.toast_comm_ioError);//"读取文件过程出现错误";
        }
        if (toastType == TOAST_BLE_SERVER_BLE_NOT_CONNECT) {
            toastTip = getString(R.string.comm_bleServer_bleNotConnect);//"蓝牙断开";
        }
        if (toastType == TOAST_UPGRADE_SUCCESS_NOT_STATIC) {
            toastTip = getString(R.string.toast_setting_upgradeSuccessNotStatic);//固件成功，请保持静置
        }
        if (toastType == TOAST_UPGRADE_SUCCESS_UNDER_VOLTAGE) {
            toastTip = getString(R.string.toast_setting_upgradeSuccessUnderVoltage);//固件成功，范围电压过低
        }
        if (toastType == TOAST_UPGRADE_ANSWER_FAIL) {
            toastTip = getString(R.string.toast_setting_upgradeAnswerFail);//升级应答超时
        }
        if (toastType == TOAST_SET_GYRO_ANGLE_FAIL) {
            toastTip = getString(R.string.setting_setGyroAngleFail);//陀螺仪角度错误
        }
        if (toastType == TOAST_SET_OVER_SPEED) {
            toastTip = getString(R.string.setting_setOverSpeedFail);//最大时速错误
        }
        if (toastType == TOAST_GET_GYRO_ANGLE_FAIL) {
            toastTip = getString(R.string.setting_getGyroAngleFail);//获取角度错误
        }
        if (toastType == TOAST_SET_BIKE_WEIGHT_FAIL) {
            toastTip = getString(R.string.setting_setBikeWeightFail);//车重量设置失败
        }
        if (toastType == TOAST_SET_LOAD_WEIGHT_FAIL) {
            toastTip = getString(R.string.setting_setLoadWeightFail);//负重量设置失败
        }
        if (toastType == TOAST_UPGRADE_PACKET_PARSE_FAIL) {
            toastTip = getString(R.string.setting_upgradePacketFail);//升级封包失败
        }
        if (toastType == TOAST_FIRMWARE_IS_LATEST_EDITION) {
            toastTip = getString(R.string.toast_setting_firmwareIsLatestEdition);//固件已经是最新版本
        }
        if (toastType == TOAST_GET_NEW_FIRMWARE_FAILED) {
            toastTip = getString(R.string.toast_setting_getFirmwareFailed);//获取固件更新失败
        }
        return toastTip;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBroadcast();
    }


    /**
     * Runs on the thread pool: the version code, app kind, sign and language are sent, a valid
     * reply is parsed with Gson and handed to UpdateManager on the UI thread, and any other reply
     * is turned into a message and shown.
     */
    private void inspectVersion() {
        L.e(TAG, "inspectVersion = inspectVersion");
        ThreadPool.getInstance().addTask(() -> {
            int code = getVersionCode(this);
            Map<String, Object> params = new HashMap<>();
            params.put("device", "android");
            params.put("kind", Quick.codeName());
            params.put("verCodeCurrent", code);
            params.put("sign", Quick.sign());
            params.put("language", CommonUtil.getLanguageType(this));
            String source = HttpHelp.getData(RouteConstant.API_APP_GET_UPDATE_APP, params, false, this);
            L.e(TAG, "source = " + source + HttpHelp.checkSource(source));
            L.e(TAG, "language = " + CommonUtil.getLanguageType(SettingActivity.this));
            if (HttpHelp.checkSource(source)) {
                AppVersionBean bean = new Gson().fromJson(source, AppVersionBean.class);
                if (bean != null) {
                    SettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //检查是否需要更新应用
                            new UpdateManager(SettingActivity.this).checkUpdate(bean.getVerCode(), bean.getDownloadPath(), bean.getAnnotation(), true);
                        }
                    });
                }
            } else {
                showToastMsg(HttpHelp.source2Message(this, source));
            }
        });
    }

    /**
     * 显示或隐藏车重、负重设置项
     */
    @Override
    public void sevenClickView(Boolean visible) {
        findViewById(R.id.rl_bikeWeight).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_loadWeight).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
