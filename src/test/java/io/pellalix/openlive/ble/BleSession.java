package io.pellalix.openlive.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.stubs.CloudServer;
import io.pellalix.stubs.Lock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The BLE tests' start: a new process with the launcher open, Bluetooth on and a lock in range. */
abstract class BleSession {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    static final String PHONE = "13800138000";
    Application app;
    BluetoothAdapter adapter;
    CloudServer cloud;
    String appId;
    IndexActivity index;
    SharedPreferences prefs;
    final Lock lock = new Lock().admin("123456").user(3, 1, "240105083000").record(0, 1, 3, "240106071500");

    @Before
    public void newProcess() throws Exception {
        TestApp.freshProcess();
        for (Class<?> c : new Class<?>[]{ECBLE.class, BleMainActivity.class, HomeActivity.class, TimeUTil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        cloud = CloudServer.start();
        cloud.reset();
        appId = cloud.addAccount(PHONE, "pass123", "tester");
        cloud.addRecord(lock.devid, "2024-01-07 10:00:00", "2", "1", "3", "https://records.example/1.jpg");
        // A user who logged in before: the app keeps the token, appId and phone.
        app.getSharedPreferences("video", Context.MODE_PRIVATE).edit().putString("usertoken", cloud.token(PHONE))
                .putString("appId", appId).putString("phone", PHONE).commit();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        prefs = index.getSharedPreferences("video", Context.MODE_PRIVATE);
        lock.inRange(adapter);
    }

    /** Nothing of this test's cloud traffic may reach the next one. */
    @After
    public void endProcess() throws Exception {
        TestApp.freshProcess();
    }

    /** BleMainActivity with the permissions granted, once the lock is listed when it should be. */
    BleMainActivity openBle(boolean listed) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        BleMainActivity ble = Robolectric.buildActivity(BleMainActivity.class).setup().get();
        ListView list = ble.findViewById(R.id.list_view);
        TestApp.waitFor("the list", () -> list.getCount() == (listed ? 1 : 0));
        return ble;
    }

    /** Taps the lock at the list position and waits for the popup that the admin check opens. */
    static void connect(BleMainActivity ble, int at, String shows) {
        ListView list = ble.findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(at), at, 0);
        TestApp.waitFor("the sheet after the admin check", () -> dialog().isShowing() && text(dialog()).contains(shows));
    }

    /** Logs in to the lock as the user does; returns the intent that opens the BLE home screen. */
    Intent login(boolean bound) {
        cloud.addLock(lock.devid, "门锁", bound ? PHONE : null);
        return login(openBle(true), 0);
    }

    /** Logs in to the lock at the list position with the admin password 123456. */
    static Intent login(BleMainActivity ble, int at) {
        connect(ble, at, "管理员密码验证");
        password(R.id.check_passwordEditText, "123456", R.id.bt_ckeck_password);
        Intent[] start = new Intent[1];
        TestApp.waitFor("HomeActivity", () -> (start[0] = next(ble)) != null);
        return start[0];
    }

    /** The BLE home screen once the lock's users, records and features are read. */
    HomeActivity home(boolean bound) {
        return home(login(bound));
    }

    HomeActivity home(Intent open) {
        homeScreen = Robolectric.buildActivity(HomeActivity.class, open).setup();
        TestApp.waitFor("the lock read", () -> prefs.contains("ffip_is_show"));
        return homeScreen.get();
    }

    ActivityController<HomeActivity> homeScreen;

    /** Types the password into the front sheet and confirms. */
    static void password(int field, String password, int ok) {
        ((EditText) dialog().findViewById(field)).setText(password);
        dialog().findViewById(ok).performClick();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view showing the text in the front dialog. */
    static void click(String text) {
        View view = TestApp.withText(dialog().getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    /** All the texts a dialog shows. */
    static String text(Dialog dialog) {
        return String.join("\n", TestApp.texts(dialog.getWindow().getDecorView()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
