/*
 * Robolectric tests of HomeActivity's three tabs (records, users and settings) for a lock kept on
 * the cloud. home() stores a logged-in user who holds lock D1 and launches the list. It then taps
 * the lock and waits for the first record page, or for the more button to report the end. tab()
 * switches tabs through the bottom navigation. Each test seeds the CloudServer stub before the
 * screen opens and checks rows, popups, recorded request bodies and which screen starts next.
 */
package io.pellalix.openlive.cloud;

import static io.pellalix.openlive.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.core.ImageViewerPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lock's records, users and settings on the cloud, from the lock list. */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudTest extends CloudScreens {

    @Test
    public void recordsShowNewestFirstLoadFiveMoreUntilTheTotalAndOpenTheirPicture() {
        // Twelve records at 08:01 to 08:12 alternate by parity: even i gives user 0001 with
        // "1","1", odd i gives 0002 with "2","3"; record 12 has its picture on another host.
        for (int i = 1; i <= 12; i++) {
            server.addRecord("D1", String.format("2024-05-01 08:%02d:00", i), String.valueOf(i % 2 + 1),
                    i % 2 == 0 ? "1" : "3", "000" + (i % 2 + 1), (i == 12 ? "https://records.example.net/" : "https://records.example/") + i + ".jpg");
        }
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recyclerView_record);
        Button more = home.findViewById(R.id.more_user_list);
        // The first page holds ten records.
        TestApp.waitFor("ten records", () -> list.getAdapter().getItemCount() == 10);
        TestApp.run(100);
        // The newest first: record 12 shows user 0001, record 11 shows 0002 with the finger icon.
        assertEquals(List.of("用户【0001】已关锁", "2024-05-01 08:12:00"), texts(list.getChildAt(0)));
        assertEquals(List.of("用户【0002】已开锁", "2024-05-01 08:11:00"), texts(list.getChildAt(1)));
        ImageView icon = list.getChildAt(1).findViewById(R.id.record_img);
        assertEquals(R.drawable.evt_finger, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(more.isEnabled());

        // Load more asks for five records from index 10 (the body spells the key lenght) and gets
        // the last two; at the total of 12 the button shows the end text and disables.
        click(home.getWindow().getDecorView(), "加载更多");
        TestApp.waitFor("all twelve", () -> list.getAdapter().getItemCount() == 12);
        assertEquals("{\"devId\":\"D1\",\"startIdx\":\"10\",\"lenght\":\"5\"}", server.requests("queryRecord").get(1));
        assertEquals("到底了..", more.getText().toString());
        assertFalse(more.isEnabled());

        // Tapping a record's image opens an image viewer popup with that record's picture URL,
        // here record 11's.
        list.getChildAt(1).findViewById(R.id.record_img).performClick();
        TestApp.run(50);
        assertEquals("https://records.example/11.jpg", first(popup(), ImageViewerPopupView.class).url);
        list.getChildAt(0).findViewById(R.id.record_img).performClick();
        TestApp.run(50);
        // The newest record's picture was stored on another host; the viewer is expected to show
        // the URL in this assertion instead.
        assertEquals("another host's picture is not loaded", "https://records.example/123.jpg", first(popup(), ImageViewerPopupView.class).url);
    }

    @Test
    public void usersShowWithTheirCountsAndARenameReloadsTheList() {
        // Users of types "1","2","3","1" give the counts 2, 1, 1 and 0 in password, card, finger
        // and face order; type "3" rows read 指纹.
        server.addLockUser("D1", "0001", "1", "爸爸");
        server.addLockUser("D1", "0002", "2", "门卡");
        server.addLockUser("D1", "0003", "3", "妈妈");
        server.addLockUser("D1", "0004", "1", "访客");
        HomeActivity home = tab(home(), R.id.navigation_dashboard);
        RecyclerView list = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the users", () -> list.getAdapter().getItemCount() == 4);
        // The extra 400 ms lets the count views fill after the rows.
        TestApp.run(400);
        assertEquals(List.of("妈妈", "指纹", "详情", "删除"), texts(list.getChildAt(2)));
        assertEquals(List.of("2", "1", "1", "0"), List.of(count(home, R.id.password_user_num),
                count(home, R.id.ic_user_name), count(home, R.id.finger_user_num), count(home, R.id.face_user_num)));

        // Tapping a name opens a popup with that user's id; renaming reloads the list with a
        // second queryUser.
        click(list, "妈妈");
        assertEquals("0003", ((TextView) popup().findViewById(R.id.pop_user_id)).getText().toString());
        ((EditText) popup().findViewById(R.id.pop_user_name_edit)).setText("外婆");
        click(popup(), "修改名称");
        TestApp.waitFor("the list again", () -> texts(list).contains("外婆"));
        assertFalse(texts(list).contains("妈妈"));
        assertEquals(2, server.requests("queryUser").size());

        // Cancelling the popup also triggers a query, the third, and the list view is looked up
        // again by id.
        click(list, "爸爸");
        click(popup(), "取消");
        TestApp.waitFor("a new query", () -> server.requests("queryUser").size() == 3);
        RecyclerView reloaded = home.findViewById(R.id.recyclerView_user);
        TestApp.waitFor("the new list", () -> texts(reloaded).contains("外婆"));
    }

    @Test
    public void usersOfALockTheAccountNoLongerHoldsLeaveTheirTabQuietly() {
        // D9 was never added to the server, so the users query is refused; switching back to
        // records must still find its list.
        loggedIn();
        IndexActivity index = launch();
        HomeActivity home = open(HomeActivity.class, new Intent(index, HomeActivity.class).putExtra("devid", "D9"));
        tab(home, R.id.navigation_dashboard);
        TestApp.waitFor("the server's refusal", () -> server.requests("queryUser").size() == 1);
        TestApp.run(400);
        tab(home, R.id.navigation_home);
        assertNotNull(home.findViewById(R.id.recyclerView_record));
    }

    @Test
    public void settingsShowAboutAndLogOut() {
        // The about popup shows the version and the device id.
        HomeActivity home = tab(home(), R.id.navigation_notifications);
        click(home.getWindow().getDecorView(), "关于门锁");
        assertTrue(texts(popup()).containsAll(List.of("版本号：1.9", "设备ID：D1")));
        click(popup(), "关闭");

        // Logging out removes the saved token, finishes the screen and starts LoginActivity.
        click(home.getWindow().getDecorView(), "退出登录");
        assertFalse(prefs.contains("usertoken"));
        assertTrue(home.isFinishing());
        open(LoginActivity.class, next(home));
    }

    @Test
    public void settingsUnbindTheLockAndGoBackToTheList() {
        HomeActivity home = home();
        // D2 is bound only after the screen opened, so the list reopened after unbinding D1 shows
        // D2 alone.
        server.addLock("D2", "后门", PHONE);
        tab(home, R.id.navigation_notifications);
        click(home.getWindow().getDecorView(), "解除绑定");
        click(popup(), "确定");
        TestApp.waitFor("back to the list", home::isFinishing);

        // The unbind body carries only the current lock's id.
        assertEquals("{\"devId\":\"D1\"}", server.requests("unbind").get(0));
        IndexActivity index = open(IndexActivity.class, next(home));
        TestApp.waitFor("the list", () -> texts(index.findViewById(R.id.recyclerView)).equals(List.of("后门")));
    }

    @Test
    public void settingsCloseTheAccount() {
        HomeActivity home = tab(home(), R.id.navigation_notifications);
        click(home.getWindow().getDecorView(), "注销账号");
        click(popup(), "确定");
        // Once the account is closed, server.token throws, so no token can be issued for the
        // phone.
        TestApp.waitFor("unregister", () -> !server.requests("unregister").isEmpty());

        assertThrows(IllegalArgumentException.class, () -> server.token(PHONE));
        assertTrue(home.isFinishing());
        open(LoginActivity.class, next(home));
    }

    /** The user logs in before, taps lock D1 in the list and waits for its records. */
    private HomeActivity home() {
        loggedIn();
        server.addLock("D1", "前门", PHONE);
        IndexActivity index = launch();
        TestApp.waitFor("the list", () -> texts(index.findViewById(R.id.recyclerView)).contains("前门"));
        click(index.findViewById(R.id.recyclerView), "前门");
        HomeActivity home = open(HomeActivity.class, next(index));
        Button more = home.findViewById(R.id.more_user_list);
        // && binds tighter than ||, so this waits for either one record query with non-empty
        // button text and at least one row, or the end text on its own, as when the lock has no
        // records.
        TestApp.waitFor("the records", () -> server.requests("queryRecord").size() == 1 && !more.getText().toString().isEmpty()
                && ((RecyclerView) home.findViewById(R.id.recyclerView_record)).getAdapter().getItemCount() > 0
                || "到底了..".equals(more.getText().toString()));
        return home;
    }

    private static HomeActivity tab(HomeActivity home, int item) {
        // The navigation item is clicked, then 100 ms runs for the tab's fragment and its query to
        // start.
        home.findViewById(item).performClick();
        TestApp.run(100);
        return home;
    }

    /**
     * Reads the count shown in the summary view with that id.
     */
    private static String count(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
