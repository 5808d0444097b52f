package io.pellalix.openlive.cloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.stubs.CloudServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the cloud tests share: the server, a fresh app, and what the user sees. */
abstract class CloudScreens {
    static final String PHONE = "13800138000";
    static final String PASSWORD = "secret1";
    CloudServer server;
    SharedPreferences prefs;

    @Before
    public void freshAppAndServer() throws Exception {
        server = CloudServer.start();
        server.reset();
        TestApp.freshProcess();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("video", Context.MODE_PRIVATE);
    }

    /** The state a user leaves behind who agreed to the policy and logged in before. */
    String loggedIn() {
        String appId = server.addAccount(PHONE, PASSWORD, "alice");
        String token = server.token(PHONE);
        prefs.edit().putString("show_privacy", "1").putString("usertoken", token).putString("appId", appId)
                .putString("phone", PHONE).apply();
        return token;
    }

    /** Opens the launcher and runs it until it has asked the server for its locks. */
    IndexActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
    }

    IndexActivity launch(Intent intent) {
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class, intent).setup();
        int asked = server.requests("appQueryBond").size();
        TestApp.waitFor("appQueryBond", () -> server.requests("appQueryBond").size() > asked);
        return index.get();
    }

    /** The launcher of a user not logged in: the server does not know its topic, so it opens the login. */
    LoginActivity toLogin() {
        return toLoginScreen().get();
    }

    /** The same, with its controller, to close it as Android does once it finished. */
    ActivityController<LoginActivity> toLoginScreen() {
        IndexActivity index = launch();
        TestApp.waitFor("token check", index::isFinishing);
        return screen(LoginActivity.class, next(index));
    }

    static <T extends Activity> T open(Class<T> type, Intent started) {
        return screen(type, started).get();
    }

    static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent started) {
        assertNotNull("nothing started", started);
        assertNotNull(type.getSimpleName() + " not started", started.getComponent());
        if (!started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started).setup();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        View view = TestApp.withText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        TestApp.run(50);
    }

    /** Picks the item of the launcher's menu. */
    static void menu(IndexActivity index, int item) {
        index.findViewById(R.id.settings_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        TestApp.run(50);
    }

    /** The popup in front (XPopup sheets and AlertDialogs are Dialogs), or null. */
    static View popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }
}
