// Replacement for the FastBle library (not served by any registry): the two hex helpers this app calls.
package com.clj.fastble.utils;

public class HexUtil {

    /** All bytes as upper-case hex, two digits each, no separator; null for null. */
    public static String formatHexString(byte[] data) {
        if (data == null) return null;
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** The byte at position as two hex digits, e.g. 0x0A gives "0A". */
    public static String extractData(byte[] data, int position) {
        return String.format("%02X", data[position] & 0xFF);
    }
}
