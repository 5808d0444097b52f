// Stand-in for the Agora SDK's native engine, which cannot load on this JVM: a Robolectric shadow.
package io.pellalix.stubs;

import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.agora.rtc2.video.VideoSubscriptionOptions;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * With io.agora instrumented, the SDK's native methods return 0, false or null. This engine gives
 * a native handle, so RtcEngine.create returns an engine, and keeps what a real engine keeps for
 * the other side of a call: the encoded frame observer, the remote uids subscribed as encoded frames
 * only (the lock's frames reach the observer only for those) and the encoded frames the app pushes.
 * Nothing is sent anywhere; no callback fires by itself.
 */
@Implements(className = "io.agora.rtc2.internal.RtcEngineImpl", isInAndroidSdk = false)
public class ShadowRtcEngineImpl {
    private static volatile IVideoEncodedFrameObserver encodedFrameObserver;
    public static final List<byte[]> pushedFrames = new CopyOnWriteArrayList<>();
    private static final Set<Integer> encodedOnly = ConcurrentHashMap.newKeySet();

    @Implementation
    protected Object nativeObjectInit(RtcEngineConfig config) {
        return ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(config.getClass().getClassLoader(), "io.agora.rtc2.internal.RtcEngineImpl$InitResult"),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 1L));
    }

    @Implementation
    protected int nativeRegisterVideoEncodedFrameObserver(long handle, IVideoEncodedFrameObserver observer) {
        encodedFrameObserver = observer;
        return 0;
    }

    @Implementation
    protected int nativeSetRemoteVideoSubscriptionOptions(long handle, int uid, VideoSubscriptionOptions options, String channelId, int localUid) {
        if (options.isEncodedFrameOnly()) {
            encodedOnly.add(uid);
        } else {
            encodedOnly.remove(uid);
        }
        return 0;
    }

    /** A remote user's encoded frame, as the engine reports it: only for a uid subscribed encoded-only. */
    public static void remoteFrame(ByteBuffer data, EncodedVideoFrameInfo info) {
        IVideoEncodedFrameObserver observer = encodedFrameObserver;
        if (observer != null && encodedOnly.contains(info.uid)) {
            observer.onEncodedVideoFrameReceived(data, info);
        }
    }

    @Implementation
    protected int nativePushExternalEncodedVideoFrame(long handle, ByteBuffer data, EncodedVideoFrameInfo info, int trackId) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        pushedFrames.add(bytes);
        return 0;
    }

    /** Forgets the observer, the subscriptions and the pushed frames, as a new engine process would. */
    public static void reset() {
        encodedFrameObserver = null;
        encodedOnly.clear();
        pushedFrames.clear();
    }
}
