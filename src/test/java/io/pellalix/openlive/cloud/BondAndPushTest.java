/*
 * Robolectric tests of the bond screen, the incoming-call prompt and the push service, run against
 * the CloudServer stub. Each test stores a logged-in user and launches IndexActivity, which waits
 * until the launcher has queried the server. The bond test goes from listing bound devices to
 * adding one, then from a pushed call to joining its channel. The push test starts the service the
 * launcher asked for and checks what reaches the server.
 */
package io.pellalix.openlive.cloud;

import static io.pellalix.openlive.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import io.pellalix.openlive.R;
import io.pellalix.openlive.model.WorkerThread;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.push.DemoIntentService;
import io.pellalix.openlive.ui.BaseActivity;
import io.pellalix.openlive.ui.BondActivity;
import io.pellalix.openlive.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The bond screen and push. */
@RunWith(RobolectricTestRunner.class)
public class BondAndPushTest extends CloudScreens {

    @Test
    public void bondScreenListsAddsRefusesAnUnknownDeviceAndPromptsACall() {
        loggedIn();
        server.addLock("D1", "前门", PHONE);
        server.addLock("D9", "新锁", null);
        launch();
        // Nothing in the app opens this screen: Android opens it by its explicit intent.
        BondActivity bond = Robolectric.buildActivity(BondActivity.class).setup().get();
        // Only D1 is bound to the phone, so it alone is listed; D9 exists on the server unbound.
        TestApp.waitFor("the list", () -> texts(bond.findViewById(R.id.recyclerView)).equals(List.of("D1")));
        assertEquals("{\"phone\":\"" + PHONE + "\"}", server.requests("getappbond").get(0));

        // Adding D9 posts its id and the phone to appbond; the extra 300 ms lets the success toast
        // appear.
        add(bond, "D9");
        TestApp.waitFor("bonded", () -> server.requests("appbond").size() == 1);
        TestApp.run(300);
        assertEquals("{\"devId\":\"D9\",\"phone\":\"" + PHONE + "\"}", server.requests("appbond").get(0));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // D404 is unknown to the server, so the add is refused with a toast; the list still shows
        // every id that was entered.
        add(bond, "D404");
        TestApp.waitFor("refused", () -> "绑定失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("D1", "D9", "D404"), texts(bond.findViewById(R.id.recyclerView)));

        prefs.edit().putString("privateAppId", "app-7").apply(); // as the lock's earlier call left it
        // The server pushes a call for D9 on channel ch-7; confirming the prompt starts
        // MainActivity with the bond screen's intent.
        server.videoCall("D9", "ch-7");
        TestApp.waitFor("the prompt", () -> popup() != null && texts(popup()).contains("提示"));
        click(popup(), "确定");
        ActivityController<MainActivity> call = Robolectric.buildActivity(MainActivity.class, next(bond)).setup();
        // The worker thread is a static field of BaseActivity, read by reflection; the test polls
        // until its engine config names the pushed channel.
        WorkerThread worker = ReflectionHelpers.getStaticField(BaseActivity.class, "sWorker");
        TestApp.waitFor("joining the channel", () -> "ch-7".equals(worker.getEngineConfig().mChannel));
        // The call screen is torn down so that its engine does not outlive the test.
        call.pause().stop().destroy();
    }

    @Test
    public void pushGivesTheServerItsClientIdAndPublishesADeviceToken() {
        loggedIn();
        launch();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service gets the intent the launcher started, then onCreate and onStartCommand.
        DemoIntentService push = Robolectric.buildService(DemoIntentService.class, started).create().startCommand(0, 1).get();
        TestApp.waitFor("updateCid", () -> server.cid(PHONE) != null);
        // The client id sent with updateCid must be 32 lowercase hex digits.
        assertTrue(server.cid(PHONE).matches("[0-9a-f]{32}"));

        // The callback is called directly; the server records one request under the token's own
        // text.
        push.onReceiveDeviceToken(push, "device-token-1");
        TestApp.waitFor("the device token", () -> server.requests("device-token-1").size() == 1);
    }

    /**
     * Taps the add button, types the id into the first EditText of the popup, and confirms with
     * Add.
     */
    private static void add(BondActivity bond, String devId) {
        click(bond.getWindow().getDecorView(), "添加设备");
        first(popup(), EditText.class).setText(devId);
        click(popup(), "Add");
    }
}
