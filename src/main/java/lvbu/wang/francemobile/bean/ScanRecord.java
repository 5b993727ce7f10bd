/*
 * Holds the values taken from one scan result as six strings, including the connect state, the
 * manufacturer, the address, a UUID and two names. It has no constructor logic and no validation,
 * and each field stays null until its setter is called. It does not override equals or hashCode,
 * so two records with the same values are still different objects.
 */
package lvbu.wang.francemobile.bean;

public class ScanRecord {

    /**
     * The connect state is stored as text, exactly as given, not as a boolean.
     */
    private String connect;
    private String manufacturer;
    private String bluetoothAddress;
    private String uuid;
    private String localName;
    private String deviceName;


    public String getConnect() {
        return connect;
    }

    public void setConnect(String connect) {
        this.connect = connect;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
