/*
 * Robolectric tests for the lock list screen and what it opens, run against the cloud server from
 * the shared CloudScreens base. Each test logs in and launches IndexActivity first. It then acts
 * on rows, the menu or popups. It checks the request bodies the server recorded under each name,
 * the saved preferences, and the intent started next.
 */
package io.pellalix.openlive.cloud;

import static io.pellalix.openlive.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.openlive.xcx.OnePasswordPage;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The lock list, the launcher's menu and the one-time password. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest extends CloudScreens {

    @Test
    public void tappingALockOpensItsHomeOnTheCloudAndBackAsksBeforeClosing() {
        loggedIn();
        server.addLock("D1", "前门", PHONE);
        server.addLock("D2", "后门", PHONE);
        IndexActivity index = launch();
        // The list fills only after the server answers, so the tap waits for exactly the two
        // seeded rows; tapping earlier would find no row to click.
        TestApp.waitFor("the list", () -> texts(index.findViewById(R.id.recyclerView)).size() == 2);
        click(index.findViewById(R.id.recyclerView), "后门");

        HomeActivity home = open(HomeActivity.class, next(index));
        // D2 rather than D1 shows that the tapped row decides which device id is saved before the
        // home screen starts.
        assertEquals("D2", prefs.getString("devid", null));
        TestApp.waitFor("records asked", () -> !server.requests("queryRecord").isEmpty());
        // The first records page is asked from index 0 with length 10, both sent as strings; the
        // body must match character for character.
        assertEquals("{\"devId\":\"D2\",\"startIdx\":\"0\",\"lenght\":\"10\"}", server.requests("queryRecord").get(0));
        assertTrue(texts(home.findViewById(R.id.fragment_text)).contains("蓝牙连接门锁"));

        click(home.getWindow().getDecorView(), "返回");
        // Going back starts a new IndexActivity by intent, so the back-press check runs on that
        // instance, not on the first one.
        IndexActivity again = open(IndexActivity.class, next(home));
        // Back only shows a confirmation popup; the screen finishes only after the confirm button
        // is pressed.
        again.onBackPressed();
        assertTrue(texts(popup()).contains("是否退出应用"));
        click(popup(), "确定");
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuTakesFeedbackOpensThePolicyAndLogsOut() {
        loggedIn();
        IndexActivity index = launch();
        menu(index, R.id.index_assist);
        // Feedback goes into the first EditText of the popup; confirming it ends in the
        // acknowledgement toast.
        first(popup(), EditText.class).setText("多加一个门铃声音");
        click(popup(), "确定");
        assertEquals("我们已收到你的宝贵建议，并及时做出更改", ShadowToast.getTextOfLatestToast());

        menu(index, R.id.index_yszc);
        Intent browser = next(index);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The privacy policy leaves the app as a plain ACTION_VIEW intent on this address, not as
        // an in-app screen.
        assertEquals("http://203.0.113.10:3501/", browser.getDataString());

        menu(index, R.id.index_logout);
        // Logging out must both drop the saved token and finish the list, and the next started
        // screen must be the login.
        assertFalse(prefs.contains("usertoken"));
        assertTrue(index.isFinishing());
        open(LoginActivity.class, next(index));
    }

    @Test
    public void menuClosesTheAccountOnTheServer() {
        loggedIn();
        IndexActivity index = launch();
        menu(index, R.id.index_deactivate_account);
        assertTrue(texts(popup()).contains("是否注销账号，账号注销后就无法使用"));
        click(popup(), "确定");
        TestApp.waitFor("unregister", () -> !server.requests("unregister").isEmpty());

        assertEquals("{\"phone\":\"" + PHONE + "\"}", server.requests("unregister").get(0));
        // After unregistering, the server no longer knows the phone, so asking it for that phone's
        // token throws.
        assertThrows(IllegalArgumentException.class, () -> server.token(PHONE));
        assertFalse(prefs.contains("usertoken"));
        open(LoginActivity.class, next(index));
    }

    @Test
    public void oneTimePasswordNeedsSixCharactersAndShowsItsCodeForTenMinutes() {
        loggedIn();
        IndexActivity index = launch();
        index.findViewById(R.id.creat_password).performClick();
        EditText password = popup().findViewById(R.id.passwordEditText);
        View ok = popup().findViewById(R.id.one_okButton);
        password.setText("12345");
        // Both five and seven characters keep the button disabled; only the six-character entry
        // below closes the popup when pressed.
        assertFalse(ok.isEnabled());
        password.setText("1234567");
        assertFalse(ok.isEnabled());
        password.setText("123456");
        ok.performClick();
        assertNull(popup());

        OnePasswordPage page = open(OnePasswordPage.class, next(index));
        String code = ((TextView) page.findViewById(R.id.one_password_text)).getText().toString();
        // The code must be exactly eight digits; passing it as the message shows the actual text
        // on failure.
        assertTrue(code, code.matches("\\d{8}"));
        String[] window = ((TextView) page.findViewById(R.id.one_password_time)).getText().toString().split(" ~ ");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM月dd日 HH:mm");
        LocalTime from = LocalTime.parse(window[0], format);
        // Only the time of day is compared, and LocalTime wraps past midnight, so a window "23:55
        // ~ 00:05" still passes as ten minutes.
        assertEquals(from.plusMinutes(10), LocalTime.parse(window[1], format));
        click(page.getWindow().getDecorView(), "复制密码");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the same code that is shown, read back from its first item.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("密码已复制", ShadowToast.getTextOfLatestToast());
        click(page.getWindow().getDecorView(), "返回首页");
        assertTrue(page.isFinishing());
        open(IndexActivity.class, next(page));
    }
}
