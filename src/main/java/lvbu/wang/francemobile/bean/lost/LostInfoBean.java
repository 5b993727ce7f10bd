/*
 * Holds one lost-device record: an int id, a Bluetooth address, a message, a date, a status and a
 * seller phone. Every value except the id is a string that is stored as given, with no parsing or
 * checks, so the date and the status keep whatever format the source used. The fields are private
 * and use plain getters and setters.
 */
package lvbu.wang.francemobile.bean.lost;

public class LostInfoBean {
    /**
     * This is 0 until setLostId is called, so an unset id looks the same as an id of 0.
     */
    private int lostId;
    private String bluetoothAddress;
    private String message;
    private String lostDate;
    private String lostStatus;
    private String sellerPhone;

    public int getLostId() {
        return lostId;
    }

    public void setLostId(int lostId) {
        this.lostId = lostId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLostDate() {
        return lostDate;
    }

    public void setLostDate(String lostDate) {
        this.lostDate = lostDate;
    }

    public String getLostStatus() {
        return lostStatus;
    }

    public void setLostStatus(String lostStatus) {
        this.lostStatus = lostStatus;
    }

    public String getSellerPhone() {
        return sellerPhone;
    }

    public void setSellerPhone(String sellerPhone) {
        this.sellerPhone = sellerPhone;
    }
}
