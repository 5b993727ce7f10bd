/*
 * Server route strings: relative API paths for the lost-device lookup, unlock and info-upload
 * calls and for firmware and app update queries, plus one full lost-registration URL template.
 */
package lvbu.wang.francemobile.constants;

public class RouteConstant {
    public static final String CheckLostEmail="api/lost/Get_LostDetail_CheckEmail";
    public static final String GetLostInfo="api/lost/get_lostdetail_onlost";
    public static final String UnLockOfLost="api/lost/set_lostdetail_found";
    public static final String UpDevInfoOfLost="api/lost/set_lostconnect_insert";
    /**
     * Format template with seven %s slots, filled in order with bluetoothAddress, appKind,
     * language, hardwareVersion, firmwareVersion, appVerCode and sign.
     */
    public static final String LostRegister= "http://lost.service.example/user/lost?bluetoothAddress=%s&appKind=%s&language=%s&hardwareVersion=%s&firmwareVersion=%s&appVerCode=%s&sign=%s";

    /**
     * Unlike the lost routes above, these four fields are not final, so code can reassign them at
     * runtime.
     */
    public static String API_MOTOR_GET_FIRMWARE_BY_VERSION = "api/motor/Get_FirmwareByVersion";
    public static String API_MOTOR_GET_FIRMWARE_NEW        = "api/motor/Get_FirmwareNew";
    public static String API_APP_GET_UPDATE_APP = "api/app/Get_AppNew";
    public static String API_MOTOR_GET_FIRMWARE_BY_BLUETOOTHADDRESS = "api/motor/Get_FirmwareByBluetoothAddress";
}
