/*
 * Lists nearby BLE motors and connects to the one the user taps, reporting progress in a dialog.
 * Scanning runs from onResume to onPause, can be toggled by the refresh icon, and stops itself
 * after SCAN_PERIOD. Each advertisement goes through parseScanRecord, and only devices whose local
 * name is LvBuMotor are added, kept in step across mLstAddress and mBluetoothInfoBeanList. A tap
 * saves the device as the current motor and restarts BluetoothLEService. The service's status
 * broadcasts fill the dialog, and a success hands off to the main screen through a second
 * broadcast.
 */
package lvbu.wang.francemobile.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.adapter.BluetoothListAdapter;
import lvbu.wang.francemobile.bean.BluetoothInfoBean;
import lvbu.wang.francemobile.bean.MotorInfo;
import lvbu.wang.francemobile.bean.ScanRecord;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.services.PreLoadLocationService;
import lvbu.wang.francemobile.utils.LostUtil;
import lvbu.wang.francemobile.widgets.CustDialog;

public class BluetoothListActivity extends BaseActivity {

    /**
     * Request code passed with ACTION_REQUEST_ENABLE in onResume.
     */
    private static final int REQUEST_ENABLE_BT = 1; // 蓝牙请求码
    /**
     * Milliseconds before runnableScan stops a scan; 30000 gives 30 seconds.
     */
    private static final long SCAN_PERIOD = 30000; // 扫描蓝牙时间
    private static final int SDK_INT_BLE = Build.VERSION_CODES.JELLY_BEAN_MR2;
    private BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    /**
     * Raw addresses already listed; used to tell a repeat advertisement (update RSSI) from a new
     * device (add a row).
     */
    private List<String> mLstAddress; // 存储可连接蓝牙地址
    private boolean mScanning = false; // 标记蓝牙是否扫描状态
    private Handler mHandler; // 处理主线程任务
    private BluetoothListAdapter mBluetoothListAdapter; // 蓝牙列表适配器
    private ListView mLstBluetooth; // 可连接到蓝牙列表
    private ImageView mImgRefresh; // 蓝牙扫描图标
    private List<BluetoothInfoBean> mBluetoothInfoBeanList; // 蓝牙信息列表
    private TextView mTvConnectProcess; // 蓝牙连接进度信息
    private TextView mTvScan; // 蓝牙扫描文本提示框
    private BluetoothAdapter.LeScanCallback mLeScanCallback; // 蓝牙扫描回调
    private LinearInterpolator mLinearInterpolator;
    private Animation mOperatingAnim; // 扫描图标旋转动画
    Dialog dialog;
    /**
     * Address and name of the current motor as captured in init, before the user picks a device;
     * onDestroy restores them if no connection succeeded.
     */
    private String mPreBluetoothAddress;
    private String mPreMotorName;
    /**
     * Set by the CONNECT_SUCCESS broadcast; keeps onDestroy from rolling back the newly saved
     * motor.
     */
    private boolean isConnectedSuccess = false;
    long timeProhibitDoubleClick = 0L; // 上次点击列表项的时间，用于防止重复点击
    boolean isCancelOpenBLE = false; // 是否已请求过开启蓝牙

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays null until a list item is clicked, so status broadcasts that arrive before a
            // dialog exists are dropped.
            if (mTvConnectProcess != null) {
                String action = intent.getAction();
                if (action.equals("action_ble_PREPARE_CONNECT")) {
                    // Unlike the other actions this replaces the text, so each connection attempt
                    // starts a fresh progress log.
                    mTvConnectProcess.setText(getString(R.string.xml_comm_bluetoothStatus_prepareConnect) + "\n");
                }
                if (action.equals("action_ble_BLUETOOTH_ADAPTER_CANNOT_USE")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_adapterCanNotUse) + "\n");
                }
                if (action.equals("action_ble_START_SCAN")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_startScanDevice) + "\n");
                }
                if (action.equals("action_ble_SCAN_SUCCESS")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_scanSuccess) + "\n");
                }
                if (action.equals("action_ble_SCAN_FAIL")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_scanFail) + "\n");
                }
                if (action.equals("action_ble_CAN_NOT_GET_RREMOTE_DEVICE")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_getDeviceFail) + "\n");
                }
                if (action.equals("action_ble_CONNECTING_DEVICE")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_connectingDevice) + "\n");
                }
                if (action.equals("action_ble_CONNECT_SUCCESS")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_connectSuccess) + "\n");
                    isConnectedSuccess = true;
                    String mBluetoothAddress = App.getInstance().getMotorInfo().getBluetoothAddress();
                    String motorName = App.getInstance().getMotorInfo().getMotorName();

                    L.e("isNeedAlertName", "need alert motorName = " + motorName + " device name = " + Quick.bikeName());
                    final Intent intentBroadcast = new Intent();
                    // "Yes" when the saved motor name equals the name given to WePower devices
                    // during scanning.
                    if (motorName.equalsIgnoreCase(Quick.bikeName())) {
                        intentBroadcast.putExtra("isNeedAlertName", "Yes");
                        L.e("isNeedAlertName", "need alert name1");
                    } else {
                        intentBroadcast.putExtra("isNeedAlertName", "No");
                    }

                    // Compared with the address captured in init: a different device sends "Yes",
                    // reconnecting to the same one sends "No".
                    if (mBluetoothAddress.equalsIgnoreCase(mPreBluetoothAddress)) {
                        intentBroadcast.putExtra("isNeedAlertTitle", "No");
                    } else {
                        intentBroadcast.putExtra("isNeedAlertTitle", "Yes");
                    }

                    // The main-screen broadcast goes out only in the unlock branch; if a lock is
                    // needed the activity just finishes.
                    LostUtil.isLost(BluetoothListActivity.this, mBluetoothAddress, new LostUtil.OnLostModeLis() {
                        @Override
                        public void onNeedToLock() {
                            finish();
                        }

                        @Override
                        public void onServiceUnLockSuc(AlertDialog dialog) {
                            intentBroadcast.setAction("action_ble_connect_success_to_main_activity");
                            sendBroadcast(intentBroadcast);
                            finish();
                        }
                    });
                }
                if (action.equals("action_ble_CONNECT_FAIL")) {
                    mTvConnectProcess.setText(mTvConnectProcess.getText() + getString(R.string.xml_comm_bluetoothStatus_connectFail) + "\n");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        // Label and mContext are fields inherited from BaseActivity.
        Label = BluetoothListActivity.class.getSimpleName();
        mContext = this;
        mBluetoothInfoBeanList = new ArrayList<>();
        mLstAddress = new ArrayList<>();
        // Registered before anything else so no status broadcast is missed; onDestroy unregisters
        // it.
        registerBroadcast(); // 注册广播
        // 申请权限
        permissionApply();
    }

    private void permissionApply() {
        // All three location permissions are requested together; granting starts
        // PreLoadLocationService.
        AndPermission.with(this).runtime().permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                .onGranted(permissions -> {
                    startService(new Intent(BluetoothListActivity.this, PreLoadLocationService.class));
                }).onDenied(permissions -> {
            // The list holds the denied permissions. If background location is among them, the
            // service is still started, whatever else was denied.
            boolean hasBackLocation = permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (hasBackLocation) {  // 后台定位权限被拒绝时仍启动定位服务
                startService(new Intent(BluetoothListActivity.this, PreLoadLocationService.class));
            } else {
                // Permanently denied: open the app's settings page with request code 9001.
                // Otherwise just explain with a toast. Both paths close this screen.
                if (AndPermission.hasAlwaysDeniedPermission(BluetoothListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    showToastMsg(getString(R.string.permission_location_msg));
                    AndPermission.with(BluetoothListActivity.this).runtime().setting().start(9001);
                    finish();
                } else {
                    showToastMsg(getString(R.string.toast_permission_locationFail));
                    finish();
                }
            }
        }).start();
    }

    @Override
    protected void init() {
        MotorInfo motorInfo = App.getInstance().getMotorInfo();
        // Snapshot taken before any tap changes the saved motor.
        mPreBluetoothAddress = motorInfo.getBluetoothAddress();
        mPreMotorName = motorInfo.getMotorName();

        setLeftReturn();
        setToolbarStyle2(R.mipmap.ic_comm_return, this.getString(R.string.bluetoothList_Bluetooth));


        if (!getPackageManager().hasSystemFeature( // 当前设备不支持Ble
                PackageManager.FEATURE_BLUETOOTH_LE)) {

            showToastMsg(getString(R.string.toast_comm_bleNotSupported));
            finish();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) // 获取蓝牙适配器
                getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Without an adapter the activity finishes and returns early, leaving the views and
        // callbacks unset.
        if (mBluetoothAdapter == null) { // 如果蓝牙适配器为空
            Toast.makeText(this,
                    R.string.xml_comm_bluetoothStatus_adapterCanNotUse,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mLstBluetooth = findView(R.id.lst_bluetooth); // 获取各布局元素
        mImgRefresh = findView(R.id.img_refresh);
        mTvScan = findView(R.id.tv_scan);

        mHandler = new Handler();
        mLinearInterpolator = new LinearInterpolator();
        mOperatingAnim = AnimationUtils.loadAnimation(this,
                R.anim.bluetoothlist_refresh_rotate);
        mOperatingAnim.setInterpolator(mLinearInterpolator);

        // 扫描当前可连接蓝牙
        mImgRefresh.setOnClickListener(v -> {

            // When starting a fresh scan, both lists are cleared together, so every device shows
            // up again as new and gets a new row.
            if (mScanning) {

                scanLeDevice(false);
            } else {

                mLstAddress.clear();
                mBluetoothInfoBeanList.clear();
                mBluetoothListAdapter.notifyDataSetChanged();

                scanLeDevice(true);
            }
        });

        // 连接蓝牙
        mLstBluetooth.setOnItemClickListener((parent, itemView, position, id) -> {
            // Taps within 1200 ms of the last accepted tap are ignored. The timestamp only moves
            // on accepted taps: a tap at 5000 is accepted, one at 5800 is dropped (800 < 1200),
            // and one at 6300 is accepted.
            if (System.currentTimeMillis() - timeProhibitDoubleClick < 1200) {
                L.e("mainDoubleClick", "-----------------------------------------");
                return;
            }
            timeProhibitDoubleClick = System.currentTimeMillis();
            L.e("mainDoubleClick", "********************************************");
            // 点击蓝牙列表中之后，显示连接框
            View dialogView = LayoutInflater.from(BluetoothListActivity.this).inflate(R.layout.view_connect_bluetooth, null);
            // From here on the broadcast receiver writes its progress into this dialog's text
            // view.
            mTvConnectProcess = dialogView.findViewById(R.id.tv_connectProcess);
            dialog = new CustDialog.Builder(BluetoothListActivity.this, dialogView)
                    .create();
            if (!isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }

            String address = mBluetoothInfoBeanList.get(position).getAddress();
            // Saved uppercase, matching how scanned rows store their address.
            address = address.toUpperCase();
            String name = mBluetoothInfoBeanList.get(position).getName();


            // The tapped device becomes the current motor at once; onDestroy puts the old one back
            // if the connection never succeeds.
            MotorInfo motos = new MotorInfo();
            motos.setBluetoothAddress(address);
            motos.setMotorName(name);
            App.getInstance().saveMotor(motos);

            setSelectBluetoothAddress(BluetoothListActivity.this, address); // 存储选择的蓝牙地址

            L.e("isNeedAlertName", "getMotorName = " + App.getInstance().getMotorInfo().getMotorName());

            // 连接蓝牙Service
            BluetoothLEService.disConnect();
            BluetoothLEService.connect();
        });

        // API18为BLE功能起始版本
        if (Build.VERSION.SDK_INT >= SDK_INT_BLE) {

            // The callback hops to the UI thread, so the lists and the adapter are only changed on
            // the main thread.
            mLeScanCallback = ((device, rssi, scanRecord) ->
                    runOnUiThread(() -> {
                        if (device.getAddress().contains("DE:40")) {
                            Log.e("mainBLENAME", "scanRecord = " + StringUtil.hex2String(scanRecord));
                        }


                        ScanRecord parsedRecord = parseScanRecord(scanRecord);
                        // Advertisements that fail to parse are skipped entirely, including their
                        // RSSI update.
                        if (parsedRecord == null) {
                            return;
                        }
                        if (mLstAddress.contains(device.getAddress())) { // 更新平台的Rssi信号强度
                            for (int i = 0; i < mBluetoothInfoBeanList.size(); i++) {
                                if (mBluetoothInfoBeanList.get(i).getAddress().equals(device.getAddress())) {
                                    mBluetoothInfoBeanList.get(i).setRssi(rssi + "");
                                }
                            }
                        } else {
                            // New devices are listed only when the 0x09 local name matches
                            // case-insensitively. A WePower device name is shown as
                            // Quick.bikeName().
                            if ("LvBuMotor".equalsIgnoreCase(parsedRecord.getLocalName())) {
                                BluetoothInfoBean infoBean = new BluetoothInfoBean();
                                infoBean.setAddress(device.getAddress().toUpperCase());
                                infoBean.setRssi(rssi + "");
                                if (parsedRecord.getDeviceName().equalsIgnoreCase("WePower")) {
                                    infoBean.setName(Quick.bikeName());
                                } else {
                                    infoBean.setName(parsedRecord.getDeviceName());
                                }
                                mLstAddress.add(device.getAddress());
                                mBluetoothInfoBeanList.add(infoBean);
                            }
                        }
                        mBluetoothListAdapter.notifyDataSetChanged();
                    })
            );
        }
    }

    // 解析广播数据中的本地名称(0x09)和设备名称(0x16)
    private ScanRecord parseScanRecord(byte[] scanRecord) {
        System.out.println(StringUtil.hex2String(scanRecord));
        try {
            int index = 0, fieldLength = scanRecord[0];
            ScanRecord record = new ScanRecord();
            while (index < scanRecord.length) {
                byte[] data = Arrays.copyOfRange(scanRecord, index, index + fieldLength + 1);
                index += fieldLength + 1;
                fieldLength = index < scanRecord.length ? scanRecord[index] : 0;
                if ("00".equals(StringUtil.bytesToHexString(data))) {
                    break;
                }
                switch (data[1]) {
                    case (byte) 0xFF:
                        break;
                    case 0x09:
                        record.setLocalName(new String(Arrays.copyOfRange(data, 2, data.length)));
                        break;
                    case 0x16:
                        record.setDeviceName(new String(Arrays.copyOfRange(data, 4, data.length)));
                        break;
                }
            }
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    // 扫描可连接蓝牙
    private void scanLeDevice(final boolean enable) {
        // Start and stop run on the pool thread, while view changes are posted back with
        // runOnUiThread. mScanning changes only when the task runs, so a quick second tap may
        // still see the old value.
        ThreadPool.getInstance().addTask(() -> {
            if (enable) { // 当前为扫描蓝牙
                // mHandler was created on the main thread in init, so runnableScan runs there
                // after 30 s. The stop branch removes it so an old timeout can't end a newer scan.
                mHandler.postDelayed(runnableScan, SCAN_PERIOD); // 控制扫描时间

                runOnUiThread(() -> {
                    mImgRefresh.startAnimation(mOperatingAnim);
                    mTvScan.setText(getString(R.string.bluetoothList_stop));
                });

                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback); // 扫描可连接蓝牙
            } else { // 当前为停止扫描状态

                mHandler.removeCallbacks(runnableScan);
                runOnUiThread(() -> {
                    mImgRefresh.clearAnimation();
                    mTvScan.setText(getString(R.string.bluetoothList_scan));
                });

                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        });
        // Runs on the calling thread right away, without waiting for the pool task.
        invalidateOptionsMenu(); // 重新调用OnCreateOptionsMenu()
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_ble_PREPARE_CONNECT");
        filter.addAction("action_ble_BLUETOOTH_ADAPTER_CANNOT_USE");
        filter.addAction("action_ble_START_SCAN");
        filter.addAction("action_ble_SCAN_SUCCESS");
        filter.addAction("action_ble_SCAN_FAIL");
        filter.addAction("action_ble_CAN_NOT_GET_RREMOTE_DEVICE");
        filter.addAction("action_ble_CONNECTING_DEVICE");
        filter.addAction("action_ble_CONNECT_SUCCESS");
        filter.addAction("action_ble_CONNECT_FAIL");
        registerReceiver(broadcastReceiver, filter);
    }

    private void unRegisterBroadcast() {
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当前设备蓝牙功能若未开启，则请求开启
        if (!mBluetoothAdapter.isEnabled() &&
                !mBluetoothAdapter.isEnabled() && !isCancelOpenBLE) {
            isCancelOpenBLE = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }

        // A new adapter is made on each resume over the same list, which onPause cleared.
        mBluetoothListAdapter = new BluetoothListAdapter(BluetoothListActivity.this, mBluetoothInfoBeanList);
        mLstBluetooth.setAdapter(mBluetoothListAdapter);

        scanLeDevice(true); // 开始扫描蓝牙
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lists are cleared on pause without notifying the adapter; onResume binds a fresh adapter
        // before scanning again.
        mLstAddress.clear();
        mBluetoothInfoBeanList.clear();
        scanLeDevice(false);
    }

    @Override
    protected void onDestroy() {
        unRegisterBroadcast();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Without a successful connection, the motor name and address saved by a tap are set back
        // to the values captured in init.
        if (!isConnectedSuccess) {
            App.getInstance().getMotorInfo().setMotorName(mPreMotorName);
            App.getInstance().getMotorInfo().setBluetoothAddress(mPreBluetoothAddress);
        }
        super.onDestroy();
    }

    // 扫描时间到后停止扫描
    private Runnable runnableScan = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            mImgRefresh.clearAnimation();
            mTvScan.setText(getString(R.string.bluetoothList_scan));

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            invalidateOptionsMenu();
        }
    };

}
