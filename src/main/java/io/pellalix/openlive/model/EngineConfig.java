package io.pellalix.openlive.model;

import io.agora.rtc2.video.VideoEncoderConfiguration;

public class EngineConfig {

    public int mUid;
    public int mUid2;
    public String mChannel;
    public String mChannel2;
    public int mClientRole;
    public VideoEncoderConfiguration.VideoDimensions mVideoDimension;

    /**
     * Only mChannel is cleared; the uids, role, mChannel2 and dimensions keep their values.
     */
    public void reset() {
        // clear
        mChannel = null;
    }

    /**
     * Package-private, so instances can only be created inside io.pellalix.openlive.model.
     */
    EngineConfig() {}
}
