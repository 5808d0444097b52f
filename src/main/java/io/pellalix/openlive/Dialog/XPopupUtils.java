/*
 * Static helper that reads the default display's height in pixels so popups can size themselves
 * relative to the screen.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class XPopupUtils {

    public static float getWindowHeight(Context context) {
        //获取窗口高度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
        // Returns 0 when no WindowManager is available, so callers scaling by it get 0.
        return 0;
    }
}
