/*
 * Keeps one MQTT connection for the app and turns incoming messages into calls on MqttHandler.
 * getClient builds the Paho client once and installs its callback, and Mqtt_connect connects, then
 * subscribes to ta/<subtopic>/# and, when an appId is stored, to that appId's filter. Each
 * arriving message is packed as topic, "%%%%" and payload into an Android Message with what 3. It
 * is posted to the handler built by mqtt_handler, which splits it back and picks a MqttHandler
 * method by the third topic level. Codes 33 and 30 report connect success and failure to the same
 * handler, which only logs them.
 */
package io.pellalix.openlive.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

// MQTT 管理器单例类，负责维护 MQTT 连接的主要单例类
public class MqttManager {
    /**
     * Lazily created by getInstance and shared by every caller of it.
     */
    private static MqttManager instance;
    private final String TAG = "mqtt_test";
    private MqttHandler mqttHandler;
    /**
     * Receives codes 3, 30 and 33; the instance in use is the one mqtt_handler builds, so it
     * exists only after getClient has run.
     */
    private Handler handler;
    // Mqtt 相关
    private String host = "tcp://mqtt.example:1883";
    private String userName = "YOUR_MQTT_USERNAME";
    private String passWord = "YOUR_MQTT_PASSWORD";
    /**
     * Client id for the broker, a fresh random UUID generated once when the client is built.
     */
    private String mqtt_id;
    /**
     * Filter most recently subscribed by Mqtt_connect or subscribe_topic.
     */
    private String mqtt_sub_topic ;
    private MqttConnectOptions options = null;
    /**
     * Set only by getClient; publishmessageplus uses this one.
     */
    private MqttClient client;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * The same object as client once Mqtt_connect has run; unsubscribe and subscribe_topic use
     * this field, so they need Mqtt_connect to have run first.
     */
    private MqttClient mqttClient;
    /**
     * Saved with context and sharedPreferences by Mqtt_connect so connectionLost can reconnect
     * with the same arguments and dispatch can pass them on.
     */
    private String subtopic;

    public MqttManager() {
    }

    /**
     * Synchronized, so two threads racing on the first call still end up sharing one instance.
     */
    public static synchronized MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    //******************外部调用方法*********************

    /**
     * 取消订阅主题
     *
     * @param userId 用户ID
     */
    public void unsubscribe(String userId) {
        try {
            // Removes the same ta/<userId>/# filter that Mqtt_connect and subscribe_topic add; a
            // MqttException reaches the caller wrapped in an unchecked RuntimeException.
            mqttClient.unsubscribe("ta/" + userId + "/#");
        } catch (MqttException e) {
            throw new RuntimeException(e);
        }
    }

    Gson gson = new Gson();

    private boolean is_login = false;

    public MqttClient getClient() {
        // Built only on the first call. If construction throws, the error is printed and null is
        // returned, so the next call tries again.
        if (null == client) {
            try {
                mqttHandler = new MqttHandler();
                // This handler is replaced at once by mqtt_handler, which binds to the calling
                // thread's Looper; on a thread without one the handler cannot be built, the
                // exception is caught below and null is returned.
                handler = new Handler(Looper.getMainLooper());
                mqtt_handler();
                //获取唯一 mqtt_id
                mqtt_id = UUID.randomUUID().toString();
                Log.d(TAG, "mqtt_id"+mqtt_id);
                client = new MqttClient(host, mqtt_id, new MemoryPersistence());
                options = new MqttConnectOptions();
                // With clean session off, the broker keeps this client id's subscriptions and
                // queued QoS 1 messages across reconnects of this client.
                options.setCleanSession(false);
                options.setUserName(userName);
                options.setPassword(passWord.toCharArray());
                // Connect gives up after 10 seconds; a keep-alive ping is due every 20 seconds.
                options.setConnectionTimeout(10);
                options.setKeepAliveInterval(20);
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        // Reconnects with the saved arguments; Mqtt_connect does nothing when the
                        // client is already connected again.
                        Mqtt_connect(sharedPreferences, context, subtopic);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // Only the log shows a long topic shortened; the whole topic is dispatched.
                        String shown = topic;
                        if (topic.length() > 50) {
                            // Example: a 60-character topic is logged as 20 + 3 + 20 = 43
                            // characters.
                            shown = topic.substring(0, 20) + "..." + topic.substring(topic.length() - 20);
                        }
                        Log.d(TAG, "<=== Topics--" + shown + "--message--" + message);
                        Message message1 = new Message();
                        message1.what = 3;
                        // Example: topic ta/42/bind with payload {"a":1} becomes
                        // ta/42/bind%%%%{"a":1}; the handler splits with limit 2, so a payload
                        // that itself contains %%%% stays whole.
                        message1.obj = topic + "%%%%" + message.toString();
                        handler.sendMessage(message1);
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        try {
                            // Only the first topic of the token is logged.
                            String[] topics = token.getTopics();
                            if (null != topics && topics.length > 0) {
                                String topic = topics[0];
                                if (topic.length() > 50) {
                                    topic = topic.substring(0, 20) + "..." + topic.substring(topic.length() - 20);
                                }

                                if (null != token.getMessage()) {
                                    Log.d(TAG, "===> Topics--" + topic + "--" + "message" + token.getMessage().toString());
                                }else {
                                    Log.d(TAG, topic+"没有消息体");
                                }
                            }

                        } catch (MqttException e) {
                            // The MqttException from getMessage is rethrown unchecked on the
                            // client's callback thread.
                            throw new RuntimeException(e);
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return client;
    }

    // 连接 MQTT 服务器并订阅主题
    public void Mqtt_connect(SharedPreferences sharedPreferences, Context context, String subtopic) {
        this.sharedPreferences = sharedPreferences;
        this.context = context;
        // Builds the client on the first call and reuses it later; null here means construction
        // failed.
        mqttClient = getClient();
        this.subtopic = subtopic;
        try {
            if (null == mqttClient) {
                Log.d(TAG, "连接配置错误");
                return;
            }
            if (!mqttClient.isConnected()) {
                // Set on the shared options before the first connect, so Paho also reconnects on
                // its own after a loss.
                options.setAutomaticReconnect(true);
                // Blocks until connected, refused, or the 10-second timeout.
                mqttClient.connect(options);
                // Subscriptions run only after a confirmed connect; when the client was already
                // connected, nothing is subscribed and no 33 is sent.
                if (mqttClient.isConnected()) {
                    // 配置订阅代码
                    mqtt_sub_topic = "ta/" + subtopic + "/#";
                    Log.d(TAG, "订阅主题: " + mqtt_sub_topic);
                    mqttClient.subscribe(mqtt_sub_topic,1);
                    // "none" is the default when no appId is stored, so this subscribes only when
                    // a different value is saved; it uses Paho's default QoS for
                    // subscribe(String).
                    if(!sharedPreferences.getString("appId", "none").equals("none")){
                        mqttClient.subscribe("ta/" + sharedPreferences.getString("appId", "none") +"/#");
                    }
                    // 连接成功，向 Handler 发送消息表示连接成功
                    sendMessageToHandler(33, "连接成功");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 连接出现异常，向 Handler 发送消息表示连接失败
            Log.d(TAG, "连接出现异常 " + e.toString());
            // Any failure in connect or subscribe posts 30 with empty text.
            sendMessageToHandler(30, "");
        }
    }

    /**
     * Needs handler, so getClient must have run first.
     */
    private void sendMessageToHandler(int what, String obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    //订阅主题
    public void subscribe_topic(String userId) {
        try {
            mqtt_sub_topic = "ta/" + userId + "/#" ;
            Log.d(TAG, "run: 订阅主题==>:" + mqtt_sub_topic);
            // Subscribes at QoS 1, then posts 33, which the handler only logs.
            mqttClient.subscribe(mqtt_sub_topic,1);
            Message message = new Message();
            message.what = 33;
            handler.sendMessage(message);
        } catch (MqttException e) {
            Log.d(TAG, "subscribe_topic: 订阅失败");
            throw new RuntimeException(e);
        }
    }

    public void publishmessageplus(String topic, String msg) {
        // Drops the message without queueing when the client was never built or is not connected.
        if (null == client || !client.isConnected()) {
            return;
        }
        MqttMessage message = new MqttMessage();
        // getBytes uses the platform default charset, and the message keeps MqttMessage's default
        // QoS.
        message.setPayload(msg.getBytes());
        try {
            client.publish(topic, message);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // mqtt的handle 处理详细订阅主题后续的逻辑
    public void  mqtt_handler () {
        // Binds to the Looper of the thread that called getClient, so every dispatch below runs on
        // that thread.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 30:
                        Log.d(TAG, "handleMessage: 连接失败");
                        break;
                    case 33:
                        Log.d(TAG, "handleMessage: 连接成功");
                        break;
                    case 3:
                        String msgFull = msg.obj.toString();
                        // Without the separator the array has one element and the message is
                        // logged as malformed.
                        String[] msgArray = msgFull.split("%%%%", 2);
                        if (msgArray.length < 2) {
                            Log.d(TAG, "handleMessage: 消息格式错误");
                            break;
                        }
                        String topic = msgArray[0];
                        String message = msgArray[1];
                        // Example: ta/42/bind gives ["ta","42","bind"] and action bind;
                        // ta/42/bind/x still gives bind, while ta/42 has only two levels and is
                        // rejected.
                        String[] topicLevels = topic.split("/");
                        if (topicLevels.length < 3) {
                            Log.d(TAG, "handleMessage: 主题格式错误");
                            break;
                        }
                        String action = topicLevels[2];
                        // An action that matches no case is ignored without a log line.
                        switch (action) {
                            case "test2":
                                mqttHandler.test();
                                break;
                            case "queryRecord":
                                mqttHandler.queryRecord(message,sharedPreferences);
                                break;
                            case "agoraInfo":
                                mqttHandler.setchannel(message,sharedPreferences);
                                break;
                            case "getappbond":
                                Log.d(TAG, "get _ ok");
                                mqttHandler.getappbond(message,sharedPreferences);
                                break;
                            case "queryUser":
                                mqttHandler.queryUser(message,sharedPreferences);
                                break;
                            case "appbond":
                                mqttHandler.appbond(message,sharedPreferences);
                                break;
                            case "bind":
                                mqttHandler.bind(message,sharedPreferences);
                                break;
                            case "unbind":
                                mqttHandler.unbind(message,sharedPreferences);
                                break;
                            case "appQueryBond":
                                mqttHandler.appQueryBond(message,sharedPreferences);
                                break;
                            case "renameUser":
                                mqttHandler.renameUser(message,sharedPreferences);
                                break;
                            case "isbond":
                                mqttHandler.isbond(message,sharedPreferences);
                                break;
                            case "videoCall":
                                // Only videoCall, appregister and applogin also receive the saved
                                // context.
                                mqttHandler.video_call(message,sharedPreferences,context);
                                break;
                            case "appregister":
                                mqttHandler.appregister(message,sharedPreferences,context);
                                break;
                            case "applogin":
                                mqttHandler.applogin(message,sharedPreferences,context);
                                break;

                            case "checktoken":
                                mqttHandler.checktoken(message,sharedPreferences);
                                break;
                            case "getAppVersion":
                                mqttHandler.getAppVersion(message,sharedPreferences);
                                break;

                        }
                        break;
                }
            }

        };
    }

}
