package io.pellalix.openlive.unti;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public class MyUtilClass {

    /**
     * The activity in front of this app's top task, as the system reports it.
     */
    public static ComponentName getCurrentActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(1).get(0).topActivity;
    }
}
