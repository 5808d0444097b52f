/*
 * Robolectric tests of scanning for the Bluetooth lock and logging in to it. Each test starts from
 * BleSession's fresh process, with Bluetooth and location on and one stub lock advertising. The
 * tests cover the permission prompt, the scan list with pull-to-refresh and signal icons, the
 * dialogs shown when the adapter or location is off, a failed connection, the admin-password login
 * and the frames it sends, first-time admin setup, and giving up on resends. Scanning and GATT
 * traffic run asynchronously, so most steps poll with TestApp.waitFor. BleSession's connect,
 * password and login helpers chain these steps: tap a list row, fill the sheet, then wait for the
 * intent that starts HomeActivity.
 */
package io.pellalix.openlive.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.stubs.Lock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleLoginTest extends BleSession {

    @Test
    public void findsTheLockAfterThePermissionsAreGranted() {
        // Permissions are not granted yet, so setup leaves the activity on its rationale dialog,
        // which the next click dismisses.
        ActivityController<BleMainActivity> screen = Robolectric.buildActivity(BleMainActivity.class).setup();
        BleMainActivity ble = screen.get();
        click("继续");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The grant is delivered by calling the callback directly, because Robolectric does not
        // answer the system prompt; each 0 is PERMISSION_GRANTED.
        ble.onRequestPermissionsResult(0, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        ListView list = ble.findViewById(R.id.list_view);
        // At first only the session's lock is in range, so one row is expected.
        TestApp.waitFor("the lock listed", () -> list.getCount() == 1);
        new Lock("Band-7", "C0:11:22:33:44:07", -40, "5045000000000007").inRange(adapter);
        new Lock("Pellalix-0002", "C0:11:22:33:44:02", -80, "5045000000000002").inRange(adapter);
        // Two rows means the second lock was added and the band was left out, even though the
        // band's -40 signal is stronger.
        TestApp.waitFor("the second lock listed, the band not", () -> list.getCount() == 2);
        SwipeRefreshLayout pull = ble.findViewById(R.id.swipe_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertEquals(0, list.getCount());
        TestApp.waitFor("the locks found again", () -> list.getCount() == 2);
        Map<String, Integer> icons = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            android.view.View item = list.getAdapter().getView(i, null, list);
            icons.put(((TextView) item.findViewById(R.id.tv_name)).getText().toString(),
                    shadowOf(((ImageView) item.findViewById(R.id.iv_rssi)).getDrawable()).getCreatedFromResId());
        }
        // Icons are keyed by the shown name: the session lock gets s2 and the second lock, at -80,
        // gets s1.
        assertEquals(Map.of(lock.name, R.drawable.s2, "Pellalix-0002", R.drawable.s1), icons);
        // After the screen is destroyed, the list is cleared and the clock runs 500 ms; it must
        // stay empty, so no scan result arrives after close.
        screen.pause().stop().destroy();
        ble.deviceListDataShow.clear();
        TestApp.run(500);
        assertTrue("the list still refreshed after the screen closed", ble.deviceListDataShow.isEmpty());
    }

    @Test
    public void adapterOffOrLocationOffLeadToTheirSettings() {
        // With the adapter off, openBle(false) waits for an empty list, and the alert carries
        // errCode=10001.
        shadowOf(adapter).setEnabled(false);
        BleMainActivity ble = openBle(false);
        assertTrue(text(dialog()).contains("errCode=10001"));
        click("OK");
        TestApp.waitFor("Bluetooth settings", () -> {
            android.content.Intent next = next(ble);
            return next != null && Settings.ACTION_BLUETOOTH_SETTINGS.equals(next.getAction());
        });
        // The adapter goes back on, so the second screen fails only on location and shows
        // errCode=10002 instead.
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        BleMainActivity again = openBle(false);
        assertTrue(text(dialog()).contains("errCode=10002"));
        click("OK");
        TestApp.waitFor("location settings", () -> {
            android.content.Intent next = next(again);
            return next != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction());
        });
    }

    @Test
    public void aLockOutOfRangeGivesTheConnectionAlert() {
        BleMainActivity ble = openBle(true);
        // The lock leaves after it has been listed, so the row exists but the tap's connection
        // fails with the errCode=133 alert.
        lock.leave();
        ListView list = ble.findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.waitFor("the alert", () -> text(dialog()).contains("蓝牙连接失败,errCode=133"));
    }

    @Test
    public void logsInWithTheAdminPasswordAndOpensTheBleHome() {
        // login(true) registers the lock on the cloud as bound to the session phone before the
        // password is sent.
        android.content.Intent home = login(true);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("1", home.getStringExtra("ble_login"));
        assertEquals(lock.devid, prefs.getString("devid", ""));
        assertEquals("90", prefs.getString("battery", ""));
        assertEquals("1", prefs.getString("isbond", ""));
        // Password frames starting 10200D can be resent, so each is mapped to its prefix and
        // distinct drops the repeats; the first four distinct frames must keep this order.
        List<String> frames = lock.received.stream().map(f -> f.startsWith("10200D") ? "10200D" : f).distinct().collect(Collectors.toList());
        assertEquals(List.of("101C00687F", "10200D", "1008020001DE3A", "102C00CAC9"), frames.subList(0, 4));
    }

    @Test
    public void aWrongAdminPasswordIsRefused() {
        // 654321 differs from the session lock's admin password 123456.
        connect(openBle(true), 0, "管理员密码验证");
        Dialog sheet = dialog();
        password(R.id.check_passwordEditText, "654321", R.id.bt_ckeck_password);
        TestApp.waitFor("the refusal", () -> "密码错误".equals(toast()));
        assertFalse(sheet.isShowing());
        // No frame with the 100802 prefix goes out after the refusal; in the successful login that
        // frame comes right after the password frame.
        assertFalse(lock.received.stream().anyMatch(f -> f.startsWith("100802")));
    }

    @Test
    public void aLockWithoutAdminGetsOneThenLogsIn() {
        // With no admin password, the admin check shows the not-enabled sheet instead of the
        // password sheet.
        lock.admin(null);
        cloud.addLock(lock.devid, "门锁", PHONE);
        BleMainActivity ble = openBle(true);
        connect(ble, 0, "门锁还未启用");
        click("确定");
        password(R.id.new_passwordEditText, "246810", R.id.bt_new_password);
        TestApp.waitFor("the BLE home", () -> next(ble) != null);
        // The clock runs four more seconds and no second HomeActivity start may appear; the cloud
        // must also see exactly one isbond request.
        TestApp.run(4000);
        assertNull("a second login", next(ble));
        assertEquals(1, cloud.requests("isbond").size());
        assertEquals("90", prefs.getString("battery", ""));
        // The new password becomes the lock's admin, its users are cleared, and the cloud receives
        // one clearUser request.
        assertEquals("246810", lock.admin());
        assertTrue(lock.users().isEmpty());
        assertEquals(1, cloud.requests("clearUser").size());
    }

    @Test
    public void resendsGiveUpAfterSixSendsAndReconnectOnTheThird() {
        BleMainActivity ble = openBle(true);
        connect(ble, 0, "管理员密码验证");
        Dialog sheet = dialog();
        // The silent lock takes frames but never answers, so the app keeps resending the password
        // until it gives up with the toast.
        lock.silent(true);
        password(R.id.check_passwordEditText, "123456", R.id.bt_ckeck_password);
        TestApp.waitFor("giving up", () -> "蓝牙异常，退出重试".equals(toast()));
        // Six sends; one may go out while the link is being remade after the third, and be lost.
        long sends = lock.received.stream().filter(f -> f.startsWith("10200D")).count();
        assertTrue(sends + " sends", sends >= 5 && sends <= 6);
        // Two GATT objects on the lock's device show that the link was remade exactly once.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(lock.mac)).getBluetoothGatts().size());
        assertFalse(sheet.isShowing());
    }
}
