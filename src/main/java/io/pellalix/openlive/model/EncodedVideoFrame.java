/*
 * Replays saved encoded video frames from the app folder. init picks one folder and orders its
 * frame files. Each nextFrame call then reads the next file into a direct buffer and fills the
 * caller's info with type and codec, until null marks the end. deinit drops the list, so later
 * calls return null until init runs again.
 */
package io.pellalix.openlive.model;

import android.content.Context;

import io.agora.rtc2.Constants;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.pellalix.common.Constant;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编码帧来源：依次读出 VideoEncodedFrameObserver 保存的帧文件
 */
public class EncodedVideoFrame {
    private static final Logger log = LoggerFactory.getLogger(EncodedVideoFrame.class);

    // <base>_<index>_<type>_<size>.<ext>, as VideoEncodedFrameObserver names them
    private static final Pattern FRAME_NAME = Pattern.compile(".+_(\\d+)_([A-Z])_\\d+(\\.[^.]*)?");

    /**
     * Frames of the chosen folder, sorted by index; mNext is the position of the next one to read.
     */
    private File[] mFrames;
    private int mNext;

    public EncodedVideoFrame(Context context) {
    }

    /**
     * Takes the frames of the first remoteuid_ folder (by name) that holds any, in index order.
     * Returns -1 when there is none.
     */
    public int init() {
        // listFiles returns null when the app folder is missing or cannot be listed.
        File[] dirs = new File(Constant.APP_DIRECTORY).listFiles(f -> f.isDirectory() && f.getName().startsWith("remoteuid_"));
        if (dirs == null) {
            return -1;
        }
        // Folders sort by path text, so "remoteuid_10" comes before "remoteuid_9".
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File[] frames = dir.listFiles(f -> f.isFile() && FRAME_NAME.matcher(f.getName()).matches());
            if (frames != null && frames.length > 0) {
                // Sorts numerically on the index group, so index 2 comes before 10 even though
                // "10" sorts first as text.
                Arrays.sort(frames, Comparator.comparingInt(f -> Integer.parseInt(match(f).group(1))));
                mFrames = frames;
                mNext = 0;
                log.info("init:dir={} frames={}", dir, frames.length);
                return 0;
            }
        }
        return -1;
    }

    /**
     * The next frame's bytes in a direct buffer, with its type and codec in info; null after the
     * last one.
     */
    public ByteBuffer nextFrame(EncodedVideoFrameInfo info) {
        if (mFrames == null || mNext >= mFrames.length) {
            return null;
        }
        // The index advances before the read, so a file that fails to read is skipped by the next
        // call rather than retried.
        File frame = mFrames[mNext++];
        byte[] bytes = new byte[(int) frame.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(frame))) {
            in.readFully(bytes);
        } catch (IOException e) {
            log.error("nextFrame:read {} fail!", frame);
            return null;
        }
        // The type letter comes from the name: for "a_7_P_512.h264" group 2 is "P", a delta frame.
        // Letters other than I, P, B and E map to unknown.
        switch (match(frame).group(2)) {
            case "I":
                info.frameType = Constants.VIDEO_FRAME_TYPE_KEY_FRAME;
                break;
            case "P":
                info.frameType = Constants.VIDEO_FRAME_TYPE_DELTA_FRAME;
                break;
            case "B":
                info.frameType = Constants.VIDEO_FRAME_TYPE_B_FRAME;
                break;
            case "E":
                info.frameType = Constants.VIDEO_FRAME_TYPE_BLANK_FRAME;
                break;
            default:
                info.frameType = Constants.VIDEO_FRAME_TYPE_UNKNOWN;
                break;
        }
        // The codec is always H.264, whatever the file extension.
        info.codecType = Constants.VIDEO_CODEC_H264;
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        // flip sets the limit to the length and the position to zero, so the buffer is ready to
        // read.
        buffer.put(bytes).flip();
        return buffer;
    }

    public void deinit() {
        mFrames = null;
    }

    /**
     * Only called on files that already passed the name filter, so matches() succeeds and its
     * groups can be read.
     */
    private static Matcher match(File frame) {
        Matcher matcher = FRAME_NAME.matcher(frame.getName());
        matcher.matches();
        return matcher;
    }
}
