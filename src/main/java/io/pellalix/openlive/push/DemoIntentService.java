/*
 * Handles callbacks from the push SDK. Pass-through payloads are only logged. A new client id is
 * wrapped as {"cid":"<id>"} and published over MQTT, and a device token is published to its own
 * topic. The MQTT topic and the preferences come through IndexActivity.getAppContext(), not
 * through the context passed to the callback, so they need that static context to be set. The
 * remaining callbacks have empty bodies.
 */
package io.pellalix.openlive.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.xcx.IndexActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class DemoIntentService extends GTIntentService {

    private final static String TAG = "PUSH_LOG";

    public DemoIntentService() {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // 透传消息的处理
        byte[] payload = msg.getPayload();
        msg.getTaskId();
        msg.getMessageId();
        // new String(byte[]) decodes with the platform default charset, and the text is only
        // logged.
        Log.d(TAG,"receiver payload = " + new String(payload));
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
        JSONObject cidJson=new JSONObject();
        try {
            cidJson.put("cid",clientid);
            String message = cidJson.toString();
            Log.e(TAG, "JSON Message: " + message);
            // This is the same "video" preferences file that BondActivity and EntryActivity read.
            // If no temp_topic is stored, "none" goes into the topic.
            SharedPreferences sharedPreferences=IndexActivity.getAppContext().getSharedPreferences("video", MODE_PRIVATE);
            // The topic is mq_id + temp_topic + "/updateCid". For temp_topic "t1" it is mq_id +
            // "t1/updateCid".
            MqttManager.getInstance().publishmessageplus(IndexActivity.getAppContext().getString(R.string.mq_id)+sharedPreferences.getString("temp_topic","none")+"/updateCid",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveDeviceToken(Context context,String deviceToken) {
        // Publishes an empty message to "tx/158/" followed by the token, before the base class
        // handles the token.
        MqttManager.getInstance().publishmessageplus("tx/158/"+deviceToken,"");
        super.onReceiveDeviceToken(context,deviceToken);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

    }

}
