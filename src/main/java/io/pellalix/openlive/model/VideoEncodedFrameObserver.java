/*
 * Writes each encoded video frame received from a remote user to its own file, keeping at most 90
 * frames per user. Two concurrent maps share the key "remoteuid_<uid>". One holds the per-user
 * directory under Constant.APP_DIRECTORY and the other holds the next frame index. The first frame
 * from a user creates the directory and seeds the index. Each later frame reads and advances the
 * index, builds a file name from the index, a frame-type letter and the buffer capacity, and
 * copies the whole buffer into that file.
 */
package io.pellalix.openlive.model;

import io.agora.rtc2.Constants;
import io.agora.rtc2.video.EncodedVideoFrameInfo;
import io.agora.rtc2.video.IVideoEncodedFrameObserver;
import io.pellalix.common.Constant;
import io.pellalix.common.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频编码帧监听器
 */
public class VideoEncodedFrameObserver implements IVideoEncodedFrameObserver {
    private static final Logger log = LoggerFactory.getLogger(VideoEncodedFrameObserver.class);
    /**
     * 每个远端用户的帧存储目录
     */
    private final ConcurrentHashMap<String /* remoteuid */, File> mSavedDir = new ConcurrentHashMap<>();
    //记录每个远端用户下一帧的序号
    private final ConcurrentHashMap<String /* remoteuid */, Integer> mSavedFrameIndex = new ConcurrentHashMap<>();

    /**
     * 视频编码帧接收回调
     * 
     * @param buffer 原始数据
     * @param videoEncodedFrameInfo 数据信息
     * @return 是否处理
     */
    @Override
    public boolean onEncodedVideoFrameReceived(ByteBuffer buffer, EncodedVideoFrameInfo videoEncodedFrameInfo) {
        log.info("onEncodedVideoFrameReceived:remoteUid={} buffer.capacity={} info={}", videoEncodedFrameInfo.uid, buffer.capacity(), videoEncodedFrameInfo);

        String remoteDirName = "remoteuid_" + videoEncodedFrameInfo.uid;
        String tempRemoteDir = Constant.APP_DIRECTORY + File.separator + remoteDirName;
        
        File videoFileDir = null;
        int frameIndex = 0;
        // The first frame from a user gets index 0 and stores 1. Each later frame takes the stored
        // index and stores the next one.
        if (mSavedDir.containsKey(remoteDirName)) {
            videoFileDir = mSavedDir.get(remoteDirName);
            frameIndex = mSavedFrameIndex.get(remoteDirName);

            mSavedFrameIndex.put(remoteDirName, frameIndex + 1);
        } else {
            // If the directory cannot be created, nothing is recorded, so the next frame from this
            // user retries creation and again gets index 0.
            if (false == FileUtil.createDir(tempRemoteDir)) {
                return false;
            }

            videoFileDir = new File(tempRemoteDir);
            mSavedDir.put(remoteDirName, videoFileDir);
            mSavedFrameIndex.put(remoteDirName, 1);
        }
    
        //每个远端用户最多保存90帧
        if (frameIndex >= 90 ) {
            return true;
        }

        String videoName = "stefan.h264";
        String fileName = FileUtil.baseName(videoName);
        String extName = FileUtil.extName(videoName);

        //帧类型在文件名中的标记
        String oneFrameTypeName;
        switch (videoEncodedFrameInfo.frameType) {
        case Constants.VIDEO_FRAME_TYPE_UNKNOWN:
            oneFrameTypeName = "U";
            break;
        case Constants.VIDEO_FRAME_TYPE_B_FRAME:
            oneFrameTypeName = "B";
            break;
        case Constants.VIDEO_FRAME_TYPE_DELTA_FRAME:
            oneFrameTypeName = "P";
            break;
        case Constants.VIDEO_FRAME_TYPE_KEY_FRAME:
            oneFrameTypeName = "I";
            break;
        case Constants.VIDEO_FRAME_TYPE_BLANK_FRAME:
            oneFrameTypeName = "E";
            break;
        default:
            oneFrameTypeName = "X";
            break;
        }
        
        // Example: uid 7, index 3, a key frame and capacity 1500 give
        // remoteuid_7/<base>_3_I_1500.<ext>, where base and extension come from the fixed name
        // above.
        StringBuilder oneFrameNameBuilder = new StringBuilder(tempRemoteDir);
        oneFrameNameBuilder.append(File.separator).append(fileName)
                 .append("_").append(frameIndex).append("_").append(oneFrameTypeName)
                 .append("_").append(buffer.capacity());
         if (extName != null && !extName.isEmpty())
         {
             oneFrameNameBuilder.append(".").append(extName);
         }
        String oneFrameName = oneFrameNameBuilder.toString();
        log.info("OnEncodedVideoImageReceived:oneFrameName={}", oneFrameName);

        int capacity = buffer.capacity();
        // Reading capacity bytes needs the buffer position at zero, otherwise get throws
        // BufferUnderflowException.
        byte[] bytes = new byte[capacity];
        buffer.get(bytes);

        FileOutputStream fos = null;
        try {
            // Opening the stream replaces any existing file with the same name.
            fos = new FileOutputStream(new File(oneFrameName));
            fos.write(bytes, 0, capacity);
            fos.close();
            return true;
        } catch (IOException ioe) {
            // After a failed write, the stream is closed if it was opened. The method returns
            // false whether or not that close succeeds.
            log.info("OnEncodedVideoImageReceived:write {} fail!", oneFrameName);
            try {
                if (fos != null) {
                    fos.close();
                    return false;
                }
                return false;
            } catch (Exception innerIoe) {
                return false;
            }
        }
    }

}
