package lvbu.wang.francemobile.utils;

import android.util.Log;

import lvbu.wang.francemobile.ping.utils.L;

public class FormatUtil {

    private static final String TAG = "FormatUtil";

    /**
     * @param str 该字段以 16 进制表示 例:字段1为 030F 表示 0.783
     * @param d   小数位数 例子: 01 为 1位小数                 功能:str 转 float 16进制转10进制
     */
    public static float str2Float(String str, int d) {
        float f = 0;
        try {
            int dd = 10;
            if (d == 3) {
                dd = 1000;
            } else if (d == 2) {
                dd = 100;
            }
            f = (float) Integer.parseInt(str, 16) / dd;
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * @param str 该字段以 16 进制表示 例:字段1为 030F 表示 0.783
     *            功能 str 转 float 16 进制转 10 进制， 首两位如果是 01 则改数为负数
     * @param d   小数位数 例子: 01 为 1位小数
     */
    public static float str2FloatWithSign(String str, int d) {
        L.e("mainHHH", "str = " + str);
        String flag = str.substring(0, 2);
        int dd = 10;//1分度
        if (d == 2) {
            dd = 100;//2分度
        }
        if (d == 3) {
            dd = 1000;//3分度
        }
        float f = 0;
        try {
            if ("00".equals(flag)) {
                f = (float) Integer.parseInt(str.substring(2, str.length()), 16) / dd;
            } else if ("01".equals(flag)) {
                f = -(float) Integer.parseInt(str.substring(2, str.length()), 16) / dd;
            }
        } catch (Exception e) {
        }
        return f;
    }


    /**
     * 转为两位的 16 进制字符串
     */
    public static String intToHex(int i) {
        String str = Integer.toHexString(i);
        if (str.length() == 1) {
            str = "0" + str;
        }
        Log.e("nihao", "intToHex: " + str, null);
        return str;
    }

    /**
     * 补齐为四位的 16 进制字符串
     */
    public static String floatToHex(int i) {
        String str = Integer.toHexString(i);
        Log.e(TAG, "floatToHex: "+str, null );
        if (str.length() == 1) {
            str = "000" + str;
        } else if (str.length() == 2) {
            str = "00" + str;
        } else if (str.length() == 3) {
            str = "0" + str;
        }
        Log.e(TAG, "floatToHex: "+str, null );
        return str;
    }

    public static String mtoInch(int d) {
        if (d == 1035) {
            return "14";
        } else if (d == 1275) {
            return "16";
        } else if (d == 1345) {
            return "18";
        } else if (d == 1500) {
            return "20";
        } else if (d == 1780) {
            return "22";
        } else if (d == 1915) {
            return "24";
        } else if (d == 2055) {
            return "26";
        } else if (d == 2160) {
            return "27";
        } else if (d == 2165) {
            return "27.5";
        } else if (d == 2224) {
            return "28";
        } else if (d == 2298) {
            return "29";
        } else if (d == 2200) {
            return "700";
        }
        return "0";
    }

}
