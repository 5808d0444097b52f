// Stand-in for the unserved Getui push SDK: the SDK's own service; this stand-in keeps no push
// connection, so it does nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
