/*
 * Robolectric tests of the lock's home screen, run against a Lock from the stubs package and a
 * cloud object that records the requests it gets. Each test seeds the lock's users, records or
 * settings and opens HomeActivity. It moves across the records, users and settings tabs with
 * tab(), then checks screen text, toasts, SharedPreferences and what the lock and the cloud
 * received. The lock's received list is read from its end as the latest frame, so counting it
 * shows what the screen sent. TestApp.waitFor runs the main looper in real time, so replies from
 * the lock and cloud arrive before each check.
 */
package io.pellalix.openlive.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.stubs.Lock;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleHomeTest extends BleSession {

    @Test
    public void showsBatteryMergedRecordsAndOnlyTheSupportedUserTypes() {
        // One extra user, and a feature set under which fingerprint entries must hide while card
        // and face entries show.
        lock.user(12, 2, "240105090000").features(true, true, false, true);
        HomeActivity home = home(true);
        assertEquals("电池电量剩余90%", ((TextView) home.findViewById(R.id.battry_value)).getText().toString());
        RecyclerView records = home.findViewById(R.id.recyclerView_record);
        // Two items: one from the cloud and one from the lock, merged into one list.
        TestApp.waitFor("the cloud's and the lock's records", () -> records.getAdapter().getItemCount() == 2);
        // Only the frame prefixes are matched, so both reads must have reached the lock, whatever
        // their trailing bytes.
        assertTrue(lock.received.stream().anyMatch(f -> f.startsWith("1014020300")));
        assertTrue(lock.received.stream().anyMatch(f -> f.startsWith("1014020C00")));
        tab(home, R.id.navigation_dashboard);
        assertEquals(View.GONE, home.findViewById(R.id.add_finger).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_card).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tx_finger).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tx_face).getVisibility());
    }

    @Test
    public void withoutTheCloudTheLocksRecordsAndANewUserStillShow() throws Exception {
        Intent open = login(true);
        ((MqttClient) ReflectionHelpers.getField(MqttManager.getInstance(), "client")).disconnectForcibly(0, 100);
        homeScreen = Robolectric.buildActivity(HomeActivity.class, open).setup();
        HomeActivity home = homeScreen.get();
        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.navigation_dashboard); // the records tab left before any list came
        ShadowLooper.idleMainLooper();
        // Coming back to the home tab must still fill the list once the lock answers.
        tabs.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        RecyclerView records = home.findViewById(R.id.recyclerView_record);
        // One item, since no cloud record can arrive.
        TestApp.waitFor("the lock's record alone", () -> records.getAdapter().getItemCount() == 1);
        tab(home, R.id.navigation_dashboard);
        home.findViewById(R.id.add_finger).performClick();
        ((EditText) dialog().findViewById(R.id.new_user_finger_name)).setText("Dan");
        dialog().findViewById(R.id.ok_finger).performClick();
        RecyclerView users = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the new user", () -> users.getChildCount() == 1);
        // Tapping the new row's name opens a dialog whose id field must show that same name.
        users.getChildAt(0).findViewById(R.id.user_name).performClick();
        assertEquals(((TextView) users.getChildAt(0).findViewById(R.id.user_name)).getText().toString(),
                ((TextView) dialog().findViewById(R.id.pop_user_id)).getText().toString());
    }

    @Test
    public void anUnboundLocksUsersOfEveryTypeShowAgainOnTheirTab() {
        // The lock gets one more user before the unbound home opens.
        lock.user(6, 6, "240105090000");
        HomeActivity home = home(false);
        tab(home, R.id.navigation_dashboard);
        RecyclerView users = home.findViewById(R.id.recyclerView_user);
        // Two rows must show, and the same two again after leaving the tab and coming back, one of
        // them reading 临时密码.
        TestApp.waitFor("the users", () -> users.getChildCount() == 2);
        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.navigation_home);
        ShadowLooper.idleMainLooper();
        tabs.setSelectedItemId(R.id.navigation_dashboard);
        ShadowLooper.idleMainLooper();
        RecyclerView again = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the users again", () -> again.getChildCount() == 2);
        assertTrue(TestApp.texts(again).contains("临时密码"));
    }

    @Test
    public void readingTheRecordsAgainGivesTheLocksCurrentOnes() {
        // Six records whose times run from "240107080001" to "240107080006".
        for (int i = 1; i <= 6; i++) {
            lock.record(0, 1, 3, "24010708000" + i);
        }
        home(true);
        assertEquals("6", prefs.getString("recordnum", ""));
        lock.record(0, 1, 3, "240108080000");
        // Removing the count gives the wait below its signal: the key comes back only when the new
        // read ends.
        prefs.edit().remove("recordnum").commit();
        ECBLE.writeBLECharacteristicValue(app.getString(R.string.num_open), true);
        TestApp.waitFor("the records read again", () -> prefs.contains("recordnum"));
        // A seventh record was added, yet the count stays "6" while the newest time,
        // "240108080000" shown as "2024-01-08 08:00:00", is listed. So the read returns the lock's
        // present records, not the earlier list.
        assertEquals("6", prefs.getString("recordnum", ""));
        assertTrue(prefs.getString("record_list", "").contains("2024-01-08 08:00:00"));
    }

    @Test
    public void aLockWithAnAdminAndNoUsersOpensItsHome() {
        // Clearing the lock's users must not stop the home from opening; the stored record count
        // still reads "1".
        lock.users().clear();
        home(true);
        assertEquals("1", prefs.getString("recordnum", ""));
    }

    @Test
    public void aSecondLockListsOnlyItsOwnRecords() {
        home(true);
        // The first lock's link and screen are closed before the second lock is picked.
        ECBLE.closeBLEConnection();
        homeScreen.pause().stop().destroy();
        // A second lock in range, with its own admin, one user and one record, and known to the
        // cloud for the same phone.
        Lock second = new Lock("Pellalix-0002", "C0:11:22:33:44:02", -60, "5045000000000002").admin("123456")
                .user(7, 1, "240108085900").record(0, 1, 7, "240108090000").inRange(adapter);
        cloud.addLock(second.devid, "后门", PHONE);
        prefs.edit().remove("ffip_is_show").commit();
        BleMainActivity ble = Robolectric.buildActivity(BleMainActivity.class).setup().get();
        ListView list = ble.findViewById(R.id.list_view);
        TestApp.waitFor("both locks", () -> list.getCount() == 2);
        // The list's order is not fixed, so the second lock's position is found by its name.
        int at = second.name.equals(((BleMainActivity.DeviceInfo) list.getItemAtPosition(0)).name) ? 0 : 1;
        home(login(ble, at));
        assertEquals(second.devid, prefs.getString("devid", ""));
        // Only the second lock's single record is counted, not those of the first.
        assertEquals("1", prefs.getString("recordnum", ""));
    }

    @Test
    public void addsUsersOfEachKind() {
        // The cloud starts with one password user, Bob, so adding one more makes the count 2.
        cloud.addLockUser(lock.devid, "3", "1", "Bob");
        HomeActivity home = home(true);
        tab(home, R.id.navigation_dashboard);
        home.findViewById(R.id.add_pwd).performClick();
        EditText alice = dialog().findViewById(R.id.new_user_password_name);
        alice.setText("爱丽丝爱丽丝爱丽"); // one Chinese character past the 14 units a name may take
        // Seven characters at two units each fill the 14, so the eighth is cut off as it is typed.
        assertEquals("爱丽丝爱丽丝爱", alice.getText().toString());
        ((EditText) dialog().findViewById(R.id.new_user_password)).setText("112233");
        // With a name and a six-digit password, the OK button is enabled.
        assertTrue(dialog().findViewById(R.id.ok_user).isEnabled());
        dialog().findViewById(R.id.ok_user).performClick();
        TestApp.waitFor("the new user listed", () -> text(home, R.id.password_user_num).equals("2"));
        // At least two queryUser requests are expected, since the list is asked for again after
        // the add.
        assertTrue(cloud.requests("queryUser").size() >= 2);
        // Each row gives the add button, name field, OK button and count view of one user kind:
        // card, fingerprint, then face.
        int[][] sheets = {{R.id.add_card, R.id.new_user_nfc_name, R.id.ok_nfc, R.id.ic_user_name},
                {R.id.add_finger, R.id.new_user_finger_name, R.id.ok_finger, R.id.finger_user_num},
                {R.id.add_face, R.id.new_user_face_name, R.id.ok_face, R.id.face_user_num}};
        for (int[] sheet : sheets) {
            home.findViewById(sheet[0]).performClick();
            EditText name = dialog().findViewById(sheet[1]);
            name.setText("卡萝尔卡萝尔卡萝");
            // The same 14-unit limit holds in every sheet.
            assertEquals("卡萝尔卡萝尔卡", name.getText().toString());
            dialog().findViewById(sheet[2]).performClick();
            TestApp.waitFor("the new user counted", () -> text(home, sheet[3]).equals("1"));
        }
        // The lock ends with five users, keyed 1 to 5.
        assertEquals("[1, 2, 3, 4, 5]", lock.users().keySet().toString());
    }

    @Test
    public void deletesAUserAtTheLockAndTheCloud() {
        // User 12 exists at the lock and at the cloud, next to the cloud's Bob.
        lock.user(12, 2, "240105090000");
        cloud.addLockUser(lock.devid, "3", "1", "Bob");
        cloud.addLockUser(lock.devid, "12", "2", "Card");
        HomeActivity home = home(true);
        tab(home, R.id.navigation_dashboard);
        RecyclerView users = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the users", () -> users.getChildCount() == 2 && text(home, R.id.ic_user_name).equals("1"));
        // The second row is user 12, the single card user counted in ic_user_name.
        users.getChildAt(1).findViewById(R.id.delete_user).performClick();
        click("确定");
        TestApp.waitFor("deleted", () -> "删除成功".equals(toast()));
        assertFalse(lock.users().containsKey(12));
        // The cloud's delete request names user 12, and the card count drops to 0.
        assertTrue(cloud.requests("deleteUser").get(0).contains("\"12\""));
        TestApp.waitFor("the count", () -> text(home, R.id.ic_user_name).equals("0"));
    }

    @Test
    public void deletingWithoutBluetoothAsksToConnectFirst() {
        cloud.addLock(lock.devid, "门锁", PHONE);
        cloud.addLockUser(lock.devid, "3", "1", "Bob");
        // HomeActivity is opened straight from the lock list without a Bluetooth login, with only
        // the devid given.
        Intent open = new Intent(index, HomeActivity.class).putExtra("devid", lock.devid);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        tab(home, R.id.navigation_dashboard);
        RecyclerView users = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the user", () -> users.getChildCount() == 1);
        users.getChildAt(0).findViewById(R.id.delete_user).performClick();
        click("确定");
        // The delete is refused with a request to connect first, and nothing reaches the cloud.
        assertTrue(text(dialog()).contains("请先连接蓝牙"));
        assertTrue(cloud.requests("deleteUser").isEmpty());
    }

    @Test
    public void readsAndWritesEachSetting() {
        // The sliders' settings stand at their bars' maximum, where one more step must not go past it.
        String[] values = {"03", "01", "07", "01", "0A", "00", "0B", "FF", "0C", "FF", "0D", "02",
                "09", "E8039B00", "0E", "D0070000", "0F", "B80B0000", "10", "FF000000"};
        // rows, oks and ups run in parallel with the selector and value pairs; a 0 in ups means
        // that sheet has no increase button to press.
        int[] rows = {R.id.set_voice, R.id.set_direction, R.id.set_pry, R.id.set_delay_sleep, R.id.set_face_sleep,
                R.id.set_motor, R.id.set_radar, R.id.set_motor_threhold, R.id.set_motor_d, R.id.set_tongue};
        int[] oks = {R.id.ok_voice, R.id.ok_dir, R.id.ok_pry, R.id.ok_delay, R.id.ok_face, R.id.ok_motor, R.id.ok_radar,
                R.id.ok_threhold, R.id.ok_motor_d, R.id.ok_tongue};
        int[] ups = {R.id.voice_inscrese, 0, 0, R.id.delay_increase, R.id.face_increase, 0, R.id.radar_increse,
                R.id.threhold_increase, R.id.motor_d_inscrease, R.id.tongue_inscrease};
        // Each selector and value pair seeds the lock before the screen reads it.
        for (int i = 0; i < values.length; i += 2) {
            lock.setting(values[i], values[i + 1]);
        }
        HomeActivity home = home(true);
        tab(home, R.id.navigation_notifications);
        for (int i = 0; i < rows.length; i++) {
            String selector = values[2 * i];
            home.findViewById(rows[i]).performClick();
            // Every row but the voice row asks for confirmation before its sheet opens.
            if (i > 0) {
                click("确定");
            }
            int ok = oks[i];
            TestApp.waitFor("the sheet of " + selector, () -> dialog().isShowing() && dialog().findViewById(ok) != null);
            if (i == 0) {
                assertEquals("小", ((TextView) dialog().findViewById(R.id.tv_voice)).getText().toString());
            }
            if (ups[i] != 0) {
                dialog().findViewById(ups[i]).performClick();
            }
            // Cleared so the wait below cannot match the 修改成功 toast of the previous row.
            ShadowToast.reset();
            dialog().findViewById(ok).performClick();
            TestApp.waitFor("written", () -> "修改成功".equals(toast()));
            String written = lock.received.get(lock.received.size() - 1);
            // Cutting the first 10 and last 4 characters leaves the written value. Voice starts at
            // "01", shown as 小, and one step up writes "02". Every other row is at its maximum or
            // has no button, so it writes back the value it read.
            assertEquals(i == 0 ? "02" : values[2 * i + 1], written.substring(10, written.length() - 4));
        }
        assertEquals("02", lock.setting("03"));
        // The lock refuses the next write: 修改失败 shows and the voice stays "02".
        lock.failNextWrite();
        home.findViewById(R.id.set_voice).performClick();
        TestApp.waitFor("the voice sheet", () -> dialog().isShowing() && dialog().findViewById(R.id.ok_voice) != null);
        dialog().findViewById(R.id.voice_inscrese).performClick();
        dialog().findViewById(R.id.ok_voice).performClick();
        TestApp.waitFor("refused", () -> "修改失败".equals(toast()));
        assertEquals("02", lock.setting("03"));
        home.findViewById(R.id.set_voice).performClick();
        TestApp.waitFor("the voice sheet", () -> dialog().isShowing() && dialog().findViewById(R.id.ok_voice) != null);
        // Two steps up from "02" must leave the loudest value, "03".
        dialog().findViewById(R.id.voice_inscrese).performClick();
        dialog().findViewById(R.id.voice_inscrese).performClick();
        dialog().findViewById(R.id.ok_voice).performClick();
        TestApp.waitFor("loudest", () -> "03".equals(lock.setting("03")));
        home.findViewById(R.id.set_voice).performClick();
        TestApp.waitFor("the voice sheet", () -> dialog().isShowing() && dialog().findViewById(R.id.ok_voice) != null);
        // Four steps down from "03" reach 静音 and "00". That is one step more than needed, so the
        // bottom must hold.
        for (int i = 0; i < 4; i++) {
            dialog().findViewById(R.id.voice_descrese).performClick();
        }
        assertEquals("静音", ((TextView) dialog().findViewById(R.id.tv_voice)).getText().toString());
        dialog().findViewById(R.id.ok_voice).performClick();
        TestApp.waitFor("silenced", () -> "00".equals(lock.setting("03")));
    }

    @Test
    public void changesTheAdminPasswordShowsAboutAndRereadsTheFeatures() {
        HomeActivity home = home(true);
        tab(home, R.id.navigation_notifications);
        home.findViewById(R.id.set_chang_pwd).performClick();
        ((EditText) dialog().findViewById(R.id.sys_new_password)).setText("135790");
        ((EditText) dialog().findViewById(R.id.sys_current_password)).setText("123456");
        assertTrue(dialog().findViewById(R.id.sys_btn_update_password).isEnabled());
        dialog().findViewById(R.id.sys_btn_update_password).performClick();
        TestApp.waitFor("changed", () -> "修改成功".equals(toast()));
        assertEquals("135790", lock.admin());
        // Neither password may be shown in a toast.
        assertFalse("the passwords on screen", ShadowToast.showedToast("当前密码：123456\n新密码：135790"));
        home.findViewById(R.id.set_about).performClick();
        assertEquals("设备ID：" + lock.devid, ((TextView) dialog().findViewById(R.id.about_devid)).getText().toString());
        // The next read of features gives a new set, seen when the stored ffip_is_show changes to
        // "8".
        lock.features(false, true, false, false);
        home.findViewById(R.id.set_update).performClick();
        click("确定");
        dialog().findViewById(R.id.ok_update).performClick();
        TestApp.waitFor("the features read again", () -> prefs.getString("ffip_is_show", "").equals("8"));
    }

    @Test
    public void factoryResetClearsTheLockAndRestartsTheApp() {
        HomeActivity home = home(true);
        tab(home, R.id.navigation_notifications);
        home.findViewById(R.id.set_recover).performClick();
        // Confirming ends the process with System.exit. exitStatus catches that call, so the test
        // goes on and checks that the status is 0.
        assertEquals(0, TestApp.exitStatus(() -> click("确定")));
        TestApp.waitFor("the lock reset and the cloud told", () -> lock.admin() == null && !cloud.requests("apprecover").isEmpty());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is a PendingIntent on the next alarm, and its intent must open
        // IndexActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(IndexActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void unbindsClosesTheAccountAndLogsOut() {
        HomeActivity home = home(true);
        tab(home, R.id.navigation_notifications);
        home.findViewById(R.id.set_unbind).performClick();
        click("确定");
        // Unbinding goes back to the lock list after one unbind request.
        TestApp.waitFor("back to the lock list", () -> started(IndexActivity.class));
        assertEquals(1, cloud.requests("unbind").size());
        home.findViewById(R.id.unregister_user).performClick();
        click("确定");
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call of started
        // sees only what was started since the last call.
        assertTrue(started(LoginActivity.class));
        home.findViewById(R.id.back_login).performClick();
        assertTrue(started(LoginActivity.class));
        // Logging out removes the stored usertoken; the unregister request may still be under way,
        // hence the wait.
        assertFalse(prefs.contains("usertoken"));
        TestApp.waitFor("the account closed", () -> cloud.requests("unregister").size() == 1);
    }

    @Test
    public void eachDisconnectButtonClosesTheLinkAndStopsResending() {
        Intent open = login(true);
        // One disconnect button per tab; only the home tab's button asks for confirmation first.
        int[][] buttons = {{R.id.navigation_home, R.id.home2}, {R.id.navigation_dashboard, R.id.lose_ble1},
                {R.id.navigation_notifications, R.id.lose_ble2}};
        for (int[] button : buttons) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
            tab(home, button[0]);
            home.findViewById(button[1]).performClick();
            if (button[1] == R.id.home2) {
                click("确定");
            }
            // Each pass builds a new screen and link, so only the latest GATT of the lock's device
            // is checked.
            List<BluetoothGatt> links = shadowOf(adapter.getRemoteDevice(lock.mac)).getBluetoothGatts();
            assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
            assertTrue(home.isFinishing());
            int sent = lock.received.size();
            // 1.2 s of real time with no new frame shows that the resending has stopped.
            TestApp.run(1200);
            assertEquals(sent, lock.received.size());
            ECBLE.createBLEConnection(app, lock.mac); // as the resending reconnects: the next button gets a live link
            TestApp.waitFor("connected again", () -> lock.received.size() > sent);
        }
    }

    boolean started(Class<?> activity) {
        // Consumes the next started intent; gives false when nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && activity.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void setsUpWifiSoTheLockBindsToTheAccount() {
        HomeActivity home = home(false);
        // With home(false) the screen opens on the Wi-Fi page.
        assertTrue(home.findViewById(R.id.fragment_wifi_page).isShown());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        wifi(home);
        // get_cur_wifi copied the phone's current SSID, HomeNet, into the ssid field.
        assertEquals("HomeNet", ((EditText) dialog().findViewById(R.id.ssid)).getText().toString());
        dialog().findViewById(R.id.ok_wifi).performClick();
        TestApp.waitFor("back to the lock list", () -> started(IndexActivity.class));
        // The lock must now hold the account's appId.
        assertEquals(appId, lock.appId());
        assertTrue(home.isFinishing());
        int sent = lock.received.size();
        TestApp.run(1500);
        assertEquals("the reply stops the resending", sent, lock.received.size());
        homeScreen.pause().stop().destroy();
        // Thirty more seconds of looper time after the screen is gone must not bring the timeout
        // toast.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertNotEquals("配网超时", toast());
    }

    @Test
    public void wifiSetupTimesOutWhenNoLockAnswers() {
        // Opened as after a Bluetooth login but with no lock answering, so the 30 s of looper time
        // end in 配网超时.
        Intent open = new Intent(index, HomeActivity.class).putExtra("ble_login", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        wifi(home);
        dialog().findViewById(R.id.ok_wifi).performClick();
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("配网超时", toast());
    }

    static void wifi(HomeActivity home) {
        // Opens the Wi-Fi sheet, takes the current network, and fills in the name and password.
        home.findViewById(R.id.fragment_wifi_page).performClick();
        dialog().findViewById(R.id.get_cur_wifi).performClick();
        ((EditText) dialog().findViewById(R.id.wifi_name)).setText("Door");
        ((EditText) dialog().findViewById(R.id.wifi_password)).setText("secret88");
    }

    /** Another tab, once the records the home tab asked for are shown. */
    static void tab(HomeActivity home, int item) {
        RecyclerView records = home.findViewById(R.id.recyclerView_record);
        // Waits until the records appear. The cloud-less test switches earlier on purpose and does
        // not use this helper.
        TestApp.waitFor("the records", () -> records.getAdapter().getItemCount() > 0);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        // Runs the posted tab change, so the caller finds the new tab's views.
        ShadowLooper.idleMainLooper();
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
