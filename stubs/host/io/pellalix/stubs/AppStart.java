// The start (run by stubs/start): runs the app as its host would, under Robolectric, with the stand-in cloud server and broker, the stand-in lock and video engine; prints what is on screen and saves it as target/start-screen.png.
package io.pellalix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.pellalix.openlive.model.WorkerThread;
import io.pellalix.openlive.ui.BaseActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Options (system property "start", words separated by spaces): seed (an account, its bound lock,
 * records and lock users on the server; the app logged in), lock (the stand-in lock in range, admin
 * password 123456; e.g. with screen=ble.BleMainActivity),
 * call (the lock rings, then its camera joins the call), screen=&lt;Activity class under the app's package, e.g. ui.EntryActivity&gt; (opened by
 * explicit intent after the launcher), seconds=&lt;n&gt; (how long the app runs, default 6).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;

    @Test
    public void start() throws Exception {
        List<String> options = List.of(System.getProperty("start", "").trim().split("\\s+"));
        app = RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start();
        server.reset();
        long seconds = 6;
        String screen = null;
        for (String option : options) {
            if (option.startsWith("seconds=")) {
                seconds = Long.parseLong(option.substring(8));
            } else if (option.startsWith("screen=")) {
                screen = option.substring(7);
            }
        }
        if (options.contains("seed") || options.contains("call")) {
            seed(server);
        }
        if (options.contains("lock")) {
            // The phone's Bluetooth is on and the user allowed location and Bluetooth; a lock with an admin is near.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            new Lock().admin("123456").user(1, 1, "261216080000").record(0, 1, 1, "261216080100").inRange(adapter);
        }
        launch(new Intent(app, IndexActivity.class));
        run(3000);
        if (screen != null) {
            launch(new Intent().setComponent(new ComponentName(app, app.getPackageName() + "." + screen)));
        }
        if (options.contains("call")) {
            // The user allows camera and microphone when asked; the lock rings, then its camera joins.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            server.call(DEVICE, "stand-in-app-id", "", "channel-" + DEVICE);
            run(3000);
            Field worker = BaseActivity.class.getDeclaredField("sWorker");
            worker.setAccessible(true);
            ((WorkerThread) worker.get(null)).eventHandler().mRtcEventHandler.onUserJoined(LOCK_UID, 0);
            for (int i = 0; i < 30; i++) {
                EncodedVideoFrameInfo info = new EncodedVideoFrameInfo();
                info.uid = LOCK_UID;
                info.frameType = i == 0 ? 3 : 4;
                ShadowRtcEngineImpl.remoteFrame(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, (byte) i}), info);
            }
        }
        run(seconds * 1000);
        show();
    }

    private static final String DEVICE = "A1B2C3D4E5F60708";
    private static final int LOCK_UID = 4242;

    private void seed(CloudServer server) {
        String appId = server.addAccount("13800000000", "123456", "demo");
        server.addLock(DEVICE, "前门", "13800000000");
        server.addLockUser(DEVICE, "1", "1", "管理员");
        server.addLockUser(DEVICE, "2", "3", "小明");
        server.addRecord(DEVICE, "2026-12-16 08:01:00", "1", "1", "1", "");
        server.addRecord(DEVICE, "2026-12-16 18:30:00", "1", "3", "2", "");
        app.getSharedPreferences("video", Context.MODE_PRIVATE).edit()
                .putString("usertoken", server.token("13800000000")).putString("appId", appId)
                .putString("phone", "13800000000").putString("show_privacy", "1").commit();
    }

    /** The host's part: starts what the app asks for, runs started services, ends finished screens. */
    private void run(long millis) throws Exception {
        long last = System.nanoTime();
        long end = last + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    launch(next);
                } else {
                    // Intents without a component are only printed here; Android would resolve
                    // such an implicit intent to a matching activity, such as a browser for
                    // ACTION_VIEW.
                    System.out.println("host: hands on " + next);
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // Each start builds a new service instance with start id 1, unlike Android, which
                // delivers onStartCommand to the running instance with a rising start id.
                Robolectric.buildService(type.asSubclass(Service.class), next).create().startCommand(0, 1);
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    stack.remove(c);
                    // Finished screens are destroyed, but the one left on top is not resumed,
                    // unlike Android, which resumes it.
                    c.pause().stop().destroy();
                }
            }
            front();
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().getClass() == type) {
                    int at = stack.indexOf(c);
                    for (ActivityController<? extends Activity> above : stack.subList(at + 1, stack.size())) {
                        above.get().finish();
                    }
                    // With CLEAR_TOP the existing instance always gets onNewIntent here. Android
                    // finishes and recreates a standard activity unless FLAG_ACTIVITY_SINGLE_TOP
                    // is also set. The screens above are finished but removed only on the next run
                    // loop.
                    c.newIntent(intent);
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The covered screen is only paused, not stopped, unlike Android, which stops an
            // activity once a full-screen one covers it.
            stack.get(stack.size() - 1).pause();
        }
        stack.add(Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup());
    }

    /** The activity in front, as the system's task list tells the app. */
    private Activity front() {
        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top == null ? null : top.getComponentName();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(top == null ? Collections.emptyList() : List.of(task));
        return top;
    }

    private void show() throws Exception {
        Activity top = front();
        System.out.println("== front screen: " + (top == null ? "none" : top.getClass().getName()));
        if (top == null) {
            return;
        }
        View root = top.getWindow().getDecorView();
        System.out.println("texts: " + texts(root, new ArrayList<>()));
        List<Dialog> popups = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                popups.add(dialog);
                System.out.println("popup: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : popups) {
            View view = dialog.getWindow().getDecorView();
            int gravity = dialog.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK;
            canvas.save();
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, gravity == Gravity.BOTTOM
                    ? root.getHeight() - view.getHeight() : (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        File png = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
