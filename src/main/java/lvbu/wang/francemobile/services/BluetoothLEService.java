/*
 * Runs the Android service side of a Bluetooth LE link to the motor whose MAC address is held in
 * App's motor info. onCreate prepares the adapter, the scan callback and the GATT callback, and
 * the static methods use them later, so onCreate must run first. connect() starts a scan with a 15
 * s timeout. A matching scan result stops the scan and opens a GATT client, and the GATT callback
 * stores the resulting state through BaseActivity and broadcasts it. Notifications from ffe1 are
 * broadcast raw and split into 7E-headed frames that answer the pending entries
 * sendCommandByBluetooth waits on in the shared motorCommandList.
 */
package lvbu.wang.francemobile.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.MotorCommandSend;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.utils.DateUtils;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.HandlerUtil;
import lvbu.wang.francemobile.utils.StringHelper;

public class BluetoothLEService extends Service {
    /**
     * Connection states. The stored value read with
     * BaseActivity.getMotorDefault_bluetooth_connect_state moves UN_CONNECT → SCAN in connect(),
     * SCAN → CONNECTING in connectBluetooth, then CONNECTED or back to UN_CONNECT in the GATT
     * callback or disConnect.
     */
    public static  final int BLUETOOTH_UN_CONNECT               = 0;
    public static  final int Bluetooth_CONNECTING               = 1;
    public static  final int Bluetooth_CONNECTED                = 2;
    public static  final int Bluetooth_SCAN                     = 3;

    /**
     * Set next to the stored state on connect, failure and disconnect. connect() and the send
     * methods read the stored state through BaseActivity, not this field.
     */
    public static  int Bluetooth_STATE                          = BLUETOOTH_UN_CONNECT;
    /**
     * API 18. onCreate skips all adapter and callback setup below it, leaving mBLESupport false
     * and mGattCallback null.
     */
    private static final int SDK_INT_BLE                        = Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Milliseconds connect() waits for the scan. After that the scan is stopped, and if the stored
     * state is still SCAN the attempt is reported as failed.
     */
    private static final long SCAN_PERIOD                       = 15000;  // 扫描蓝牙最多延时
    private static final UUID UUID_SERVICE                      = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * UUID_WRITE and UUID_READ hold the same value, so one characteristic carries outgoing
     * commands and incoming notifications. The other two are used only by sendSwitch_bluetooth
     * (ffe2) and by the rename write and notification (2abe).
     */
    private static final UUID   UUID_WRITE                      = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID   UUID_READ                       = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WRITE_2                      = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_WRITE_3                      = UUID.fromString("00002abe-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "BluetoothLEService";
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private static BluetoothGatt mBluetoothGatt;
    private static BluetoothGattCallback mGattCallback;
    /**
     * Address last passed to connectGatt. connectBluetooth reuses the existing GATT client with
     * connect() only while this matches and mBluetoothGatt is non-null.
     */
    private static String mBluetoothDeviceAddress;
    /**
     * Application context set in onCreate. Several static methods check it for null before
     * broadcasting or showing toasts, because they can be called before the service is created.
     */
    private static Context mContext;
    /**
     * Pending commands. sendCommandByBluetooth adds an entry and removes it on answer, timeout or
     * exception. The parser fills in its answer. isMotorCommandSendExist drops entries older than
     * 60 s. Vector makes each single call synchronized, but loops over it are not.
     */
    private static Vector<MotorCommandSend> motorCommandList = new Vector<>();
    /**
     * Milliseconds sendCommandByBluetooth polls for an answer before it reports no answer.
     */
    public static final int VALUE_BLUETOOTH_COMMAND_OVERTIME = 2000; //蓝牙指令超时
    /**
     * Receive buffer of hex text. Notification chunks are appended until a whole frame is present.
     * Consumed frames are cut off the front.
     */
    private static String mMsgFromBluetooth = "";

    /**
     * True only when the device has the BLE feature and the manager returned an adapter. connect()
     * refuses to scan while it is false.
     */
    private static boolean mBLESupport = false;
    /**
     * Created in onCreate on the thread that runs it. connect() posts the scan timeout here.
     */
    private static Handler mHandler;
    /**
     * Stays null if onCreate found no BLE support. Every stopLeScan call passes this field.
     */
    public static BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Latest value from the 2abe notification, as the hex string returned by
     * StringUtil.hex2String.
     */
    public static String BLE_NAME = "";

    /**
     * 处理UI部分
     */
    static Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (mContext != null) {
                String action = (String) msg.obj;

                ContextWrapper cw = new ContextWrapper(mContext);
                Intent sendIntent = new Intent();
                sendIntent.setAction(action);
                cw.sendBroadcast(sendIntent);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Prints a timestamp and schedules itself again through aliveCreate. The result is a 4 s
     * repeating loop that lasts until aliveDestroy removes it.
     */
    Runnable runnable = () -> {
        System.out.println("keep alive："+System.currentTimeMillis());
        aliveCreate();
    };
    /**
     * Posts runnable with a 4000 ms delay. The first call comes from onCreate, and each later call
     * comes from runnable itself.
     */
    private void aliveCreate() {
        HandlerUtil.runOnUiThreadDelay(runnable, 4000);

    }
    private void aliveDestroy() {
        HandlerUtil.removeRunnable(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        aliveDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        aliveCreate();
        L.e("service is started！");
        mContext = getApplicationContext();
        mHandler = new Handler();

        // STEP0: 检测BLE是否可以使用
        if (Build.VERSION.SDK_INT >= SDK_INT_BLE) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                mBLESupport = false;
            } else {
                // STEP1: 获取BLE适配器
                mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();

                // STEP2: 检测BLE 适配器是否有效
                if (mBluetoothAdapter == null) {
                    mBLESupport = false;
                } else {
                    // STEP3 打开蓝牙
                    mBLESupport = true;
                    // enable() turns the radio on without asking the user. The call only starts
                    // the change, so the adapter may still be off when connect() runs.
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                    //STEP4 扫描回调
                    mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            // The target address is read again on every scan result, so the
                            // current motor info decides the match. Comparison ignores case, so
                            // "aa:bb…" matches "AA:BB…".
                            String bluetoothAddress = App.getInstance().getMotorInfo().getBluetoothAddress();
                            L.e("main_XBLE","device address = " + device.getAddress() + " bluetoothAddress = " + bluetoothAddress);
                            if (device.getAddress().equalsIgnoreCase(bluetoothAddress)) {
                                // Weak results are ignored and the scan keeps running until the 15
                                // s timeout. For example, rssi -105 is skipped and -80 connects.
                                if(rssi > -100) {
                                    // connect device
                                    L.e("main_BLE","扫描到了 = "
                                            + DateUtils.formatDate(
                                            System.currentTimeMillis(),
                                            "yyyy-MM-dd HH:mm:ss"));
                                    sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_SCAN_SUCCESS);
                                    // The scan is stopped before connectGatt so that further
                                    // results for the same device cannot start a second
                                    // connection. The return value of connectBluetooth is not used
                                    // here.
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                    connectBluetooth(bluetoothAddress);
                                }
                            }
                        }
                    };
                }
            }
            mGattCallback = new BluetoothGattCallback() {
                @Override
                //连接状态改变
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Both values must match. Any other combination, including a later disconnect
                    // of a link that was up, takes the else branch, which closes the client.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CONNECT_SUCCESS);
                        Bluetooth_STATE = Bluetooth_CONNECTED;
                        // Starts discovery. onServicesDiscovered then enables notifications. Until
                        // discovery finishes, getService returns null and the send methods refuse
                        // to write.
                        mBluetoothGatt.discoverServices();
                        BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, Bluetooth_CONNECTED);
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        L.e("main_BLE","连接上了 = "
                                + DateUtils.formatDate(
                                System.currentTimeMillis(),
                                "yyyy-MM-dd HH:mm:ss") + BaseActivity.getMotorDefault_bluetooth_connect_state(mContext));
                        sendBroadcastBluetoothConnectStateChanged();
                    }
                    else {
                        // 连接失败
                        L.e("TAG---BlueTooth","没有连接上 = "
                                + DateUtils.formatDate(System.currentTimeMillis(),
                                "yyyy-MM-dd HH:mm:ss"));
                        sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CONNECT_FAIL);
                        Bluetooth_STATE = BLUETOOTH_UN_CONNECT;
                        // close() releases and nulls mBluetoothGatt, so the next connectBluetooth
                        // skips the reuse branch and calls connectGatt again.
                        close();
                        BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, BLUETOOTH_UN_CONNECT);
                        sendBroadcastBluetoothConnectStateChanged();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // Only the local notification flag is set for ffe1 and 2abe. The 2902
                    // descriptor write in setCharacteristicNotification below is not used on this
                    // path.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mBluetoothGatt.setCharacteristicNotification(mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_READ),true);
                        mBluetoothGatt.setCharacteristicNotification(mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE_3),true);
                    }

                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    L.e("mainTimeT","value-------- = " + StringUtil.hex2String(characteristic.getValue()));
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    if(UUID_READ.toString().equals(characteristic.getUuid().toString())) {
                        Intent sendIntent = new Intent();
                        sendIntent.putExtra("value", characteristic.getValue());
                        sendIntent.setAction(ConstantsValue.ACTION_BLUETOOTH_VALUE);
                        L.e("mainTimeT", "数据通道 " + StringUtil.hex2String(characteristic.getValue())+ " uuid= " + characteristic.getUuid());
                        ContextWrapper cw = new ContextWrapper(mContext);
                        cw.sendBroadcast(sendIntent);
                        doBluetoothMessageNewProtocol(StringUtil.hex2String(characteristic.getValue()));
                    }
                    else if(UUID_WRITE_3.toString().equals(characteristic.getUuid().toString())) {
                        L.e("mainTimeT", "蓝牙改名通道 " + StringUtil.hex2String(characteristic.getValue())+ " uuid= " + characteristic.getUuid());
                        BLE_NAME = StringUtil.hex2String(characteristic.getValue());
                    }
                    super.onCharacteristicChanged(gatt, characteristic);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    super.onReadRemoteRssi(gatt, rssi, status);
                    Intent sendIntent = new Intent();
                    sendIntent.putExtra("rssi", rssi);
                    sendIntent.setAction(ConstantsValue.ACTION_BLE_SIGNAL_STRENGTH);
                    ContextWrapper cw = new ContextWrapper(mContext);
                    cw.sendBroadcast(sendIntent);
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    super.onReliableWriteCompleted(gatt, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                }
            };
        }
    }

    //蓝牙回馈的信息进行处理
    private static void doBluetoothMessageNewProtocol(String value) {
        mMsgFromBluetooth = mMsgFromBluetooth + value;
        L.e("timeCircle","valueH = " + value + " mMsgFromBluetoothH = " + mMsgFromBluetooth);
        // Each pass handles one complete frame. A pass ends the loop when the buffer is empty,
        // malformed or partial, so several frames in one notification are all handled in one call.
        while (true) {
            String messageHead = StringHelper.subString(mMsgFromBluetooth, 0, 2);// 头部
            String messageBody = StringHelper.subString(mMsgFromBluetooth,4, mMsgFromBluetooth.length());// 内容部分
            int messageBodyLength = messageBody.length();// 实际长度
            // A buffer too short to hold the length field (empty, or a lone raw byte such as 06)
            // counts as length 0 and is discarded below.
            int messageLength = mMsgFromBluetooth.length() < 4 ? 0 : Integer.parseInt(StringHelper.subString(mMsgFromBluetooth, 2, 4), 16);// 数据包长度
            // A zero length discards everything buffered. A buffer ending right after the header
            // is kept until the body follows.
            if (messageLength == 0) {
                mMsgFromBluetooth = "";
                break;
            }
            // A wrong head clears the whole buffer, including any valid frames queued behind it.
            if ((!"7E".equals(messageHead))) {
                mMsgFromBluetooth = "";
                break;
            }
            // Partial frame. For example, "7E05AABB" needs 10 body chars but has 4, so it stays
            // buffered for the next notification.
            if (messageBodyLength < messageLength * 2) {
                break;
            }

            //故障信息
            if ("0CC9".equals(CommandUtils.getCommandKey(mMsgFromBluetooth))) {//接收到故障信息 交付给前台处理
                Intent sendIntent = new Intent();
                sendIntent.putExtra("value", mMsgFromBluetooth);
                sendIntent.setAction(ConstantsValue.ACTION_RECEIVED_FAULT);
                ContextWrapper cw = new ContextWrapper(mContext);
                cw.sendBroadcast(sendIntent);
            }

            // 需要处理的内容
            for (int i = 0; i < motorCommandList.size(); i++) {
                String key = CommandUtils.getCommandKey(mMsgFromBluetooth);
                MotorCommandSend motorCommandSend = motorCommandList.get(i);
                if (motorCommandSend.getKey().equals(key)) {
                    L.e("timeCircle","mMsgFromBluetoothI = " + mMsgFromBluetooth);
                    motorCommandSend.setAnswerContent(StringHelper.subString(mMsgFromBluetooth,  0, 4 + messageLength * 2));
                    break;
                }
            }

            // Cuts off the frame just handled. For example, "7E01AA7E02BBCC" leaves "7E02BBCC" for
            // the next pass.
            mMsgFromBluetooth = StringHelper.subString(mMsgFromBluetooth,  4 + messageLength * 2);
            L.e("timeCircle","mMsgFromBluetoothJ = " + mMsgFromBluetooth);

        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the "access_log_channel" channel and shows notification id 1 through
     * startForeground. stopForeground(true) then follows at once, leaving foreground state and
     * removing that notification. Creating a channel that already exists with the same id reuses
     * it.
     */
    private void setForegroundNotification(){
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "access_log_channel",
                    "channel_1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setChannelId("access_log_channel")
                    .setSmallIcon(Quick.icon())
                    .setContentTitle(getString(R.string.app_name))
                    .build();
        }
        startForeground(1, notification);
        stopForeground(true);
    }
    // ------------------ 连接控制 -------------------------

    // 连接
    public static void connect() {
        L.e("main_BLE","准备连接 = "
                + DateUtils.formatDate(System.currentTimeMillis(),
                "yyyy-MM-dd HH:mm:ss"));
        sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_PREPARE_CONNECT);
        String bluetoothAddress = App.getInstance().getMotorInfo().getBluetoothAddress(); //电机蓝牙的Mac地址
        L.e("main_BLE","bluetoothAddress1 = " + bluetoothAddress);
        /*
         * 连接蓝牙
         */

        //如果手机的BLE功能不存在，则不连接关闭
        if (!mBLESupport) {
            if(mContext != null){
                Toast.makeText(mContext, mContext.getString(R.string.toast_comm_bleNotSupported), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        //蓝牙Mac地址格式有误
        if (bluetoothAddress == null) {
            return;
        }
        if (!StringHelper.checkBluetoothAddress(App.getInstance().getMotorInfo().getBluetoothAddress())) {
            if(mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_comm_bleAddressIsError), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        //控制器已连接
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) != BLUETOOTH_UN_CONNECT) {
            if(mContext != null){
                Toast.makeText(mContext, mContext.getString(R.string.toast_comm_bleIsNotUnConnected), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        //检测蓝牙适配器是否有效
        if (!mBluetoothAdapter.isEnabled()) {
            sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_BLUETOOTH_ADAPTER_CANNOT_USE);
            if (!mBluetoothAdapter.isEnabled()) {
                if(mContext != null) {
                    Toast.makeText(mContext, mContext.getString(R.string.xml_comm_bluetoothStatus_adapterCanNotUse), Toast.LENGTH_SHORT).show();
                }
                mBluetoothAdapter.enable();
            }
            return;
        }

        // SCAN is stored before the timeout is posted. A successful scan moves the state to
        // CONNECTING, which the timeout check tells apart from a scan that found nothing.
        BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, Bluetooth_SCAN);
        sendBroadcastBluetoothConnectStateChanged();

        // 设置扫描的最大时间
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) == Bluetooth_SCAN) {
                    // scan timeout
                    L.e("main_BLE", "没有扫描到相关设备 = "
                            + DateUtils.formatDate(System.currentTimeMillis(),
                            "yyyy-MM-dd HH:mm:ss"));
                    sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_SCAN_FAIL);
                    sendBroadcastBluetoothConnectStateChanged();
                    BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, BluetoothLEService.BLUETOOTH_UN_CONNECT);
                    disConnect();
                }
            }
        }, SCAN_PERIOD);

        // STEP1 扫描设备
        // STEP4 通过返回的不同状态来连接
        mBluetoothAdapter.startLeScan(mLeScanCallback);

        L.e("main_BLE","开始扫描 = "
                + DateUtils.formatDate(System.currentTimeMillis(),
                "yyyy-MM-dd HH:mm:ss") + " " + bluetoothAddress);
        sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_START_SCAN);
    }

    // 连接外部设备
    private static boolean connectBluetooth(String address) {
        BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, Bluetooth_CONNECTING);
        sendBroadcastBluetoothConnectStateChanged();
        // To re-connect an existing device.
        if ((mBluetoothGatt != null) && (mBluetoothDeviceAddress != null)) {
            if (address.equalsIgnoreCase(mBluetoothDeviceAddress)) {
                sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CONNECTING_DEVICE);
                try {
                    if (mBluetoothGatt.connect()) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        // To connect new device
        try {
            // 远程设备
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                L.e("main_BLE","没有获取到远程设备!");
                sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CAN_NOT_GET_RREMOTE_DEVICE);
                return false;
            }

            sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CONNECTING_DEVICE);
            // 直接连接到设备上
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
            mBluetoothDeviceAddress = address;
        } catch (Exception e) {
            L.e("main_BLE","异常" + e.toString());
        }
        return true;
    }

    // 断开连接
    public static void disConnect() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.cancelDiscovery();
        }
        Bluetooth_STATE = BLUETOOTH_UN_CONNECT;
        BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, BLUETOOTH_UN_CONNECT);
        sendBroadcastBluetoothConnectStateChanged();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            //当连接由 BluetoothGattCallback onConnectionStateChanged()回调函数报告，
            // 此方法close BLE 客户端应用程序，使用此 GATT 客户端，中断现有连接或取消
            // 挂起的连接尝试。
            close();
        }
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) == BluetoothLEService.Bluetooth_CONNECTED) {
            // 已经连接上设备,断开连接
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                Bluetooth_STATE = BLUETOOTH_UN_CONNECT;
                BaseActivity.setMotorDefault_bluetooth_connect_state(mContext, BluetoothLEService.BLUETOOTH_UN_CONNECT);
            }
        }
    }

    // 关闭Gatt
    public static void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        L.e("main_BLE","---------close--------");
    }

    // 发送广播--蓝牙连接状态改变
    private static void sendBroadcastBluetoothConnectStateChanged() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(ConstantsValue.ACTION_BLUETOOTH_CONNECT_STATE_CHANGED);
        if (mContext != null) {
            ContextWrapper cw = new ContextWrapper(mContext);
            cw.sendBroadcast(sendIntent);
        }
    }

    /**
     * 发送蓝牙连接状态改变时的UI处理
     * @param action
     */
    private static void sendBroadcastBluetoothConnectStep(String action) {
        android.os.Message message = android.os.Message.obtain();
        message.obj = action;
        myHandler.sendMessage(message);
    }

    // 蓝牙 无线发送
    public static SendCommandResult sendCommandByBluetooth(String key, String command) {
        Log.e(TAG, "sendCommandByBluetooth: " + key + "  fuck  " + command, null);
        SendCommandResult commandResult = new SendCommandResult();

        //未连接状态：返回
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) != Bluetooth_CONNECTED) {
            commandResult.setResult(false);
            commandResult.setErrorMessage(mContext.getString(R.string.comm_bleServer_bleNotConnect));
            return commandResult;
        }
        try {
            //已连接状态
            if (mBluetoothGatt == null
                    || mBluetoothGatt.getService(UUID_SERVICE) == null ||
                    mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE) == null) {
                // 未连接，尝试再连接一次！
                if (mBluetoothGatt == null) {
                    L.e("main_BLE","---------------1");
                    try {
                        BluetoothDevice device = mBluetoothAdapter
                                .getRemoteDevice(App.getInstance().getMotorInfo().getBluetoothAddress());
                        if (device == null) {
                            sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CAN_NOT_GET_RREMOTE_DEVICE);
                        }

                        sendBroadcastBluetoothConnectStep(ConstantsValue.ACTION_BLE_CONNECTING_DEVICE);
                        if(mContext != null) {
                            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                        }
                        // mBluetoothGatt为空
                        if (mBluetoothGatt == null) {
                            disConnect();
                        }
                    } catch (Exception e) {
                        L.e("main_BLE","异常" + e.toString());
                        disConnect();
                    }
                }
                if (mBluetoothGatt.getService(UUID_SERVICE) == null) {
                    L.e("main_BLE","---------------2");
                }
                if (mBluetoothGatt.getService(UUID_SERVICE)
                        .getCharacteristic(UUID_WRITE) == null) {
                    L.e("main_BLE","---------------3");
                }
                commandResult.setResult(false);
                commandResult.setErrorMessage(mContext.getString(R.string.comm_bleServer_bleNotReady));
                return commandResult;
            }
        } catch (Exception e) {
            L.e("TAG", "发送指令异常：" + e.getMessage());
            commandResult.setErrorMessage(App.getInstance().getString(R.string.exception_error));
            return commandResult;
        }
        MotorCommandSend motorCommandSend = new MotorCommandSend();
        // Check and add run under the list's lock so two callers with the same key cannot both
        // register. isMotorCommandSendExist also drops an entry of that key once it is older than
        // 60 s.
        synchronized (motorCommandList) {
            // 检测相同的指令是否已经存在
            if (isMotorCommandSendExist(key)) {
                commandResult.setResult(false);
                commandResult.setErrorMessage(mContext.getString(R.string.comm_bleServer_commandRepeated));
                return commandResult;
            }
            // 放入列队
            motorCommandSend.setKey(key);
            motorCommandSend.setSendDate(new Date());
            motorCommandSend.setAnswerContent("");
            motorCommandSend.setSendCode(key);
            motorCommandSend.setSendContent(command);
            motorCommandList.add(motorCommandSend);
        }
        if ("0BC4".equals(key)) {
            L.e("mainDoBluetooth1","发送一个助力等级 ------- C4");
        }

        try {
            BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt
                    .getService(UUID_SERVICE).getCharacteristic(UUID_WRITE);
            // The command hex text is converted to bytes by StringUtil.string2Hex before writing.
            gattCharacteristic.setValue(StringUtil.string2Hex(command));
            int writeRetries = 0;
            // Up to 101 attempts with a 10 ms sleep after each failure, about 1 s in all. After
            // the last failure the loop exits and the method still waits for an answer.
            while (true) {
                if (mBluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                    break;
                } else {
                    writeRetries ++;
                    Thread.sleep(10);
                    if (writeRetries > 100) {
                        break;
                    }
                }
            }

            if(command.contains("B1")) {
                L.e("timeCircle1", command + " -------- " + writeRetries);
            }
            long waitStartTime = (new Date()).getTime();
            // 等待应答，超时则返回失败
            while (true) {
                for (int n = 0; n < motorCommandList.size(); n++) {
                    MotorCommandSend tempMCS = motorCommandList.get(n);
                    if (tempMCS.getKey().equals(key)) {
                        if (!tempMCS.getAnswerContent().equals("")) {
                            commandResult.setResult(true);
                            commandResult.setAnswerContent(tempMCS.getAnswerContent());
                            motorCommandList.remove(motorCommandSend);
                            if(commandResult.getAnswerContent().contains("C1")) {
                                L.e("timeCircle2", commandResult.getAnswerContent() + " -------- " + writeRetries);
                            }
                            return commandResult;
                        }
                    }
                }
                long elapsed = (new Date()).getTime() - waitStartTime;
                // Strictly greater than 2000 ms, so an answer arriving at exactly 2000 ms is still
                // accepted on the next pass.
                if (elapsed > VALUE_BLUETOOTH_COMMAND_OVERTIME) {
                    motorCommandList.remove(motorCommandSend);
                    commandResult.setResult(false);
                    commandResult.setErrorMessage(mContext.getString(R.string.comm_bleServer_bleNotAnswer));
                    return commandResult;
                }
                BaseActivity.sleep(30);
            }
        } catch (Exception e1) {
            motorCommandList.remove(motorCommandSend);
            commandResult.setResult(false);
            commandResult.setErrorMessage(e1.getLocalizedMessage());
            return commandResult;
        }
    }

    //蓝牙 发送数据
    // Synchronized: DA and DB go out at the same moment when the cadence sensor connects, and both
    // use the one write characteristic (setValue, then write).
    public static synchronized boolean sendData_bluetooth(byte[] data) {
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) != Bluetooth_CONNECTED) {
            return false;
        }
        try {
            if (mBluetoothGatt == null || mBluetoothGatt.getService(UUID_SERVICE) == null) {
                return false;
            }
            if (mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE) == null) {
                return false;
            }
            if (data == null) {
                return false;
            }
            if (data.length == 0) {
                return false;
            }
            BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt
                    .getService(UUID_SERVICE).getCharacteristic(UUID_WRITE);
            gattCharacteristic.setValue(data);
            int writeRetries = 0;
            // 写入失败时重试
            while (true) {
                if (mBluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                    break;
                } else {
                    writeRetries ++;
                    Thread.sleep(11);
                    if(writeRetries > 100) {
                        return false;
                    }
                }
            }
            L.e("mainTimeT", "ii = " + writeRetries);

            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    //发送蓝牙按键板采集值
    public static boolean sendSwitch_bluetooth(byte[] data) {
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) != Bluetooth_CONNECTED) {
            return false;
        }
        if (mBluetoothGatt == null || mBluetoothGatt.getService(UUID_SERVICE) == null) {
            return false;
        }
        if (mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE_2) == null) {
            return false;
        }
        try {
            BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt
                    .getService(UUID_SERVICE).getCharacteristic(UUID_WRITE_2);
            gattCharacteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        } catch (Exception e) {
            return false;
        }
    }
    //发送蓝牙改名
    public static boolean sendChangeMotorName_bluetooth(String data) {
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(mContext) != Bluetooth_CONNECTED) {
            return false;
        }
        if (mBluetoothGatt == null || mBluetoothGatt.getService(UUID_SERVICE) == null) {
            return false;
        }
        if (mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE_3) == null) {
            return false;
        }
        try {
            BluetoothGattCharacteristic gattCharacteristic = mBluetoothGatt
                    .getService(UUID_SERVICE).getCharacteristic(UUID_WRITE_3);
            gattCharacteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
        } catch (Exception e) {
            return false;
        }
    }

    // 检测相同的指令（Key） 是否已经存在，如果存在，判断是否超时。
    public static boolean isMotorCommandSendExist(String key) {
        for (int i = 0; i < motorCommandList.size(); i++) {
            MotorCommandSend item = motorCommandList.get(i);
            if (item != null) {
                if (item.getKey().equals(key)) {
                    //判断是否超时（指令也该过期了）
                    int seconds = 60;  // 超时秒数
                    long timeoutMS = seconds * 1000L;  // 转换为毫秒
                    Date nowDate = new Date();
                    long waitTimeout = nowDate.getTime() - item.getSendDate().getTime();
                    if (waitTimeout > timeoutMS) {
                        // 如果过期了。就从列队中删除它。
                        motorCommandList.remove(item);
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null before the first connection and after close().
     */
    public static BluetoothGatt getmBluetoothGatt () {
        return mBluetoothGatt;
    }

    /**
     * Returns false if local enabling fails or the characteristic has no client configuration
     * descriptor (2902). Otherwise it returns whether writeDescriptor was queued.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Uses the static client, so a connection must exist. The descriptor write completes
        // asynchronously, and mGattCallback has no onDescriptorWrite override to observe it.
        if(!mBluetoothGatt.setCharacteristicNotification(characteristic,enabled)) {
            return false;
        }else {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if(clientConfig == null) {
                return false;
            }else {
                // Writes the standard enable or disable value into the client configuration
                // descriptor, so the peripheral sends or stops notifications as well as the local
                // flag.
                if(enabled) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }else {
                    clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                return mBluetoothGatt.writeDescriptor(clientConfig);
            }
        }
    }
}
