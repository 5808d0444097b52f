// Stand-in for the unserved Getui push SDK: the app's receiver of push events; each start hands it
// the client id. No push server exists here, so the other callbacks are only called by whoever
// delivers such an event.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GTIntentService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onReceiveClientId(this, PushManager.getInstance().clientId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveServicePid(Context context, int pid) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    }

    public void onReceiveClientId(Context context, String clientid) {
    }

    public void onReceiveDeviceToken(Context context, String deviceToken) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
    }

    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }
}
