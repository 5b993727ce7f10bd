/*
 * Callbacks the settings presenter uses to update the settings screen. They cover firmware
 * download, upgrade and restart progress, language, bike name, file size and parameter results,
 * plus dialogs and toasts. preOperationBeforeSetParam and rearOperationAfterSetParam take one of
 * the FLAG codes.
 */
package lvbu.wang.francemobile.activity.ui;

public interface ISettingView{
    /**
     * FLAG codes 1000 to 1006 share their values with IMainView's progress codes. They are
     * separate sets and must not be mixed.
     */
    int FLAG_TOTAL_MILEAGE = 1000;
    int FLAG_OVER_SPEED = 1001;
    int FLAG_BIKE_WEIGHT = 1002;
    int FLAG_LOAD_WEIGHT = 1003;
    int FLAG_BLE_SIGNAL_STRENGTH = 1004;
    int FLAG_GYRO_ANGLE = 1005;
    int FLAG_FAULT_DETECTION = 1006;
    int PROGRESS_DEFAULT_PROGRESS = 3000;
    int PROGRESS_ADJUST_GYRO_ANGLE_ING = 3001;
    /**
     * Toast codes run from 2000 to 2017, with 2008 and 2009 listed out of order. Every value is
     * distinct, so a switch over them has no collisions.
     */
    int TOAST_BLE_IS_NOT_CONNECT = 2000;
    int TOAST_BLE_NOT_SUPPORTED = 2001;
    int TOAST_RESET_SUCCESS = 2002;
    int TOAST_RESET_FAIL = 2003;
    int TOAST_IO_ERROR = 2004;
    int TOAST_BLE_SERVER_BLE_NOT_CONNECT = 2005;
    int TOAST_UPGRADE_SUCCESS_NOT_STATIC = 2006;
    int TOAST_UPGRADE_SUCCESS_UNDER_VOLTAGE = 2007;
    int TOAST_GET_GYRO_ANGLE_FAIL = 2009;
    int TOAST_SET_GYRO_ANGLE_FAIL = 2008;
    int TOAST_SET_OVER_SPEED = 2010;
    int TOAST_SET_BIKE_WEIGHT_FAIL = 2011;
    int TOAST_SET_LOAD_WEIGHT_FAIL = 2012;
    int TOAST_UPGRADE_PACKET_PARSE_FAIL = 2013;
    int TOAST_FIRMWARE_IS_LATEST_EDITION = 2014;
    int TOAST_UPGRADE_ANSWER_FAIL = 2015;
    int TOAST_SET_TIRESIZE = 2016;
    int TOAST_GET_NEW_FIRMWARE_FAILED = 2017;
    //关闭对话框
    void hideProcess();
    /**
     * 限速判断
     */
    int Flag_speed_limit = 10001;

    void refreshUI_prepareRestart();

    void refreshUI_startFirmwareUpgrade(int firmwareUpdateFileSize);

    void refreshUI_disMissDownLoadDialog();

    void refreshUI_firmwareUpdateFail();

    void refreshUI_UpdateProgress(int progress);

    void refreshUI_restartFail();

    void refreshUI_restartSuccess();

    void refreshUI_firmware(String curFirm);

    void refreshUI_firmwareUpdateProgress(int sentBytes);

    void refreshUI_language(String language);

    void preOperationBeforeSetParam(int flag);

    void rearOperationAfterSetParam(int flag, String show);

    void frBikeName(String name);

    void refreshUI_setFileSize(int fileSize);

    void refreshUI_setTitle(String title);

    void sevenClickView(Boolean visible);

    void showToast(int toastId);
    //展示界面
    void showProcess(int processType);
    /**
     * 调用系统show  toast
     */
    void showToast(String string);
    /**
     * There are three showToast overloads: by code, by literal text, and by code with extra text.
     */
    void showToast(int toastId,String extra);
}
