/*
 * Robolectric tests for the launcher screen. Each launch checks the saved token with the server,
 * asks for the app version, and lists only the locks bound to the logged-in phone. An update
 * dialog appears when the server reports another version.
 */
package io.pellalix.openlive.cloud;

import static io.pellalix.openlive.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher checks the token and the version and lists the account's locks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends CloudScreens {

    @Test
    public void listsTheLocksOfTheAccountAndAsksNoUpdate() {
        String token = loggedIn();
        server.addLock("D1", "前门", PHONE);
        server.addLock("D2", "后门", PHONE);
        server.addAccount("13900000000", "x", "bob");
        // A lock bound to a second account proves the list filters by account: only the first two
        // names may appear.
        server.addLock("D3", "bob's door", "13900000000");
        // The phone is removed so the test can show the launcher writes it back after the token
        // check.
        prefs.edit().remove("phone").apply();
        IndexActivity index = launch();
        TestApp.waitFor("the list", () -> texts(index.findViewById(R.id.recyclerView)).size() == 2);
        TestApp.waitFor("the version", () -> server.requests("getAppVersion").size() == 1);
        // The extra 200 ms gives a late update dialog time to appear before asserting there is
        // none.
        TestApp.run(200);

        assertEquals(List.of("前门", "后门"), texts(index.findViewById(R.id.recyclerView)));
        // Exactly one token check, sent with an empty body.
        assertEquals(List.of(""), server.requests("checktoken"));
        assertEquals(PHONE, prefs.getString("phone", null));
        assertEquals(token, prefs.getString("temp_topic", null));
        assertNull("no update prompt", popup());
    }

    @Test
    public void anotherVersionOnTheServerShowsTheUpdateDialog() {
        loggedIn();
        server.setAppVersion("2.0", "修复了若干问题");
        launch();
        TestApp.waitFor("the update dialog", () -> popup() != null && texts(popup()).contains("发现新版本2.0"));

        assertTrue(texts(popup()).contains("修复了若干问题"));
    }

    @Test
    public void anUnknownTokenSendsTheUserToLogIn() {
        // A token the server never issued, and no loggedIn() call, so the check fails and the
        // launcher finishes into the login screen.
        prefs.edit().putString("usertoken", "expired-token").apply();
        IndexActivity index = launch();
        TestApp.waitFor("token check", () -> index.isFinishing());

        assertEquals("身份验证信息失效，请重新登录", ShadowToast.getTextOfLatestToast());
        open(LoginActivity.class, next(index));
    }
}
