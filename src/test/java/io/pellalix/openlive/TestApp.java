package io.pellalix.openlive;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.mqtt.MqttManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;

/** What the tests share: a fresh app process, and the main looper run in real time. */
public final class TestApp {
    private TestApp() {
    }

    /** Runs the main looper in step with real time until done holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        long start = System.nanoTime();
        long last = start;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() - start > 20_000_000_000L) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.nanoTime();
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Runs the main looper in real time for the given milliseconds. */
    public static void run(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        waitFor("time", () -> System.nanoTime() >= end);
    }

    /** As after a new start of the app: no MQTT connection and no retry timer left over. */
    public static void freshProcess() throws Exception {
        BluetoothTimerUtil.stopBleTimer();
        Field instance = MqttManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        MqttManager manager = (MqttManager) instance.get(null);
        if (manager != null) {
            Field client = MqttManager.class.getDeclaredField("client");
            client.setAccessible(true);
            MqttClient mqtt = (MqttClient) client.get(manager);
            if (mqtt != null && mqtt.isConnected()) {
                mqtt.disconnectForcibly(0, 100);
            }
            instance.set(null, null);
        }
    }

    /** The texts shown under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The view under root that shows text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs action, which ends the process: the status it gives System.exit. */
    @SuppressWarnings("removal")
    public static int exitStatus(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            throw new AssertionError("the app went on");
        } catch (SecurityException exit) {
            return status[0];
        } finally {
            System.setSecurityManager(before);
        }
    }
}
