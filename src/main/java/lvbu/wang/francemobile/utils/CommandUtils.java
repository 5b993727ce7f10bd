/*
 * Builds and parses hex-string command frames. A built frame is the 7E head, a one-byte length,
 * the set or inquire flag with its payload, and a two-byte CRC computed over the length and body.
 * getInquireMap and getCommandKey read a received frame back. They walk its type-length-value
 * entries from character 8 up to the last four characters, which hold the CRC.
 */
package lvbu.wang.francemobile.utils;

import java.util.HashMap;

import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.StringUtil;
import lvbu.wang.francemobile.xmode.CRC16;

/**
 * 指令生成器
 */
public class CommandUtils {
    // 校验码长度
    public static final int CRC_CHECK_CODE_LENGTH = 2;
    // 指令头
    public static final String FIXED_COMMAND_HEAD = "7E";
    // 指令标志——查询
    public static final String FLAG_INQUIRE = "0C";
    // 指令标志——设置
    public static final String FLAG_SET = "0B";

    /**
     * 根据参数信息，获取mainCommandSet
     */
    public static String getSetCommand(String partInfo, String value) {
        String childCommand = FLAG_SET + partInfo + value;

        // The length counts the body bytes plus the two CRC bytes, but not the head or the length
        // byte itself. E.g. partInfo 01 and value 0A give body 0B010A, three bytes, so the length
        // is 5.
        String lengthByte = FormatUtil.intToHex(childCommand.length() / 2 + 2);

        // The CRC covers the length byte and body; the 7E head is left out.
        String crcCode = StringUtil.bytesToHexString(getCrcCheckCode(StringUtil.hexStringToBytes(lengthByte + childCommand)));
        String result = FIXED_COMMAND_HEAD + lengthByte + childCommand + crcCode ;

        return result;

    }

    /**
     * 获取铁马主查询指令
     */
    public static String getInquireCommand(String[] partInfo) {

        String value = "";

        // Parts are joined in order with no separators, so each must already be whole hex bytes.
        for(int i = 0;i<partInfo.length;i++){
            value += partInfo[i];
        }

        String childCommand = FLAG_INQUIRE + value;

        String lengthByte = FormatUtil.intToHex(childCommand.length() / 2 + 2);

        String crcCode = StringUtil.bytesToHexString(getCrcCheckCode(StringUtil.hexStringToBytes(lengthByte + childCommand)));
        String result = FIXED_COMMAND_HEAD + lengthByte + childCommand + crcCode ;
        L.e("mainCommandInquire","result = "+result);

        return result;
    }



    /**
     * 获取校验码
     */
    private static byte[] getCrcCheckCode(byte[] value) {
        byte[] crc = new byte[CRC_CHECK_CODE_LENGTH];

        CRC16 crc16 = new CRC16();
        long crcCode = crc16.calcCRC(value);

        for (int i = 0; i < crc16.getCRCLength(); i++) {
            // Stores the CRC high byte first: for a two-byte CRC 0x1234, i = 0 puts 0x34 at index
            // 1 and i = 1 puts 0x12 at index 0.
            crc[crc16.getCRCLength() - i - 1] = (byte) ((crcCode >> i * 8) & 0xffL);
        }
        return crc;
    }

    /**
     * 返回该协议中的  类型  值  类型  值  类型  值
     */
    public static HashMap getInquireMap(String commandData) {
        HashMap mainMessage = new HashMap();
        // Characters 0–7 are the head, length, flag and one more byte, so entries start at 8; the
        // last four characters are left for the CRC.
        int currentIndex = 8;
        String key = "";
        while (currentIndex < commandData.length() - 4) {
             /*
              * 类型
              */
            int type_start =currentIndex;
            int type_end=currentIndex +2;
            String type = StringHelper.subString(commandData,type_start,type_end);
            key += type;
            /*
             * 长度
             */
            int leng_start = type_end;
            int leng_end = leng_start+2;
            int leng = Integer.parseInt(StringHelper.subString(commandData,leng_start,leng_end),16);
            /*
             * 内容
             */
            int value_start=leng_end;
            // Each entry is a 2-character type, a 2-character length in bytes, then that many
            // bytes at 2 characters each. E.g. 0102ABCD gives type 01 with value ABCD.
            int value_end = value_start + leng*2;

            String value = StringHelper.subString(commandData,value_start,value_end);

            // A repeated type overwrites the earlier value.
            mainMessage.put(type,value);
            currentIndex = value_end;
        }
        return mainMessage;
    }

    public static String getCommandKey(String commandData) {
        /*
         * 先确定命令的类型
         */
        int command_Flag_Start = 4;
        int command_Flag_End = 6;
        // The flag is the third byte of the frame, after the head and the length.
        String command_Flag = StringHelper.subString(commandData,command_Flag_Start,command_Flag_End ).toUpperCase();

        /*
         * 根据协议的长度LongByte 去除后面的冗余数据
         */
        String commandString = StringHelper.subString(commandData,0,( 2+ Integer.parseInt(StringHelper.subString(commandData,2,4),16  ) )*2);

        /*
         * 根据不同的命令FLAG，作不同的处理。获取关键的KEY
         */
        String key="";
        // commandString was cut to (2 + length byte) bytes, dropping anything after the frame.
        // E.g. a length of 05 keeps 7 bytes, 14 characters.
        int currentIndex = 8;

        // A set reply is keyed by the flag plus the byte at characters 8–9. An inquire reply is
        // keyed by the flag plus every entry type in order. Any other flag gives an empty key.
        if (FLAG_SET.equals(command_Flag)) {
            key += command_Flag + StringHelper.subString(commandString,8,10);
        } else if (FLAG_INQUIRE.equals(command_Flag)) {
            // Walks the same entries as getInquireMap, but on the cut frame and keeping only their
            // types.
            while (currentIndex < commandString.length()-4) {
                String type = "";

                int type_start =currentIndex;
                int type_end=currentIndex +2;
                type = StringHelper.subString(commandString,type_start,type_end);
                key += type;
            /*
             * 长度
             */
                int leng_start = type_end;
                int leng_end = leng_start+2;
                int leng = Integer.parseInt(StringHelper.subString(commandString,leng_start,leng_end),16);
            /*
             * 内容
             */
                int value_start=leng_end;
                int value_end = value_start + leng*2;
                currentIndex = value_end;
            }
            key = command_Flag + key;
        }
        return key.toUpperCase();
    }



}
