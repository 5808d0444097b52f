/*
 * Static helpers for decoding device data: an admin status check, expanding hex text into a bit
 * string, listing the positions of set bits, and reformatting compact timestamps.
 * checkRegisteredBits scans a string of '0' and '1' characters such as the one hexToBinary
 * returns.
 */
package io.pellalix.openlive.ble.servcice;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InitService {



    /**
     * True only for the exact text "00"; a null status throws NullPointerException.
     */
    public static boolean ISCheckAdmin(String status) {


        //判断是否授管理员权
        return status.equals("00");

    }

    /**
     * Each hex digit becomes four zero-padded bits, so "A3" gives "10100011".
     */
    public static String hexToBinary(String hex) {
        StringBuilder binaryStringBuilder = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            char hexDigit = hex.charAt(i);
            String binaryDigit = String.format("%4s", Integer.toBinaryString(Character.digit(hexDigit, 16))).replace(' ', '0');
            binaryStringBuilder.append(binaryDigit);
        }
        return binaryStringBuilder.toString();
    }

    /**
     * Returns the zero-based index of every '1', counted from the left, so "0101" gives [1, 3].
     */
    public static ArrayList<Integer> checkRegisteredBits(String bits) {
        ArrayList<Integer> registeredBits = new ArrayList<>();
        for (int i = 0; i < bits.length(); i++) {
            char ch = bits.charAt(i);
            if (ch == '1') {
                Log.d("lzx", "checkRegisteredBits:====> " + i);
                registeredBits.add(i);
            }
        }
        return registeredBits;
    }

    /**
     * Turns 12-digit yyMMddHHmmss text into yyyy-MM-dd HH:mm:ss; on a parse failure it returns a
     * fixed message instead of throwing or returning null.
     */
    public static String convertToTimeFormat(String time) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyMMddHHmmss");
            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = originalFormat.parse(time);
            return targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Error parsing the input string.";
        }
    }
}
