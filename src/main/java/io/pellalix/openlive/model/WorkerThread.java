/*
 * Runs a dedicated looper thread that owns a single RTC engine and funnels the channel,
 * configuration, preview, encoded-frame and exit operations onto it. Each of those methods first
 * checks whether it is already on this thread; if not, it packs its arguments into a Message for
 * WorkerThreadHandler, which unpacks them and calls the same method again on the worker, where the
 * real work happens. Callers must start the thread and call waitForReady() before posting, because
 * the handler only exists once run() has prepared the looper. The engine comes from createEngine
 * or, lazily, from ensureRtcEngineReadyLock, and mEngineConfig is shared with MyEngineEventHandler
 * so both see the same uids, role and channel names.
 */
package io.pellalix.openlive.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.pellalix.common.Constant;
import io.pellalix.openlive.xcx.IndexActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎管理类（加入频道、离开频道）
 * <p>
 * 维护Sdk的实例、管理Sdk生命周期
 */
public class WorkerThread extends Thread {
    /**
     * Static so the static nested WorkerThreadHandler can log through it as well.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkerThread.class);

    private final Context mContext;
    /**
     * Holds the two local uids, client role, video dimensions and channel names; the same object
     * is handed to MyEngineEventHandler, so updates made here are visible there.
     */
    private EngineConfig mEngineConfig;
    /**
     * Null until run() builds it on the worker; any cross-thread call that posts a message before
     * waitForReady() returns would dereference null.
     */
    private WorkerThreadHandler mWorkerHandler;

    private final String TAG = "[AGOLIVE]/" + WorkerThread.class.getSimpleName();
    /**
     * Supplies two callback objects: mRtcEventHandler for the engine's main connection and
     * mRtcEventHandler2 for connections opened through joinChannelEx.
     */
    private final MyEngineEventHandler mEngineEventHandler;
    /**
     * Typed as RtcEngineEx because the multi-connection calls joinChannelEx, leaveChannelEx and
     * pushExternalEncodedVideoFrameEx live on that interface.
     */
    private RtcEngineEx mRtcEngine;
    /**
     * Guards mIsEngReady, which the worker writes and other threads read through isEngReady and
     * createEngine.
     */
    private final Object mDataLock = new Object();
    /**
     * Monitor a cross-thread createEngine caller waits on; the worker notifies it after creation
     * succeeds, fails, or finds an engine already present.
     */
    protected final Object mEngCreateEvent = new Object();

    /**
     * Saved by createEngine so ensureRtcEngineReadyLock can later build the engine with the same
     * app id and license.
     */
    private String mAppId;
    private String mAppToken = "";
    /**
     * Volatile so the polling loop in waitForReady sees the write made by run() on the worker
     * thread.
     */
    private volatile boolean mReady;
    private boolean mIsEngReady = false;

    /**
     * Loads two uids from default preferences, generating and persisting any that are missing, so
     * the same pair is reused on later launches.
     */
    public WorkerThread(Context context) {
        mContext = context;
        mEngineConfig = new EngineConfig();
        Random random = new Random(System.currentTimeMillis());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored 0 means no uid yet; nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the
        // loop repeats only on a 0 draw and the result is always positive.
        int uid = pref.getInt("pOCXx_uid", 0);
        while (uid == 0) {
            uid = random.nextInt(Integer.MAX_VALUE);
        }
        // Written back even when it was read from storage; apply() persists asynchronously.
        pref.edit().putInt("pOCXx_uid", uid).apply();
        mEngineConfig.mUid = uid;
        log.info("ctor:mUid={}", uid);
        /* 第二个 UID，必须与 mUid 不同 */
        int uid2 = pref.getInt("pOCXx_uid2", 0);
        // Also rejects a value equal to mUid, so a stored uid2 that collides with mUid is replaced
        // and re-saved.
        while (uid2 == 0 || uid2 == mEngineConfig.mUid) {
            uid2 = random.nextInt(Integer.MAX_VALUE);
            Log.d(TAG, "WorkerThread:==> " + uid2);
        }
        pref.edit().putInt("pOCXx_uid2", uid2).apply();
        mEngineConfig.mUid2 = uid2;
        log.info("ctor:mUid2={}", uid2);

        mEngineEventHandler = new MyEngineEventHandler(mContext, this.mEngineConfig);
    }

    /**
     * Polls every 20 ms; an interrupt is printed and the loop continues, so the method returns
     * only after run() has set mReady.
     */
    public final void waitForReady() {
        /** wait for the work thread to be ready. */
        while (!mReady) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            log.debug("wait for " + WorkerThread.class.getSimpleName());
        }
    }

    @Override
    public void run() {
        log.trace("start to run");
        // The handler binds to the looper of the thread it is created on, so it must be built
        // here, after prepare. mReady turns true once it exists, so callers on other threads
        // post only after waitForReady().
        Looper.prepare();

        mWorkerHandler = new WorkerThreadHandler(this);
        mReady = true;

        // Blocks dispatching messages until exit() quits the looper, after which run() returns and
        // the thread ends.
        Looper.loop();
    }

    /**
     * 判断实施音视频引擎是否初始化完成
     */
    public boolean isEngReady() {
        synchronized (mDataLock) {
            return mIsEngReady;
        }
    }

    /**
     * 创建音视频引擎
     */
    public final boolean createEngine(String appId, String token) {
        Log.d("uuu", "appid" + appId);
        Log.d("uuu", "token" + (TextUtils.isEmpty(token) ? "" : "***"));
        // Off the worker, the request is posted and the caller waits at most 3 s, then returns
        // whatever mIsEngReady holds at that moment.
        if (Thread.currentThread() != this) {
            Log.d(TAG, "<createEngine> thread asynchronously");
            Message envMsg = Message.obtain(mWorkerHandler, ACTION_CREATE_ENG);
            envMsg.obj = new Object[]{appId, token};
            mWorkerHandler.sendMessage(envMsg);
            synchronized (mEngCreateEvent) {
                try {
                    mEngCreateEvent.wait(3000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            synchronized (mDataLock) {
                return mIsEngReady;
            }
        }
        // A second call keeps the existing engine, but still notifies so a cross-thread caller
        // blocked in wait() wakes up.
        if (mRtcEngine != null) {
            Log.e(TAG, "<createEngine> RTC engine already created!");
            synchronized (mEngCreateEvent) {
                mEngCreateEvent.notify();
            }
            return true;
        }
        Log.d(TAG, "<createEngine> appId=" + appId);
        // Stored before the attempt, so a later ensureRtcEngineReadyLock reuses these values even
        // if this creation fails.
        mAppId = appId;
        mAppToken = token;
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = mContext;
            config.mAppId = mAppId;
            // The token is passed to the SDK through the mLicense field of the config.
            config.mLicense = mAppToken;
            config.mEventHandler = mEngineEventHandler.mRtcEventHandler;
            config.mExtensionList.add("agora_screen_capture_extension");
            mRtcEngine = (RtcEngineEx) RtcEngine.create(config);
        } catch (Exception e) {
            log.error(Log.getStackTraceString(e));
            Log.e(TAG, "<createEngine> fail to create SDK engine, appId=" + appId);
            synchronized (mDataLock) {
                mIsEngReady = false;
            }
            synchronized (mEngCreateEvent) {
                mEngCreateEvent.notify();
            }
            return false;
        }
        // Engine parameters are passed as JSON strings; a nonzero return is only logged and does
        // not stop creation.
        int ret = mRtcEngine.setParameters("{\"engine.video.codec_type\": \"20\"}");
        ret = mRtcEngine.setParameters("{\"che.audio.custom_payload_type\":0}");
        if (ret != 0) {
            Log.e(TAG, "<createEngine> fail to set audio codec, ret=" + ret);
        }
        ret = mRtcEngine.setParameters("{\"che.audio.input_sample_rate\":16000}");
        if (ret != 0) {
            Log.e(TAG, "<createEngine> fail to set sample rate, ret=" + ret);
        }
        // Live-broadcast profile; the broadcaster or audience role itself is applied later by
        // configEngine.
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.enableVideo();
        // The SDK log goes to a folder named after the package under the external storage root.
        String sdkLogPath = Environment.getExternalStorageDirectory() + File.separator + mContext.getPackageName() + "/log/agora-rtc.log";
        mRtcEngine.setLogFile(sdkLogPath);
        // 开启双流模式
        mRtcEngine.enableDualStreamMode(true);

        // The flag is set before notify so a caller woken from wait() reads true.
        synchronized (mDataLock) {
            mIsEngReady = true;
        }
        synchronized (mEngCreateEvent) {
            mEngCreateEvent.notify();
        }
        Log.d(TAG, "<createEngine> create SDK done, appId=" + appId);
        return true;
    }

    public final void enablePreProcessor() {
        /** we do pre-process during broadcasting only. */
        if (mEngineConfig.mClientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            if (Constant.BEAUTY_EFFECT_ENABLED) {
                // no pre-processing is applied
            }
        }
    }

    public final void setBeautyEffectParameters(float lightening, float smoothness, float redness) {
        if (mEngineConfig.mClientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            // beauty options are not applied
        }
    }

    /**
     * The channel argument is only logged in the posting branch; the name actually joined, and
     * recorded in mEngineConfig.mChannel, is read from the "video" preferences.
     */
    public final void joinChannel(String channel, int optionalUid) {
        if (Thread.currentThread() != this) {
            log.warn("joinChannel() - worker thread asynchronously " + channel + " " + optionalUid);

            // The uid travels in arg1 and the channel in a one-element String array, the layout
            // the handler casts back.
            Message envMsg = new Message();
            envMsg.what = ACTION_WORKER_JOIN_CHANNEL;
            envMsg.obj = new String[]{channel};
            envMsg.arg1 = optionalUid;

            mWorkerHandler.sendMessage(envMsg);

            return;
        }

        // Creates the engine on demand from the saved app id; throws RuntimeException if
        // createEngine never supplied one.
        ensureRtcEngineReadyLock();
        Context xcxContext = IndexActivity.getAppContext();
        SharedPreferences sp = xcxContext.getSharedPreferences("video", Context.MODE_PRIVATE);
        String token = sp.getString("agoraAccessToken", "");
        String cName = sp.getString("agoraAccessChannelName", "");
        // An empty token, or one equal to that literal, becomes null so the join is made without a
        // token.
        if (TextUtils.isEmpty(token) || TextUtils.equals(token, "#YOUR ACCESS TOKEN#")) {
            token = null; // default, no token
        }

        int res = mRtcEngine.joinChannel(token, cName, "OpenLive", optionalUid);
        // The result is only logged; mChannel is updated whether the join succeeded or not.
        if (res != 0) {
            log.error("joinChannel:failed!");
            Log.d("lzx", cName);
        } else {
            log.info("joinChannel:success!");
            Log.d("lzx", "加入成功" + optionalUid);
        }

        mEngineConfig.mChannel = cName;
        enablePreProcessor();
        // Masking with 0xFFFFFFFFL logs the uid as unsigned, so -1 prints as 4294967295.
        log.debug("joinChannel " + cName + " " + (optionalUid & 0xFFFFFFFFL));
    }

    /**
     * 用新的uid加入新的频道
     */
    public final void joinChannelEx(String channelId, int clientUid, ChannelMediaOptions options) {
        if (Thread.currentThread() != this) {
            log.info("joinChannelEx:worker thread asynchronously:channel={} uid={} options={}", channelId, clientUid, options);

            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_JOIN_CHANNEL_EX);
            msg.arg1 = clientUid;
            msg.obj = new Object[]{channelId, options};
            mWorkerHandler.sendMessage(msg);
            return;
        }
        log.info("joinChannelEx:channel={} uid={} options={}", channelId, clientUid, options);

        ensureRtcEngineReadyLock();

        Context xcxContext = IndexActivity.getAppContext();
        SharedPreferences sp = xcxContext.getSharedPreferences("video", Context.MODE_PRIVATE);
        String token = sp.getString("agoraAccessToken", "");
        if (TextUtils.isEmpty(token) || TextUtils.equals(token, "#YOUR ACCESS TOKEN#")) {
            token = null; // default, no token
        }

        // The channel plus local uid pair identifies this extra connection; leaveChannelEx must
        // rebuild the same pair to leave it.
        RtcConnection connection = new RtcConnection();
        connection.channelId = channelId;
        connection.localUid = clientUid;

        int res = mRtcEngine.joinChannelEx(token, connection, options, mEngineEventHandler.mRtcEventHandler2);
        if (res != 0) {
            log.error("joinChannelEx:failed!");
        } else {
            log.info("joinChannelEx:success! get uid={}", clientUid);
        }

        // Recorded regardless of the join result.
        mEngineConfig.mChannel2 = channelId;
    }

    public final void leaveChannel(String channel) {
        if (Thread.currentThread() != this) {
            log.warn("leaveChannel() - worker thread asynchronously " + channel);

            Message envMsg = new Message();
            envMsg.what = ACTION_WORKER_LEAVE_CHANNEL;
            // Here obj is a bare String, not an array, and the handler's cast for this action
            // relies on that.
            envMsg.obj = channel;

            mWorkerHandler.sendMessage(envMsg);
            return;
        }

        // Leaving before any engine exists does not throw and still resets the config.
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }

        disablePreProcessor();

        // Read before reset() so the log line reports the role held before the reset.
        int role = mEngineConfig.mClientRole;
        mEngineConfig.reset();

        log.debug("leaveChannel " + channel + " " + role);
    }

    /**
     * 用新的uid离开频道
     */
    public final void leaveChannelEx(String channelId, int clientUid) {
        if (Thread.currentThread() != this) {
            log.warn("leaveChannelEx:worker thread asynchronously.channel={} uid={}", channelId, clientUid);
            Message msg = Message.obtain(mWorkerHandler, ACTION_WORKER_LEAVE_CHANNEL_EX);
            msg.arg1 = clientUid;
            msg.obj = new Object[]{channelId};
            mWorkerHandler.sendMessage(msg);
            return;
        }
        log.info("leaveChannelEx:channel={} uid={}", channelId, clientUid);
        if (mRtcEngine != null) {
            RtcConnection connection = new RtcConnection();
            connection.channelId = channelId;
            connection.localUid = clientUid;
            mRtcEngine.leaveChannelEx(connection);
        }
        mEngineConfig.mChannel2 = null;
    }

    public final void disablePreProcessor() {
    }

    public final EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    /**
     * Stores role and dimensions in the shared config, then applies a 24 fps, standard-bitrate,
     * adaptive-orientation encoder setup before setting the role.
     */
    public final void configEngine(int cRole, VideoEncoderConfiguration.VideoDimensions dimensions) {
        if (Thread.currentThread() != this) {
            log.warn("configEngine() - worker thread asynchronously " + cRole + " " + dimensions);

            Message envMsg = new Message();
            envMsg.what = ACTION_WORKER_CONFIG_ENGINE;
            // cRole is autoboxed into the Object array and unboxed by the handler's (int) cast.
            envMsg.obj = new Object[]{cRole, dimensions};

            mWorkerHandler.sendMessage(envMsg);
            return;
        }

        ensureRtcEngineReadyLock();

        mEngineConfig.mClientRole = cRole;
        mEngineConfig.mVideoDimension = dimensions;

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(mEngineConfig.mVideoDimension,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24, VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
        mRtcEngine.setClientRole(cRole);

        log.debug("configEngine " + cRole + " " + mEngineConfig.mVideoDimension);
    }

    public final void preview(boolean start, SurfaceView surfaceView, int uid) {
        if (Thread.currentThread() != this) {
            log.warn("preview() - worker thread asynchronously " + start + " " + surfaceView + " " + (uid & 0xFFFFFFFFL));
            Message envMsg = new Message();
            envMsg.what = ACTION_WORKER_PREVIEW;
            envMsg.obj = new Object[]{start, surfaceView, uid};

            // Only a start blocks the caller, and with no timeout, until the worker has called
            // startPreview and notified renderSync; a stop returns at once. The message is sent
            // while renderSync is held, so the worker cannot notify before the caller waits.
            synchronized (renderSync) {
                mWorkerHandler.sendMessage(envMsg);
                if (start) {
                    try {
                        renderSync.wait();
                    } catch (InterruptedException e) {
                        log.error("preview wait fail! e=", e);
                    }
                }
            }
            return;
        }

        ensureRtcEngineReadyLock();

        if (start) {
            // The local view renders in FIT mode on the given surface with the given uid.
            mRtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_FIT, uid));
            // Starts the local preview.
            mRtcEngine.startPreview();
            // notify others.
            synchronized (renderSync) {
                renderSync.notify();
            }
        } else {
            // The stop branch does not notify renderSync, matching the posting branch, which waits
            // only for a start.
            mRtcEngine.stopPreview();
        }
    }

    public static String getDeviceID(Context context) {
        // Reads the ANDROID_ID secure setting; static and independent of the worker thread.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    /**
     * May return null before the engine is created; calls made on the returned engine skip the
     * worker queue.
     */
    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    /**
     * Off the worker, it posts a quit message and returns without waiting; on the worker, it stops
     * the looper and detaches the handler.
     */
    public final void exit() {
        if (Thread.currentThread() != this) {
            log.warn("exit() - exit app thread asynchronously");
            mWorkerHandler.sendEmptyMessage(ACTION_WORKER_THREAD_QUIT);
            return;
        }

        // Cleared first, so a waitForReady call made from now on keeps polling.
        mReady = false;

        log.debug("exit() > start");

        // exit thread looper
        Looper.myLooper().quit();
        mWorkerHandler.release();

        log.debug("exit() > end");
    }

    /**
     * Lazily builds the engine the same way as createEngine, minus the input sample-rate
     * parameter, and never notifies mEngCreateEvent; returns null if creation fails.
     */
    private RtcEngine ensureRtcEngineReadyLock() {
        if (mRtcEngine == null) {
            final String appId = mAppId;

            if (TextUtils.isEmpty(appId)) {
                throw new RuntimeException("NEED TO use your App ID, get your own ID at https://dashboard.agora.io/");
            }

            try {
                RtcEngineConfig config = new RtcEngineConfig();
                config.mContext = mContext;
                config.mAppId = appId;
                config.mLicense = mAppToken;
                config.mEventHandler = mEngineEventHandler.mRtcEventHandler;
                config.mExtensionList.add("agora_screen_capture_extension");
                mRtcEngine = (RtcEngineEx) RtcEngine.create(config);
            } catch (Exception e) {
                log.error(Log.getStackTraceString(e));
                Log.e(TAG, "<ensureRtcEngineReadyLock> fail to create SDK engine, appId=" + mAppId);
                return null;
            }

            mRtcEngine.setParameters("{\"engine.video.codec_type\": \"20\"}");
            mRtcEngine.setParameters("{\"che.audio.custom_payload_type\":0}");

            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            mRtcEngine.enableVideo();
            String sdkLogPath = Environment.getExternalStorageDirectory() + File.separator + mContext.getPackageName() + "/log/agora-rtc.log";
            mRtcEngine.setLogFile(sdkLogPath);
            // 开启双流模式
            mRtcEngine.enableDualStreamMode(true);

            synchronized (mDataLock) {
                mIsEngReady = true;
            }

            Log.d(TAG, "<ensureRtcEngineReadyLock> create SDK done, appId=" + mAppId);
        }

        return mRtcEngine;
    }

    /**
     * Lets a cross-thread start preview wait until the worker has started the preview.
     */
    private final Object renderSync = new Object();

    /**
     * Message codes dispatched by WorkerThreadHandler; each must stay distinct or the switch would
     * route a message to the wrong case.
     */
    private static final int ACTION_WORKER_THREAD_QUIT = 0X1010; // quit this thread

    private static final int ACTION_WORKER_JOIN_CHANNEL = 0X2010;

    private static final int ACTION_WORKER_LEAVE_CHANNEL = 0X2011;

    private static final int ACTION_WORKER_CONFIG_ENGINE = 0X2012;

    private static final int ACTION_WORKER_PREVIEW = 0X2014;

    private static final int ACTION_REGISTER_VIDEO_ENCODED_IMAGE_RECEIVER = 0X201A;

    private static final int ACTION_WORKER_START_PUSH_ENCODED_IMAGE = 0X2015;

    private static final int ACTION_WORKER_STOP_PUSH_ENCODED_IMAGE = 0x2016;

    private static final int ACTION_WORKER_PUSH_ENCODED_IMAGE = 0X2017;

    private static final int ACTION_WORKER_JOIN_CHANNEL_EX = 0X2018;

    private static final int ACTION_WORKER_LEAVE_CHANNEL_EX = 0X2019;

    private static final int ACTION_CREATE_ENG = 0X201B;

    /**
     * Non-null while encoded frames are being pushed; null tells pushEncodedImage to stop
     * rescheduling itself.
     */
    private EncodedVideoFrame eframe;

    /**
     * clientUid and videoTrackId are parallel arrays indexed together. A cross-thread call returns
     * 0 at once, so failures are visible only on the worker, where a failed init or first push
     * returns -1.
     */
    public int startPushEncodedImage(String channelId, int[] clientUid, int[] videoTrackId) {
        if (Thread.currentThread() != this) {
            log.info("startPushEncodedImage:worker thread asynchronously.channel={} uid={} videoTrackId={}", channelId, clientUid, videoTrackId);
            Object[] eData = {channelId, clientUid, videoTrackId};
            mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(ACTION_WORKER_START_PUSH_ENCODED_IMAGE, eData));
            return 0;
        }
        log.info("startPushEncodedImage:channel={} uid={}  videoTrackId={}", channelId, clientUid, videoTrackId);
        eframe = new EncodedVideoFrame(mContext);
        int ret = eframe.init();
        if (ret < 0) {
            log.error("startPushEncodedImage:init EncodedVideoFrame fail!");
            eframe = null;
            return -1;
        }
        // The first push schedules every following one, so this single call starts the whole frame
        // loop.
        if (pushEncodedImage(channelId, clientUid, videoTrackId) < 0) {
            return -1;
        }

        return 0;
    }

    /**
     * After deinit the field is nulled, so a push message already queued finds null and returns
     * without rescheduling.
     */
    public int stopPushEncodedImage() {
        if (Thread.currentThread() != this) {
            log.info("stopPushEncodedImage:worker thread asynchronously ");
            mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(ACTION_WORKER_STOP_PUSH_ENCODED_IMAGE));
            return 0;
        }
        log.info("stopPushEncodedImage:eframe={}", eframe);
        if (eframe != null) {
            eframe.deinit();
            eframe = null;
        }
        return 0;
    }

    /**
     * Takes the next frame from eframe and sends the same buffer once per uid with the matching
     * track id; if no frame is returned or any send fails, pushing stops for all uids.
     */
    public int pushEncodedImage(String channelId, int[] clientUid, int[] videoTrackId) {
        if (Thread.currentThread() != this) {
            log.info("pushEncodedImage:worker thread asynchronously ");
            Object[] eData = {channelId, clientUid, videoTrackId};
            mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(ACTION_WORKER_PUSH_ENCODED_IMAGE, eData));
            return 0;
        }
        log.info("pushEncodedImage:channel={} uid={} videoTrackId={}", channelId, clientUid, videoTrackId);
        if (eframe == null) {
            log.info("pushEncodedImage:has been stopped! do nothing!");
            return 0;
        }
        EncodedVideoFrameInfo videoEncodedFrameInfo = new EncodedVideoFrameInfo();
        ByteBuffer buffer = eframe.nextFrame(videoEncodedFrameInfo);
        if (buffer == null) {
            stopPushEncodedImage();
            return -1;
        }
        // Fixed at 30 after nextFrame fills the info, and it also sets the delay before the next
        // push.
        videoEncodedFrameInfo.framesPerSecond = 30;
        for(int i = 0; i < clientUid.length; i++) {
            videoEncodedFrameInfo.uid = clientUid[i];
            int ret = mRtcEngine.pushExternalEncodedVideoFrameEx(buffer, videoEncodedFrameInfo, videoTrackId[i]);
            if (ret != 0) {
                log.error("pushEncodedImage:pushExternalEncodedVideoFrame for channel {} uid {} fail!", channelId, clientUid[i]);
                stopPushEncodedImage();
                return -1;
            }
        }
        // schedule the next frame
        Object[] eData = {channelId, clientUid, videoTrackId};
        // 1000 / 30 in integer division gives a delay of 33 ms; the same arrays are reposted, so
        // every frame goes to the same uids and tracks.
        mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(ACTION_WORKER_PUSH_ENCODED_IMAGE, eData),
                1000 / videoEncodedFrameInfo.framesPerSecond);
        return 0;
    }

    /**
     * Off the worker this always returns 0; on the worker it uses mRtcEngine directly without
     * ensureRtcEngineReadyLock, so the engine must already exist.
     */
    public int registerVideoEncodedFrameObserver(IVideoEncodedFrameObserver receiver) {
        if (Thread.currentThread() != this) {
            log.info("registerVideoEncodedFrameObserver:worker thread asynchronously");
            WorkerThreadHandler handler = mWorkerHandler;
            handler.sendMessage(handler.obtainMessage(ACTION_REGISTER_VIDEO_ENCODED_IMAGE_RECEIVER, receiver));
            return 0;
        }
        log.info("registerVideoEncodedFrameObserver:receiver={}", receiver);
        int ret = mRtcEngine.registerVideoEncodedFrameObserver(receiver);
        if (ret < 0) {
            log.error("registerVideoEncodedFrameObserver:register fail!");
            return -1;
        }
        return 0;
    }

    /**
     * Created inside run(), so it is bound to the worker's looper; it holds the thread only until
     * release() clears the reference.
     */
    private static final class WorkerThreadHandler extends Handler {

        private WorkerThread mWorkerThread;

        WorkerThreadHandler(WorkerThread thread) {
            this.mWorkerThread = thread;
        }

        public void release() {
            mWorkerThread = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // After release(), messages that are still delivered are dropped with a warning.
            if (mWorkerThread == null) {
                log.warn("handler is already released! " + msg.what);
                return;
            }

            // Each case casts obj back to the layout its posting method built and calls that
            // method again; on the worker the thread check passes, so the work runs directly.
            switch (msg.what) {
                case ACTION_WORKER_THREAD_QUIT:
                    mWorkerThread.exit();
                    break;

                case ACTION_WORKER_JOIN_CHANNEL: {
                    String[] data = (String[]) msg.obj;
                    mWorkerThread.joinChannel(data[0], msg.arg1);
                    break;
                }

                case ACTION_WORKER_LEAVE_CHANNEL: {
                    String channel = (String) msg.obj;
                    mWorkerThread.leaveChannel(channel);
                    break;
                }

                case ACTION_CREATE_ENG: {
                    Object[] data = (Object[]) msg.obj;
                    String appId = (String) data[0];
                    String token = (String) data[1];
                    mWorkerThread.createEngine(appId, token);
                    break;
                }

                case ACTION_WORKER_CONFIG_ENGINE: {
                    Object[] data = (Object[]) msg.obj;
                    mWorkerThread.configEngine((int) data[0], (VideoEncoderConfiguration.VideoDimensions) data[1]);
                    break;
                }

                case ACTION_WORKER_PREVIEW: {
                    Object[] data = (Object[]) msg.obj;
                    // The cast order, start flag then surface then uid, matches the array built in
                    // preview.
                    mWorkerThread.preview((boolean) data[0], (SurfaceView) data[1], (int) data[2]);
                    break;
                }
                case ACTION_WORKER_START_PUSH_ENCODED_IMAGE: {
                    Object[] data = (Object[]) msg.obj;
                    String channelId = (String) data[0];
                    int[] uids = (int[]) data[1];
                    int[] videoTrackIds = (int[]) data[2];
                    mWorkerThread.startPushEncodedImage(channelId, uids, videoTrackIds);
                    break;
                }
                case ACTION_WORKER_STOP_PUSH_ENCODED_IMAGE: {
                    mWorkerThread.stopPushEncodedImage();
                    break;
                }
                case ACTION_WORKER_PUSH_ENCODED_IMAGE: {
                    Object[] data = (Object[]) msg.obj;
                    String channelId = (String) data[0];
                    int[] uids = (int[]) data[1];
                    int[] videoTrackIds = (int[]) data[2];
                    mWorkerThread.pushEncodedImage(channelId, uids, videoTrackIds);
                    break;
                }
                case ACTION_WORKER_JOIN_CHANNEL_EX: {
                    Object[] data = (Object[]) msg.obj;
                    String channelId = (String) data[0];
                    ChannelMediaOptions options = (ChannelMediaOptions) data[1];
                    // The uid comes from arg1 and the options object from the second array slot,
                    // as packed by joinChannelEx.
                    mWorkerThread.joinChannelEx(channelId, msg.arg1, options);
                    break;
                }
                case ACTION_WORKER_LEAVE_CHANNEL_EX: {
                    Object[] data = (Object[]) msg.obj;
                    String channelId = (String) data[0];
                    mWorkerThread.leaveChannelEx(channelId, msg.arg1);
                    break;
                }

                case ACTION_REGISTER_VIDEO_ENCODED_IMAGE_RECEIVER: {
                    IVideoEncodedFrameObserver observer = (IVideoEncodedFrameObserver) msg.obj;
                    mWorkerThread.registerVideoEncodedFrameObserver(observer);
                    break;
                }
            }
        }
    }
}
