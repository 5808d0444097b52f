/*
 * Runs the video call. initUIandEvent creates the engine from the credentials in the "video"
 * preferences, configures it and joins the channel. Two settings choose whether the lock's video
 * is drawn on screen or taken as encoded frames, and whether the camera or a pushed encoded track
 * is sent. MyEngineEventHandler calls onUserJoined and onUserOffline, and deInitUIandEvent undoes
 * the setup in reverse order.
 */
package io.pellalix.openlive.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.EncodedVideoTrackOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoSubscriptionOptions;
import io.pellalix.openlive.R;
import io.pellalix.openlive.model.MyEngineEventHandler;
import io.pellalix.openlive.model.VideoEncodedFrameObserver;

/**
 * 视频通话界面：加入 "video" 配置里的频道，显示门锁的视频，挂断后离开频道
 */
public class MainActivity extends BaseActivity implements MyEngineEventHandler.EngineEventListener {
    private FrameLayout mRemoteView;
    // Set once the engine exists; null means there is nothing to leave.
    private String mChannel;
    /**
     * True when the sink setting is 0: the lock's video is drawn in mRemoteView. Otherwise its
     * encoded frames go to a VideoEncodedFrameObserver.
     */
    private boolean mShowRemote;
    /**
     * True when the source setting is 1: there is no camera preview, and a second connection
     * publishes an encoded track instead.
     */
    private boolean mPushFrames;
    /**
     * Id of the custom encoded track, destroyed again in deInitUIandEvent.
     */
    private int mTrackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d("lzx", "video call from " + getIntent().getStringExtra("devid"));
    }

    @Override
    protected void initUIandEvent() {
        mRemoteView = findViewById(R.id.remote_video_view);
        findViewById(R.id.btn_hang_up).setOnClickListener(v -> finish());

        SharedPreferences video = getSharedPreferences("video", MODE_PRIVATE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mShowRemote = settings.getInt(SettingsActivity.KEY_VIDEO_SINK_TYPE, 0) == 0;
        mPushFrames = settings.getInt(SettingsActivity.KEY_VIDEO_SOURCE_TYPE, 0) == 1;

        // The listener is added before anything can fail, because deInitUIandEvent removes it on
        // every path.
        worker().eventHandler().addEventHandler(this);
        if (!worker().createEngine(video.getString("privateAppId", ""), video.getString("agoraAccessToken", ""))) {
            popupMessage("Fail to create RTC engine, please check appId or token!");
            // finish leads to onDestroy, where deInitUIandEvent finds mChannel still null and
            // leaves no channel.
            finish();
            return;
        }
        mChannel = video.getString("agoraAccessChannelName", "");
        // The saved dimension setting is an index into DIMENSIONS, with DEFAULT_DIMENSION used
        // when nothing is saved.
        worker().configEngine(Constants.CLIENT_ROLE_BROADCASTER,
                SettingsActivity.DIMENSIONS[settings.getInt(SettingsActivity.KEY_VIDEO_DIMENSION, SettingsActivity.DEFAULT_DIMENSION)]);
        // Registered before joining; onUserJoined subscribes the lock's video as encoded frames only.
        if (!mShowRemote) {
            worker().registerVideoEncodedFrameObserver(new VideoEncodedFrameObserver());
        }
        int uid = worker().getEngineConfig().mUid;
        if (!mPushFrames) {
            SurfaceView local = new SurfaceView(this);
            ((FrameLayout) findViewById(R.id.local_video_view)).addView(local);
            worker().preview(true, local, uid);
        }
        // Both joins use the same channel name: uid for the main connection and mUid2 for the
        // second, whose events the handler hides from this screen.
        worker().joinChannel(mChannel, uid);
        if (mPushFrames) {
            // The saved frames go out on a second connection with its own uid and encoded track.
            int uid2 = worker().getEngineConfig().mUid2;
            mTrackId = worker().getRtcEngine().createCustomEncodedVideoTrack(new EncodedVideoTrackOptions());
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
            options.publishEncodedVideoTrack = true;
            options.customVideoTrackId = mTrackId;
            options.publishCameraTrack = false;
            options.publishMicrophoneTrack = false;
            options.autoSubscribeAudio = false;
            options.autoSubscribeVideo = false;
            worker().joinChannelEx(mChannel, uid2, options);
            worker().startPushEncodedImage(mChannel, new int[]{uid2}, new int[]{mTrackId});
        }
    }

    @Override
    protected void deInitUIandEvent() {
        worker().eventHandler().removeEventHandler(this);
        if (mChannel == null) {
            return;
        }
        // Reverses the setup. It stops the push, leaves the second connection and drops its track,
        // or else stops the preview. Only then does it leave the main connection.
        if (mPushFrames) {
            worker().stopPushEncodedImage();
            worker().leaveChannelEx(mChannel, worker().getEngineConfig().mUid2);
            worker().getRtcEngine().destroyCustomEncodedVideoTrack(mTrackId);
        } else {
            worker().preview(false, null, 0);
        }
        worker().leaveChannel(mChannel);
    }

    @Override
    public void onUserJoined(int uid) {
        // Runs on an engine thread. The subscription call needs no view, while the view changes
        // below go through runOnUiThread.
        if (!mShowRemote) {
            // The engine reports a remote user's encoded frames only once subscribed to them alone.
            VideoSubscriptionOptions options = new VideoSubscriptionOptions();
            options.setEncodedFrameOnly(true);
            worker().getRtcEngine().setRemoteVideoSubscriptionOptions(uid, options);
            return;
        }
        runOnUiThread(() -> {
            SurfaceView remote = new SurfaceView(this);
            // A later user's video replaces the earlier one, so only one remote view is shown.
            mRemoteView.removeAllViews();
            mRemoteView.addView(remote);
            worker().getRtcEngine().setupRemoteVideo(new VideoCanvas(remote, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        });
    }

    @Override
    public void onUserOffline(int uid) {
        // Any user going offline clears the view, whatever its uid.
        runOnUiThread(() -> mRemoteView.removeAllViews());
    }
}
