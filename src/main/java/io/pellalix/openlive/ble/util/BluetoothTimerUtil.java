/*
 * Resends one BLE instruction on a fixed-rate timer until stopBleTimer is called or the retries
 * run out. The first tick comes after 200 ms and later ones every period ms. On the third tick it
 * schedules a reconnect. Once six sends have gone out, the next tick stops the timer, broadcasts
 * an error intent and shows a toast. The timer and retry counter are static, so only one retry
 * loop exists at a time.
 */
package io.pellalix.openlive.ble.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.pellalix.openlive.ble.BleMainActivity;
import io.pellalix.openlive.ble.ECBLE;

import java.util.Timer;
import java.util.TimerTask;

/*
蓝牙重试工具类
 */
public class BluetoothTimerUtil {
    private static Timer timer;
    /**
     * Reset only by stopBleTimer; startBleTimer keeps the current count, so a new loop resumes
     * from it.
     */
    private static int retryCount;
    private static final int MAX_RETRY = 6;

    /**
     * Timer ticks run on a background thread, so toasts are posted to the main looper.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void startBleTimer(final String instruct, int period) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (retryCount < MAX_RETRY) {
                    Log.d("lzx", "定时器，第" + (retryCount + 1) + "次发送" + instruct);
                    ECBLE.writeBLECharacteristicValue(instruct, true);
                    retryCount++;
                } else {
                    // 发送次数用尽后继续计数，以便进入异常处理
                    retryCount++;
                }

                // The count rises on every tick, so it equals 3 at most once per loop, right after
                // the third send. After 1.5 s the posted task saves the instruction under
                // ble_instruct and reconnects using the stored deviceInfoId ("none" if missing).
                if (retryCount == 3) {
                    Log.d("lzx", "重试超过三次，休眠1秒后重连");
                    try {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                SharedPreferences sharedPreferences = BleMainActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("ble_instruct", instruct);
                                editor.apply();
                                String deviceInfoId = sharedPreferences.getString("deviceInfoId", "none");
                                ECBLE.createBLEConnection(BleMainActivity.getAppContext(), deviceInfoId);
                            }
                        }, 1500);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Trace: ticks 1 to 6 each send and raise the count to 6, and tick 7 only raises
                // it to 7, which ends the loop here.
                if (retryCount > MAX_RETRY)
                {
                    stopBleTimer();
                    Log.d("lzx", "重试超过六次，异常");
                    Intent intent = new Intent("com.example.ble_error");
                    BleMainActivity.getAppContext().sendBroadcast(intent);
                    showToast("蓝牙异常，退出重试");
                }
            }
        };
        timer.scheduleAtFixedRate(task, 200, period);
    }

    public static void stopBleTimer() {
        retryCount = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void showToast(final String message) {
        uiHandler.post(() -> Toast.makeText(BleMainActivity.getAppContext(), message, Toast.LENGTH_SHORT).show());
    }
}
