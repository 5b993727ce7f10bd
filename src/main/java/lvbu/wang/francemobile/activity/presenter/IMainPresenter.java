/*
 * Actions the main screen asks its presenter to perform: assistant mode and power levels, uphill
 * settings, zero start, timers, Bluetooth and taping connections, firmware and device info, and
 * the lock and lost-state flow keyed by email.
 */
package lvbu.wang.francemobile.activity.presenter;

import lvbu.wang.francemobile.bean.lost.LostInfoBean;

public interface IMainPresenter {
    void clickChangeAssistantMode(String assistantMode);
    /**
     * Boxed Boolean parameters, here and in tapingConn, can carry null, so implementations must
     * not unbox them blindly.
     */
    void limitBikeParams(Boolean isSpeed,Boolean isBikeWeight,Boolean isLoadWeight);
    void upDevInfo();
    void checkIsHaveNewFirmware();
    void initMotorInfo();
    void zeroStart();
    void longClickClearMileage();
    void startTimer();
    void stopTimer();
    void clickConnectBluetooth();
    void startBluetoothConnect();
    void adjustPowerLevel(String powerLevel);
    void adjustUpHillGradient(int progress);
    void adjustUpHillPowerLevel(int progress);
    void startTimerZeroStart();
    void stopTimerZeroStart();
    void keepScreenOn(boolean on);
    void alertBikeName();
    void getInitData();
    void tapingAutoConn();
    void tapingConn(Boolean isChecked);
    void tapingListener();

    void getLostState();
    //锁车指令
    void lockCommand(String errorInfo);
    void verifyLostEmail(String email);
    void modifyServerLostState(String email);
    void queryLockState();
    void unLockCommand(String email, String errorInfo);
    void showLostDialog(LostInfoBean bean);
}
