/*
 * Robolectric tests for video calls, their settings and the entry screen, using the cloud server
 * and the shadowed video engine. Calls run through a WorkerThread held in the private static field
 * sWorker of BaseActivity, which tests read by reflection. The engine config's mChannel tells
 * whether a call has joined or left. Because that worker and the engine outlive a test, the
 * @Before step tears both down and resets the shadow's recorded state. This way each test builds a
 * new worker.
 */
package io.pellalix.openlive.video;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.pellalix.common.Constant;
import io.pellalix.openlive.R;
import io.pellalix.openlive.TestApp;
import io.pellalix.openlive.model.WorkerThread;
import io.pellalix.openlive.ui.AllSettingsActivity;
import io.pellalix.openlive.ui.BaseActivity;
import io.pellalix.openlive.ui.EntryActivity;
import io.pellalix.openlive.ui.MainActivity;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.stubs.CloudServer;
import io.pellalix.stubs.ShadowRtcEngineImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Video calls, the video settings, and the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    /**
     * Permissions are granted on this application through its shadow, so activities built later
     * see them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        TestApp.freshProcess();
        WorkerThread old = worker();
        if (old != null) {
            // The old worker is stopped before its field is cleared, so its thread does not keep
            // running while the next activity creates a new one.
            old.exit();
            workerField().set(null, null);
        }
        // Destroying the engine and resetting the shadow drop state left by an earlier test, such
        // as frames it recorded.
        RtcEngine.destroy();
        ShadowRtcEngineImpl.reset();
    }

    @Test
    public void serverCallAsksForCameraAndMicJoinsShowsTheLockHangsUpAndRingsOnHome() throws Exception {
        CloudServer server = CloudServer.start();
        server.reset();
        String appId = server.addAccount("13800000001", "pw-1", "Lin");
        server.addLock("D1", "door", "13800000001");
        // The app reads appId and usertoken from the "video" preferences, so they are written
        // before the first activity is built.
        app.getSharedPreferences("video", 0).edit().putString("appId", appId)
                .putString("usertoken", server.token("13800000001")).apply();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The call below is expected on the activity the task list reports as front; the same call
        // is later raised from HomeActivity after front(home).
        front(index);
        server.call("D1", "app-1", "tok-1", "door-1");
        // peek leaves the permission intent queued, so getNextStartedActivity on the next line
        // still returns it.
        TestApp.waitFor("the permission dialog", () -> shadowOf(index).peekNextStartedActivity() != null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(index).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(index).getLastRequestedPermission();
        // Denying both camera and microphone must show the toast and start no call screen.
        index.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("需要摄像头和麦克风权限才能视频通话", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(index).getNextStartedActivity());
        // The grant goes into the shadow first, so any later permission check agrees with the
        // granted result reported next.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        index.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent call = shadowOf(index).getNextStartedActivity();
        assertEquals("D1", call.getStringExtra("devid"));

        ActivityController<MainActivity> main = joinCall(call, "door-1");
        FrameLayout remote = main.get().findViewById(R.id.remote_video_view);
        // A remote user joining through the worker's handler puts its view as the first child of
        // the remote container, which must be shown.
        worker().eventHandler().mRtcEventHandler.onUserJoined(4242, 0);
        assertTrue(remote.getChildAt(0).isShown());
        hangUp(main);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        front(home);
        // A second channel, door-2, shows joinCall waits for this call and not the earlier one.
        server.call("D1", "app-1", "tok-1", "door-2");
        TestApp.waitFor("the call on the home screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        call = shadowOf(home).getNextStartedActivity();
        assertEquals("D1", call.getStringExtra("devid"));
        joinCall(call, "door-2");
    }

    @Test
    public void pushTapOpensTheCallOnItsChannel() throws Exception {
        // With both permissions already granted, the push intent opens the call screen directly,
        // with no permission request in between.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent push = new Intent(app, IndexActivity.class).putExtra("type", "push").putExtra("appid", "app-7")
                .putExtra("token", "tok-7").putExtra("channelName", "door-7").putExtra("devid", "D7");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, push).setup().get();
        Intent call = shadowOf(index).getNextStartedActivity();
        assertEquals("D7", call.getStringExtra("devid"));
        joinCall(call, "door-7");
    }

    @Test
    public void settingsSaveTheLocksFramesPushThemBackAndSizeTheEncoder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The lock's app id and channel are saved in the "video" preferences that the call screen
        // reads.
        Robolectric.buildActivity(IndexActivity.class).setup().get().getSharedPreferences("video", 0).edit()
                .putString("privateAppId", "app-8").putString("agoraAccessChannelName", "door-8").apply();
        AllSettingsActivity settings = Robolectric.buildActivity(AllSettingsActivity.class).setup().get();
        // Choice 3 of the encoder setting yields 1280x720, as asserted after joining.
        choose(settings, R.id.video_encoder_setting, 3);
        // With sink type 1, remote frames are written to a file instead of drawn, so the remote
        // view stays empty.
        choose(settings, R.id.local_video_sink_type, 1);

        ActivityController<MainActivity> main = joinCall(new Intent(app, MainActivity.class), "door-8");
        assertEquals(1280, worker().getEngineConfig().mVideoDimension.width);
        assertEquals(720, worker().getEngineConfig().mVideoDimension.height);
        byte[][] frames = {{0, 0, 1, 0x65, 1}, {0, 0, 1, 0x41, 2, 3}, {0, 0, 1, 0x41, 4}};
        // Frames of uid 77 are expected under a folder named after that uid in the app directory.
        File saved = new File(Constant.APP_DIRECTORY, "remoteuid_77/stefan_1_P_6.h264");
        // The engine reports the lock's encoded frames only once the app subscribed its uid to them.
        lockSends(77, frames);
        // Frames sent before the uid joined leave no folder behind.
        assertFalse(saved.getParentFile().exists());
        worker().eventHandler().mRtcEventHandler.onUserJoined(77, 0);
        lockSends(77, frames);
        assertEquals(0, ((FrameLayout) main.get().findViewById(R.id.remote_video_view)).getChildCount());
        // The file must equal the second frame byte for byte, {0, 0, 1, 0x41, 2, 3}.
        assertArrayEquals(frames[1], Files.readAllBytes(saved.toPath()));
        hangUp(main);

        choose(settings, R.id.local_video_sink_type, 0);
        // Sink 0 and source 1 make the app push frames into the engine; the shadow records them,
        // compared in order below.
        choose(settings, R.id.local_video_source_type, 1);
        main = joinCall(new Intent(app, MainActivity.class), "door-8");
        TestApp.waitFor("frames pushed", () -> ShadowRtcEngineImpl.pushedFrames.size() == frames.length);
        for (int i = 0; i < frames.length; i++) {
            assertArrayEquals(frames[i], ShadowRtcEngineImpl.pushedFrames.get(i));
        }
        // In this mode the channel is also set as mChannel2, and nothing is drawn in the local
        // view.
        assertEquals("door-8", worker().getEngineConfig().mChannel2);
        assertEquals(0, ((FrameLayout) main.get().findViewById(R.id.local_video_view)).getChildCount());
    }

    @Test
    public void entryNeedsAnAppIdThenCreatesTheEngineAndOpensTheCall() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.button_entry).performClick();
        // Without a saved appId the button only toasts; no screen starts.
        assertEquals("appId cannot is empty, please input appId!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());

        index.getSharedPreferences("video", 0).edit().putString("privateAppId", "app-9").putString("agoraAccessToken", "tok-9").apply();
        // A new EntryActivity is built after saving, so it reads the saved token into its field
        // when created.
        entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals("tok-9", ((EditText) entry.findViewById(R.id.et_token)).getText().toString());
        entry.findViewById(R.id.button_entry).performClick();
        // The engine is ready right after the click, but MainActivity starts only once the looper
        // has run for 100 ms.
        assertTrue(worker().isEngReady());
        TestApp.run(100);
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    private static void lockSends(int uid, byte[][] frames) {
        for (int i = 0; i < frames.length; i++) {
            EncodedVideoFrameInfo info = new EncodedVideoFrameInfo();
            info.uid = uid;
            info.frameType = i == 0 ? 3 : 4;
            // flip sets position 0 and the limit to the frame length, so the shadow sees the whole
            // frame. The first frame is sent with type 3 and the rest with type 4, all with the
            // same uid.
            ShadowRtcEngineImpl.remoteFrame(ByteBuffer.allocateDirect(frames[i].length).put(frames[i]).flip(), info);
        }
    }

    /** Opens the call screen as Android would for the intent, and waits until it joined the channel. */
    private static ActivityController<MainActivity> joinCall(Intent call, String channel) throws Exception {
        // The intent must name MainActivity explicitly. setup() runs create, start and resume, and
        // the wait ends once the worker's config names the channel.
        assertEquals(MainActivity.class.getName(), call.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, call).setup();
        TestApp.waitFor("joining " + channel, () -> channel.equals(worker().getEngineConfig().mChannel));
        return main;
    }

    /** Hangs up, closes the screen as Android does after finish(), and waits until the call is left. */
    private static void hangUp(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.btn_hang_up).performClick();
        // The button only finishes the screen; Robolectric runs no lifecycle on its own, so the
        // test destroys it. It then waits until the worker's channel is cleared.
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        TestApp.waitFor("leaving", () -> worker().getEngineConfig().mChannel == null);
    }

    /** Opens the settings screen behind the row and checks the choice at index. */
    private static void choose(AllSettingsActivity settings, int row, int index) throws Exception {
        settings.findViewById(row).performClick();
        Intent screen = shadowOf(settings).getNextStartedActivity();
        // Each row starts its own settings activity, whose class is taken from the started intent
        // and built with that intent.
        Class<? extends Activity> type = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
        RadioGroup group = Robolectric.buildActivity(type, screen).setup().get().findViewById(R.id.settings_choice);
        ((RadioButton) group.getChildAt(index)).performClick();
    }

    /** Puts the activity in front, as the system reports it. */
    private void front(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // This replaces the whole task list with one task whose top is the given activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    private static Field workerField() throws Exception {
        Field field = BaseActivity.class.getDeclaredField("sWorker");
        // sWorker is private, so access must be forced before reading it.
        field.setAccessible(true);
        return field;
    }

    private static WorkerThread worker() {
        try {
            return (WorkerThread) workerField().get(null);
        } catch (Exception e) {
            // The checked reflection exception is wrapped, so the waitFor lambdas can call
            // worker() directly.
            throw new AssertionError(e);
        }
    }
}
