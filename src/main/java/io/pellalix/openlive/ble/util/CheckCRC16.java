/*
 * Computes a 16-bit CRC with polynomial 0x1021, initial value 0xFFFF, bit-reversed input bytes and
 * a reversed, inverted result, and formats it as hex with the low byte first.
 */
package io.pellalix.openlive.ble.util;

public class CheckCRC16 {
    //算法实现
    public static short calculateCRC16(byte[] input, int length) {
        short crc = (short) 0xFFFF;

        // length must not exceed input.length, and only the first length bytes are used.
        for (int i = 0; i < length; i++) {
            // The compound assignment narrows back to short, so the sign-extended high bits from
            // the byte are dropped.
            crc ^= inverseU8(input[i]) << 8;

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short) ((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
            }
        }

        return (short) ~inverseU16(crc);
    }

    //CRC16计算，返回低字节在前的十六进制串
    public static String getcrc16(String data) {
        byte[] byteArray = TimeUTil.splitStringToByteArray(data);
        short crc16 = calculateCRC16(byteArray, byteArray.length);

        String crcString = String.format("%04X", (crc16 & 0xFFFF));

        // Swaps the two bytes, so "1234" becomes "3412".
        crcString = crcString.substring(2) + crcString.substring(0, 2);
        return crcString;
    }

    //CRC16算法，逆置16位二进制数
    public static short inverseU16(short in) {
        // Moves bit i to bit 15-i, so 0x0001 becomes 0x8000.
        short out = 0;

        for (int i = 0; i < 16; i++) {
            if ((in & (1 << i)) != 0) {
                out = (short) (out | (1 << (15 - i)));
            }
        }

        return out;
    }

    //CRC16算法，逆置8位二进制数
    public static byte inverseU8(byte in) {
        byte out = 0;

        for (int i = 0; i < 8; i++) {
            if ((in & (1 << i)) != 0) {
                out |= (1 << (7 - i));
            }
        }

        return out;
    }
}
