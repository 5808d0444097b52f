package io.pellalix.openlive.unti;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay.
 */
public class AsyncTaskHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postDelayedTask(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
