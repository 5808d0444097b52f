/*
 * Shared helpers for text length limits, hex and timestamp strings, the "video" preferences file,
 * MQTT publishing and a time-based numeric code. The hex helpers feed one another: splitString
 * cuts text into pairs, and splitStringToByteArray turns those pairs into bytes for CheckCRC16.
 * getsf caches the preferences in a static field on first use, while the save methods open the
 * same file from a Context passed in.
 */
package io.pellalix.openlive.ble.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Editable;
import android.util.Log;

import com.google.gson.Gson;

import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.RecordResponseData;
import io.pellalix.openlive.poji.UserResponse;
import io.pellalix.openlive.xcx.IndexActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

public class TimeUTil {

    public static SharedPreferences sharedPreferences;

    /**
     * Counts characters in U+4E00 to U+9FA5 as 2 and all others as 1, so "ab中" measures 4.
     */
    public static int calculateLength(String str) {
        int length = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.toString(c).matches("[\u4E00-\u9FA5]")) {
                // 中文字符
                length += 2;
            } else {
                // 字符
                length += 1;
            }
        }
        return length;
    }

    /**
     * Cuts whole characters from the end of s until calculateLength is at most max.
     */
    public static void cutToLength(Editable s, int max) {
        // Trace with max 3 and "ab中": 4 > 3 drops the last character, "ab" then measures 2, and
        // delete removes everything from index 2 onward.
        int end = s.length();
        while (calculateLength(s.subSequence(0, end).toString()) > max) end--;
        s.delete(end, s.length());
    }

    /**
     * Local time as 12 digits in yyMMddHHmmss order, each field zero-padded to two digits.
     */
    public static String gettime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return String.format("%02d", year) + String.format("%02d", month)
                + String.format("%02d", day) + String.format("%02d", hour)
                + String.format("%02d", minute) + String.format("%02d", second);
    }

    public static String convertToHexASCII(String str) {
        StringBuilder hexBuilder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // No zero padding, so the width varies: 'A' adds "41" but a tab adds only "9".
            hexBuilder.append(Integer.toHexString(ch));
        }
        return hexBuilder.toString().trim();
    }

    public static byte[] splitStringToByteArray(String hexString) {
        String[] parts = splitString(hexString, 2);
        byte[] byteArray = new byte[parts.length];

        for (int i = 0; i < parts.length; i++) {
            // An odd-length input leaves a one-digit last group, so "ABC" gives 0xAB and 0x0C.
            // Values above 0x7F wrap to negative bytes, and non-hex text throws
            // NumberFormatException.
            int value = Integer.parseInt(parts[i], 16);
            byteArray[i] = (byte) value;
        }

        return byteArray;
    }

    public static String[] splitString(String str, int groupSize) {
        // Rounds up so a shorter tail still gets its own group; an empty string yields an empty
        // array.
        int groupCount = (int) Math.ceil((double) str.length() / groupSize);
        String[] groups = new String[groupCount];

        int startIndex = 0;
        for (int i = 0; i < groupCount; i++) {
            int endIndex = Math.min(startIndex + groupSize, str.length());
            groups[i] = str.substring(startIndex, endIndex);
            startIndex += groupSize;
        }

        return groups;
    }

    public static String getFormatTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static SharedPreferences getsf() {
        // Loaded lazily from IndexActivity's context, then reused on every later call.
        if (sharedPreferences == null) {
            sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }


    //mq上传数据
    public static void send_mqtt(String data_topic, String message) {
        MqttManager mqttManager = MqttManager.getInstance();
        String mq_id = IndexActivity.getAppContext().getString(R.string.mq_id);
        String tempTopic = getsf().getString("temp_topic", "none");
        // The topic is the mq_id string resource, then the stored temp_topic ("none" if unset), a
        // slash and data_topic.
        mqttManager.publishmessageplus(mq_id + tempTopic + "/" + data_topic, message);

    }

    public static void saveLockArray(Context context, List<UserResponse.User> list, String key, int usernum) {
        SharedPreferences.Editor editor = context.getSharedPreferences("video", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        // Wrapped with status "0" before serializing. The count is stored separately as text under
        // usernum, and apply writes asynchronously.
        UserResponse data = new UserResponse("0", list);
        String jsonString = gson.toJson(data);
        Log.d("lzx", "===============>saveLockArray: " + usernum);
        editor.putString("usernum", usernum + "");
        editor.putString(key, jsonString);
        editor.apply();
    }

    public static void saveRecordArray(Context context, ArrayList<RecordResponseData.Record> list, String key, int recordnum) {
        SharedPreferences.Editor editor = context.getSharedPreferences("video", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        // Same pattern as saveLockArray, with the count stored as text under recordnum.
        RecordResponseData data = new RecordResponseData("0", recordnum, list);
        String jsonString = gson.toJson(data);
        editor.putString(key, jsonString);
        editor.putString("recordnum", recordnum + "");
        Log.d("lzx", "saveRecordArray:====> Success");
        editor.apply();
    }

    public static String generate(String id) throws NoSuchAlgorithmException {
        LocalDateTime currentTime = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentTime = LocalDateTime.now();
        }

        long epochMinutes = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LocalDateTime has no zone, so the device's wall-clock time is read as if it were
            // UTC; below API 26 epochMinutes stays 0.
            epochMinutes = currentTime.toEpochSecond(ZoneOffset.UTC) / 60;

        }
        Log.d("lzx", "generate:==> " + currentTime);
        Log.d("lzx", "generate:==> " + epochMinutes);

        // For example, epochMinutes 100 and id "A" hash the text "100+A"; for a fixed id the
        // result changes only when the minute changes.
        String concatenated = epochMinutes + "+" + id;

        Log.d("lzx", "text:==> " + concatenated);


        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(concatenated.getBytes(StandardCharsets.UTF_8));

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter();
        for (byte b : hashBytes) {
            formatter.format("%02x", b);
        }
        String hashHex = formatter.toString();

        // Keeps only the decimal digits from the hex digest, in order, stopping at eight. Letters
        // a to f are skipped, so "3a7f1" contributes "371".
        for (int i = 0; i < hashHex.length(); i++) {
            char c = hashHex.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
                if (sb.length() == 8) {
                    break;
                }
            }
        }

        return sb.toString();
    }
}
