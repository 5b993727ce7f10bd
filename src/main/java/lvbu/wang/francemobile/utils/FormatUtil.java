/*
 * Converts between hex strings and numbers for fixed-point fields, and maps a wheel circumference
 * in millimetres to a size label. The two parsers read a hex integer and divide it by a power of
 * ten chosen from the decimals count, returning 0 when parsing fails. The two formatters zero-pad
 * Integer.toHexString output to two or four digits.
 */
package lvbu.wang.francemobile.utils;

import android.util.Log;

import lvbu.wang.francemobile.ping.utils.L;

public class FormatUtil {

    private static final String TAG = "FormatUtil";

    /**
     * @param hex      该字段以 16 进制表示 例:字段1为 030F 表示 0.783
     * @param decimals 小数位数 例子: 01 为 1位小数                 功能:hex 转 float 16进制转10进制
     */
    public static float str2Float(String hex, int decimals) {
        float value = 0;
        try {
            // Any decimals value other than 2 or 3, including 0 and 1, keeps the divisor at 10.
            // For example, "030F" with decimals 3 is 783 / 1000 = 0.783.
            int divisor = 10;
            if (decimals == 3) {
                divisor = 1000;
            } else if (decimals == 2) {
                divisor = 100;
            }
            value = (float) Integer.parseInt(hex, 16) / divisor;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * @param hex      该字段以 16 进制表示 例:字段1为 030F 表示 0.783
     *                 功能 hex 转 float 16 进制转 10 进制， 首两位如果是 01 则改数为负数
     * @param decimals 小数位数 例子: 01 为 1位小数
     */
    public static float str2FloatWithSign(String hex, int decimals) {
        L.e("mainHHH", "str = " + hex);
        // The first two characters are a sign flag and the rest is the magnitude. "01" negates it,
        // "00" keeps it, and any other flag leaves the result at 0. For example, "01030F" with
        // decimals 3 gives -0.783.
        String flag = hex.substring(0, 2);
        int divisor = 10;//1分度
        if (decimals == 2) {
            divisor = 100;//2分度
        }
        if (decimals == 3) {
            divisor = 1000;//3分度
        }
        float value = 0;
        try {
            if ("00".equals(flag)) {
                value = (float) Integer.parseInt(hex.substring(2, hex.length()), 16) / divisor;
            } else if ("01".equals(flag)) {
                value = -(float) Integer.parseInt(hex.substring(2, hex.length()), 16) / divisor;
            }
        } catch (Exception e) {
        }
        return value;
    }


    /**
     * 转为两位的 16 进制字符串
     */
    public static String intToHex(int value) {
        String hex = Integer.toHexString(value);
        // Only a single digit needs padding for values 0 to 255; for example, 10 becomes "0a".
        // Larger or negative values come back longer than two digits.
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        Log.e("nihao", "intToHex: " + hex, null);
        return hex;
    }

    /**
     * 补齐为四位的 16 进制字符串
     */
    public static String floatToHex(int value) {
        String hex = Integer.toHexString(value);
        Log.e(TAG, "floatToHex: "+hex, null );
        // Pads to four lower-case digits; for example, 783 gives "30f" and then "030f". Values
        // above 0xFFFF are returned unpadded.
        if (hex.length() == 1) {
            hex = "000" + hex;
        } else if (hex.length() == 2) {
            hex = "00" + hex;
        } else if (hex.length() == 3) {
            hex = "0" + hex;
        }
        Log.e(TAG, "floatToHex: "+hex, null );
        return hex;
    }

    public static String mtoInch(int circumferenceMm) {
        // Only exact matches count, so any circumference not listed returns "0".
        if (circumferenceMm == 1035) {
            return "14";
        } else if (circumferenceMm == 1275) {
            return "16";
        } else if (circumferenceMm == 1345) {
            return "18";
        } else if (circumferenceMm == 1500) {
            return "20";
        } else if (circumferenceMm == 1780) {
            return "22";
        } else if (circumferenceMm == 1915) {
            return "24";
        } else if (circumferenceMm == 2055) {
            return "26";
        } else if (circumferenceMm == 2160) {
            return "27";
        } else if (circumferenceMm == 2165) {
            return "27.5";
        } else if (circumferenceMm == 2224) {
            return "28";
        } else if (circumferenceMm == 2298) {
            return "29";
        } else if (circumferenceMm == 2200) {
            return "700";
        }
        return "0";
    }

}
