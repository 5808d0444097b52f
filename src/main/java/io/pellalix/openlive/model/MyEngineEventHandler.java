package io.pellalix.openlive.model;

import android.content.Context;

import io.agora.rtc2.IRtcEngineEventHandler;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎事件转发：把 SDK 的回调交给前台界面
 */
public class MyEngineEventHandler {
    private static final Logger log = LoggerFactory.getLogger(MyEngineEventHandler.class);

    /**
     * What the screen in front gets. Called on an engine thread, not the UI thread.
     */
    public interface EngineEventListener {
        void onUserJoined(int uid);

        void onUserOffline(int uid);
    }

    private final EngineConfig mConfig;
    private final CopyOnWriteArrayList<EngineEventListener> mListeners = new CopyOnWriteArrayList<>();

    public MyEngineEventHandler(Context context, EngineConfig config) {
        mConfig = config;
    }

    public void addEventHandler(EngineEventListener listener) {
        mListeners.add(listener);
    }

    public void removeEventHandler(EngineEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The main connection (joinChannel). The second uid is this app's own connection that pushes
     * encoded frames, so it is not passed on as the remote user.
     */
    public final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            log.info("onUserJoined:uid={}", uid & 0xFFFFFFFFL);
            if (uid == mConfig.mUid2) {
                return;
            }
            for (EngineEventListener listener : mListeners) {
                listener.onUserJoined(uid);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            log.info("onUserOffline:uid={} reason={}", uid & 0xFFFFFFFFL, reason);
            if (uid == mConfig.mUid2) {
                return;
            }
            for (EngineEventListener listener : mListeners) {
                listener.onUserOffline(uid);
            }
        }

    };

    /**
     * The second connection (joinChannelEx), which only pushes encoded frames; its events are not
     * passed on.
     */
    public final IRtcEngineEventHandler mRtcEventHandler2 = new IRtcEngineEventHandler() {
    };
}
