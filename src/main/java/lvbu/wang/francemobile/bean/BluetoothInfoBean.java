/*
 * Mutable holder for one scanned Bluetooth device, built empty and filled by setters, or built all
 * at once by the three-argument constructor.
 */
package lvbu.wang.francemobile.bean;

/**
 * 扫描到的蓝牙设备：名称、地址、信号强度（文本）
 */
public class BluetoothInfoBean {
    private String name;
    private String address;
    /**
     * Signal strength is stored as text, so any numeric comparison has to parse it back first.
     */
    private String rssi;

    public BluetoothInfoBean() {
    }

    public BluetoothInfoBean(String name, String address, String rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }
}
