/*
 * Holds one motor's settings and status: ids, name, power and speed settings, wheel and weight
 * figures, online flag, versions and battery details. It implements Serializable, so a whole
 * instance can be written out and read back, for example inside an Intent or a Bundle. Most fields
 * are private and use plain getters and setters. A group of status and battery fields, plus
 * upHillAngle, are public, so they can be written either directly or through their setters. Only
 * speedLimit starts with something other than the default zero, false or null. toString prints the
 * other fields as a single line for logging.
 */
package lvbu.wang.francemobile.bean;

import java.io.Serializable;

import lvbu.wang.francemobile.Quick;

public class MotorInfo implements Serializable {

    private long motorId;

    private String imei;
    private String motorName;
    private int powerLevel;
    /**
     * This initializer runs on each construction and calls Quick.version(): 32 when it returns 7,
     * otherwise 25. Java deserialization does not run it for a Serializable class, so a restored
     * object keeps the speedLimit value from the stream.
     */
    private int speedLimit = Quick.version()==7?32:25;

    /**
     * This is 0 until it is set, so any code that divides by it must first check that it has been
     * set.
     */
    private float circumference;

    private String bluetoothAddress;
    private float bikeWeight;
    private float loadWeight;
    private boolean isOnline;
    private String hardwareVersion;
    private String firmwareVersion;
    private String bindDate ;

    /**
     * These fields are public, so callers can write them without the setters below. Both routes
     * read and write the same field.
     */
    public String statusCode;
    public String assistantMode;
    public int batteryNum;
    public String batteryModel;
    public String motorSeries;
    public String wheelStyle;
    public int batteryRate;

    /**
     * Both are private ints that stay 0 until set. No range is enforced here.
     */
    private int upHillPowerLevel;
    private int overSpeedAlarm;
    /**
     * This field is public, unlike the two around it, so it can be changed without setUpHillAngle.
     */
    public float upHillAngle;


    public int getSpeedLimit() {
        return speedLimit;
    }

    /**
     * Any int is accepted and replaces the default chosen by version, with no range check.
     */
    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public long getMotorId() {
        return motorId;
    }

    public void setMotorId(long motorId) {
        this.motorId = motorId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMotorName() {
        return motorName;
    }

    public void setMotorName(String motorName) {
        this.motorName = motorName;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public float getCircumference() {
        return circumference;
    }

    public void setCircumference(float circumference) {
        this.circumference = circumference;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public float getBikeWeight() {
        return bikeWeight;
    }

    public void setBikeWeight(float bikeWeight) {
        this.bikeWeight = bikeWeight;
    }

    public float getLoadWeight() {
        return loadWeight;
    }

    public void setLoadWeight(float loadWeight) {
        this.loadWeight = loadWeight;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * With the getter isOnline and the setter setOnline, JavaBeans tools see the property as
     * "online", not "isOnline".
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getBindDate() {
        return bindDate;
    }

    public void setBindDate(String bindDate) {
        this.bindDate = bindDate;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getAssistantMode() {
        return assistantMode;
    }

    public void setAssistantMode(String assistantMode) {
        this.assistantMode = assistantMode;
    }

    public int getBatteryNum() {
        return batteryNum;
    }

    public void setBatteryNum(int batteryNum) {
        this.batteryNum = batteryNum;
    }

    public String getBatteryModel() {
        return batteryModel;
    }

    public void setBatteryModel(String batteryModel) {
        this.batteryModel = batteryModel;
    }

    public String getMotorSeries() {
        return motorSeries;
    }

    public void setMotorSeries(String motorSeries) {
        this.motorSeries = motorSeries;
    }

    public String getWheelStyle() {
        return wheelStyle;
    }

    public void setWheelStyle(String wheelStyle) {
        this.wheelStyle = wheelStyle;
    }

    public int getBatteryRate() {
        return batteryRate;
    }

    public void setBatteryRate(int batteryRate) {
        this.batteryRate = batteryRate;
    }

    public int getUpHillPowerLevel() {
        return upHillPowerLevel;
    }

    public void setUpHillPowerLevel(int upHillPowerLevel) {
        this.upHillPowerLevel = upHillPowerLevel;
    }

    public float getUpHillAngle() {
        return upHillAngle;
    }

    public void setUpHillAngle(float upHillAngle) {
        this.upHillAngle = upHillAngle;
    }

    public int getOverSpeedAlarm() {
        return overSpeedAlarm;
    }

    public void setOverSpeedAlarm(int overSpeedAlarm) {
        this.overSpeedAlarm = overSpeedAlarm;
    }

    /**
     * String fields are printed in single quotes, so an unset one shows as 'null', while numbers
     * and the boolean are printed bare.
     */
    @Override
    public String toString() {
        return "MotorInfo{" +
                "motorId=" + motorId +
                ", imei='" + imei + '\'' +
                ", motorName='" + motorName + '\'' +
                ", powerLevel=" + powerLevel +
                ", circumference=" + circumference +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", bikeWeight=" + bikeWeight +
                ", loadWeight=" + loadWeight +
                ", isOnline=" + isOnline +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", bindDate='" + bindDate + '\'' +
                ", statusCode='" + statusCode + '\'' +
                ", assistantMode='" + assistantMode + '\'' +
                ", batteryNum=" + batteryNum +
                ", batteryModel='" + batteryModel + '\'' +
                ", motorSeries='" + motorSeries + '\'' +
                ", wheelStyle='" + wheelStyle + '\'' +
                ", batteryRate=" + batteryRate +
                ", upHillPowerLevel=" + upHillPowerLevel +
                ", overSpeedAlarm=" + overSpeedAlarm +
                ", upHillAngle=" + upHillAngle +
                '}';
    }
}
