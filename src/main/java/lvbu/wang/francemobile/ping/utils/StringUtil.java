/*
 * Converts between byte arrays and hexadecimal text, two characters per byte. The other names are
 * aliases that call the same two conversions, and null input gives null output.
 */
package lvbu.wang.francemobile.ping.utils;

/**
 * 16 进制文本与字节数组互转。输出为大写，如 {0x0B, 0x01, 0x33} -> "0B0133"；输入大小写均可
 */
public final class StringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, then low nibble; & 0x0F drops sign extension, e.g. byte 0xB3
            // (-77) >> 4 is -5, and & 0x0F gives 0x0B, so the pair comes out as "B3".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytes2HexString(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    public static String hex2String(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * "7E050B" -> {0x7E, 0x05, 0x0B}。长度须为偶数
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // length / 2 rounds down, so with odd input the last character is ignored, e.g. "7E0"
        // gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt reads each two-character pair as base 16; the cast keeps the low 8 bits, so
            // "FF" becomes -1, and a non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] string2Hex(String hex) {
        return hexStringToBytes(hex);
    }

    /**
     * 16 进制文本按 ASCII 解出字符串，如 "5345" -> "SE"
     */
    public static String string2Ascii(String hex) {
        byte[] bytes = hexStringToBytes(hex);
        // Bytes above 0x7F are not ASCII and decode to the replacement character.
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
