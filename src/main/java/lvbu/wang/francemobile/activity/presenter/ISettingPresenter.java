/*
 * Actions the settings screen forwards to its presenter, mostly one per setting: speed alarm,
 * mileage, weights, tire size, language, firmware update, upgrade and repair, restart, speed limit
 * and fault detection.
 */
package lvbu.wang.francemobile.activity.presenter;

public interface ISettingPresenter {
    void clickOverSpeedAlarm();
    void clickTotalMileage();
    void clickBikeWeight();
    void clickLoadWeight();
    void clickCurrentRecord();
    void clickBluetoothSignalStrength();
    void clickFirmwareUpdate(int progress);
    void clickFirmwareUpgrade();

    void clickFirmwareUpgradeT();

    void clickChangeLanguage();
    void alertBikeName();
    void clickTireSize();
    void startTime();
    void stopTime();
    void clickFirmwareRepair();
    void clickRestart();
    void initLanguage();
    void clickSpeedLimit();
    void clickFaultDetection();
    void sevenClick();
}
