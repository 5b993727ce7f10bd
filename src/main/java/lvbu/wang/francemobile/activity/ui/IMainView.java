/*
 * Callbacks the main presenter uses to drive the main screen. They refresh speed, temperature,
 * trip, voltage, Bluetooth and power-level widgets, show progress dialogs and toasts, and report
 * lock, unlock, lost-state and taping results. The constants are the int codes used for uphill
 * keys, progress dialogs and toasts.
 */
package lvbu.wang.francemobile.activity.ui;

import lvbu.wang.francemobile.bean.lost.LostInfoBean;

public interface IMainView {

    /**
     * Four consecutive keys from 0x80000 (524288) to 0x80003, far from the other code ranges.
     * OLD_POWER_LEVEL stands apart at 9999.
     */
    int OLD_UPHILL_POWER_LEVEL = 0x80000;
    int OLD_UPHILL_GRADIENT = 0x80001;
    int CURRENT_UPHILL_POWER_LEVEL = 0x80002;
    int CURRENT_UPHILL_GRADIENT = 0x80003;
    int OLD_POWER_LEVEL = 9999;

    /**
     * Progress codes 1000 to 1006 and toast codes 2000 to 2006 are disjoint ranges, so one int
     * tells which dialog or message is meant.
     */
    int PROGRESS_DEFAULT = 1000;
    int PROGRESS_CUT_ASSISTANT_MODE = 1001;
    int PROGRESS_SET_POWER_LEVEL = 1002;
    int PROGRESS_SET_POWER_LEVEL_UPHILL = 1003;
    int PROGRESS_SET_GRADIENT_UPHILL = 1004;
    int PROGRESS_CLEAR_RECORD = 1005;
    int PROGRESS_SET_ZERO_START = 1006;

    /**
     * These numbers overlap ISettingView's toast codes, which also start at 2000. A code only has
     * meaning together with the interface it belongs to.
     */
    int TOAST_ADJUST_POWER_LEVEL_FAIL = 2000;
    int TOAST_COMM_BLE_NOT_SUPPORT = 2001;
    int TOAST_COMM_BLUETOOTH_NOT_OPEN = 2002;
    int TOAST_COMM_BLE_CONNECTING = 2003;
    int TOAST_ADJUST_GRADIENT_FAIL = 2004;
    int TOAST_BLE_IS_NOT_CONNECT = 2005;
    int TOAST_SET_ZERO_ERROR = 2006;

    void connIconChange(Boolean connState);

    void refreshUI_gradientAndPowerLevel(int gradient, int powerLevel);

    void refreshUI_initUI();

    void refreshUI_currentElectric(double voltage);

    void refreshUI_assistantMode(String assistantMode);

    void refreshUI_currentSpeed(float speed);

    void refreshUI_currentTemperature(float temperature);

    void refreshUI_trip(long mileage, long tripMileage, long tripTime);

    void refreshUI_bluetooth(int bluetooth);

    void refreshUI_setPowerLevelStatus(boolean status);

    void refreshUI_powerLevel(int powerLevel);

    void refreshUI_setTitle(String title);

    void refreshUI_setZeroStart();
    //锁车
    void manualLockState(int state);
    void lockSuc();
    void lockError(String lockError);
    void unLockError(String email, String errorInfo);
    void refreshUI_All();
    void tapingConning();
    void tapingConn(Boolean success);
    void showToast(int status, String keyword);
    void showProcess(int status);
    void hideProcess();
    void isLostState(LostInfoBean bean);
    void lostEmailCheckSuc(String email);
    void showToast(String message);
    void unLockSuc(String email, String errorInfo);
    void unLockModifyStateSuc();
    void manualLockIng();
    void showToast(int toastId);
    void renderPowerValue(int value);
}
