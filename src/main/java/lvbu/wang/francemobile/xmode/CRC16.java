/*
 * Computes a 16-bit CRC bit by bit, most significant bit first. An empty array gives 0.
 */
package lvbu.wang.francemobile.xmode;

/**
 * CRC-16/XMODEM：多项式 0x1021，初值 0，不反转，无结果异或。
 * 例：05 0B D8 01 -> 0xC01B
 */
public class CRC16 {

    private static final int POLY = 0x1021;

    public long calcCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits pushed above bit 15 never feed back into the low 16 bits, so one mask at
                // the end is enough.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ POLY : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * 校验码字节数
     */
    public int getCRCLength() {
        return 2;
    }
}
