/*
 * String helpers: a length-only check for Bluetooth addresses, and substring wrappers that return
 * an empty string instead of throwing.
 */
package lvbu.wang.francemobile.utils;

import lvbu.wang.francemobile.ping.utils.L;

public class StringHelper {

    public static Boolean checkBluetoothAddress(String bluetoothAddress) {
        L.e("mainAddress", "bluetoothAddress = " + bluetoothAddress);

        // Only the length is checked, against 17 as in "AA:BB:CC:DD:EE:FF", and a null address
        // passes as true.
        if (bluetoothAddress != null && bluetoothAddress.length() != 17) {
            return false;
        }
        return true;
    }

    /**
     * 字符串截取
     */
    public static String subString(String str, int startIndex, int endIndex) {
        String substring = "";
        try {
            // A null string or out-of-range indices are caught, giving "" instead.
            substring = str.substring(startIndex, endIndex);
        } catch (Exception e) {
        }
        return substring;
    }

    /**
     * 字符串截取
     */
    public static String subString(String str, int startIndex) {
        String substring = "";
        try {
            substring = str.substring(startIndex);
        } catch (Exception e) {
        }
        return substring;
    }
}
