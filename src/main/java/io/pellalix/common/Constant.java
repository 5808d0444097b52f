package io.pellalix.common;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final boolean BEAUTY_EFFECT_ENABLED = true;

    /**
     * The app's folder on external storage, beside the SDK log that WorkerThread writes. The video
     * sink saves received frames under it.
     */
    public static final String APP_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator
            + "io.pellalix.openlive";
}
