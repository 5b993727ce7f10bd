/*
 * String constants shared across the app: default factory, local and device names, the preference
 * key that stores the chosen language, action strings for moving between activities and for
 * Bluetooth scan, connect, signal, value and fault events, and preference keys for cached state.
 * The state keys cover the Bluetooth connection state, the selected device address, the app
 * status, a first-start flag, a tips flag and two temporary location values. The Bluetooth state,
 * selected address and app status keys are read and written through the static accessors in
 * BaseActivity.
 */
package lvbu.wang.francemobile.constants;

public class ConstantsValue {

    public static final String DEFAULT_FACTORY_NAME = "WePower";
    public final static String LOCAL_NAME         = "LvBuMotor";
    public static final String DEFAULT_DEVICE_NAME = "TEEbike";
    /**
     * Marker value meaning that no language has been saved yet. App.initLanguage reads
     * SHARE_PREFERENCE_CURRENT_LG with this as the default, and on a match derives the language
     * from the system locale and saves a real language name in its place.
     */
    public static final String DEFAULT_LANGUAGE = "UN_KNOW";
    /**
     * 保存到本地的key 默认语言
     */
    public final static String SHARE_PREFERENCE_CURRENT_LG     =  "currentLg";


    /****************************Acitivity跳转之间传递的数据**********************/
    /**
     * 扫描到设备后，点击进入连接设备页面
     */
    public static final String ACTION_BLE_PREPARE_CONNECT = "action_ble_PREPARE_CONNECT";
    /**
     * 跳到连接后的主页
     */
    public static final String ACTION_BLE_CONNECT_SUCCESS_TO_MAIN_ACTIVITY = "action_ble_connect_success_to_main_activity";
    /**
     * 连接蓝牙成功
     */
    public static final String ACTION_BLE_CONNECT_SUCCESS = "action_ble_CONNECT_SUCCESS";
    /**
     * 连接蓝牙失败
     */
    public static final String ACTION_BLE_CONNECT_FAIL = "action_ble_CONNECT_FAIL";
    /**
     * 正在连接设备
     */
    public static final String ACTION_BLE_CONNECTING_DEVICE = "action_ble_CONNECTING_DEVICE";
    /**
     * 开始搜索设备
     */
    public static final String ACTION_BLE_START_SCAN = "action_ble_START_SCAN";
    /**
     * 扫描到实例蓝牙设备
     */
    public static final String ACTION_BLE_SCAN_SUCCESS = "action_ble_SCAN_SUCCESS";
    /**
     * 搜索失败
     */
    public static final String ACTION_BLE_SCAN_FAIL = "action_ble_SCAN_FAIL";
    /**
     * 信号强度
     */
    public static final String ACTION_BLE_SIGNAL_STRENGTH = "action_ble_signal_strength";
    /**
     * 蓝牙连接失败的时候，获取到的连接设备错误
     */
    public static final String ACTION_BLE_CAN_NOT_GET_RREMOTE_DEVICE = "action_ble_CAN_NOT_GET_RREMOTE_DEVICE";
    /**
     * 蓝牙状态变化
     */
    public static final String ACTION_BLUETOOTH_CONNECT_STATE_CHANGED = "action_bluetooth_connect_state_changed";
    /**
     * 蓝牙状态获取数据的值发生变化
     */
    public static final String ACTION_BLUETOOTH_VALUE = "action_bluetooth_value";
    /**
     * 蓝牙设备不可用
     */
    public static final String ACTION_BLE_BLUETOOTH_ADAPTER_CANNOT_USE = "action_ble_BLUETOOTH_ADAPTER_CANNOT_USE";
    /**
     * 收到故障
     */
    public static final String ACTION_RECEIVED_FAULT = "action_received_fault";

    /**************************** 使用Preference(一般用来做临时缓存) **********************/
    public static final String SHARE_USER_HAVE_SEE_TIPS = "share_user_have_see_tips";
    /**
     * Holds an int; BaseActivity reads it back with 0 as the default when nothing has been stored.
     */
    public static final String SHARE_BLUETOOTH_CONNECT_STATE = "share_bluetooth_connect_state";
    /**
     * Holds the selected device address as a String; BaseActivity returns "" when nothing has been
     * stored.
     */
    public static final String SHARE_BLUETOOTH_SELECTED_ADDRESS = "share_bluetooth_selected_address";
    /**
     * Holds a status String; BaseActivity.getAppStatus falls back to "No" when it is missing or
     * unreadable.
     */
    public static final String SHARE_APP_STATUS = "share_app_status";
    /**
     * Holds an int flag; BaseActivity.getIsInitStartApp reads it with 0 as the default.
     */
    public static final String SHARE_APP_START_INIT = "share_app_start_init";

    public static final String TEMP_AMAP_LOCATION_LAT = "TEMP_AMAP_LOCATION_LAT";
    public static final String TEMP_AMAP_LOCATION_LON = "TEMP_AMAP_LOCATION_LON";


}
