/*
 * Shows the devices bound to the signed-in user and handles the app's MQTT requests. onCreate
 * first runs initData, which sets the shared preferences, views, broadcast receiver and loading
 * popup. It then runs setupMqttConnection, which picks the topic and saves it as "temp_topic".
 * After that it schedules delayed publishes for a token check and a bond query (both at 1 s) and a
 * version query (at 2 s). The receiver reacts to four broadcast actions: token expiry, bond
 * results read from preferences, a version mismatch, and call requests. items (shown by the
 * adapter) and list (device data) are rebuilt together, so a row position also indexes its device.
 */
package io.pellalix.openlive.xcx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import io.pellalix.openlive.Dialog.OnePassword;
import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.BondListResponse;
import io.pellalix.openlive.poji.ListItem;
import io.pellalix.openlive.ui.BaseActivity;
import io.pellalix.openlive.ui.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import listener.Md5CheckResultListener;

import model.UiConfig;
import model.UpdateConfig;

import update.UpdateAppUtils;

public class IndexActivity extends BaseActivity {

    private static final String TAG = "lzx";

    private SharedPreferences sharedPreferences;
    private BroadcastReceiver receiver;
    /**
     * Holds this activity, not the application context; it is null until initData runs, and
     * getAppContext returns it for popups, toasts and string lookups.
     */
    private static Context appContext;
    /**
     * Either the stored user token or a random UUID, chosen in setupMqttConnection; it forms the
     * middle part of every topic this activity publishes to.
     */
    private String temp_topic;
    private LoadingPopupView loadingPopup;
    private MqttManager manager;
    private RecyclerView recyclerView;
    private ListAdapter adapter;
    private Gson gson = new Gson();
    /**
     * Bond entries kept in the same order as items, so the adapter's click position can be used
     * directly as an index here to get the device id.
     */
    List<BondListResponse.BondItem> list;
    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place rather
     * than replaced, or the RecyclerView would stop seeing updates.
     */
    List<ListItem> items = new ArrayList<>();
    private boolean mRightsPermissed = false;
    private Handler handler = new Handler();

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before setupMqttConnection, because it sets sharedPreferences and
        // appContext, and both are read there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        Log.d("cur_context===>", String.valueOf(getApplicationContext()));

        initData();

        setupMqttConnection();

        // Push and notification setup runs only once "show_privacy" has been stored with any value
        // other than "none"; a missing key falls back to "none" and skips it.
        if (!sharedPreferences.getString("show_privacy", "none").equals("none")) {
            createNotificationChannel();
            PushManager.getInstance().preInit(this);
            PushManager.getInstance().initialize(this);
            // Forwards the push SDK's debug messages to logcat under TAG.
            PushManager.getInstance().setDebugLogger(this, new IUserLoggerInterface() {
                @Override
                public void log(String string) {
                    Log.i(TAG, string);
                }
            });
        }

        // temp_topic is already set by setupMqttConnection at this point; the message goes to
        // mq_id + temp_topic + "/checktoken" with an empty payload.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 检查用户的token是否过期
                MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + temp_topic + "/checktoken", "");
            }
        }, 1000); // Delay in milliseconds (1000ms = 1 second)

        // Runs one second after the token check and bond query, so the version request is sent
        // last.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //请求服务器应用版本
                getServerVersionName();
            }
        }, 2000);

        // Also scheduled at 1 s; that task is what dismisses the loading popup opened in initData.
        queryBondData();

        // A launch from a notification carries "type" = "push"; only then are its call details
        // copied into preferences and the device id handed to checkSelfPermissions.
        Intent intent = getIntent();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (intent != null) {
            // 获取通知的额外数据
            String type = intent.getStringExtra("type");

            // 检查如果是点击通知传递过来的，就触发视频跳转
            if ("push".equals(type)) {
                String appid = intent.getStringExtra("appid");
                String token = intent.getStringExtra("token");
                String channelName = intent.getStringExtra("channelName");
                String devid = intent.getStringExtra("devid");

                // 在这里处理这些信息
                Log.d("MyApp", "App ID: " + appid);
                Log.d("MyApp", "Token received: " + (token != null));
                Log.d("MyApp", "Channel Name: " + channelName);
                Log.d("MyApp", "decid " + devid);

                // apply writes asynchronously, but the in-memory preference values are updated at
                // once, so later reads in this process already see them.
                editor.putString("privateAppId",appid);
                editor.putString("agoraAccessToken",token);
                editor.putString("agoraAccessChannelName",channelName);
                editor.putString("devid",devid);
                editor.apply();

                checkSelfPermissions(devid);
            }
        }

    }

    /**
     * Reads the topic from the "temp_topic" preference rather than the field; both hold the same
     * value after setupMqttConnection, and a missing key would give "none".
     */
    private void getServerVersionName() {
        String topic = getAppContext().getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/getAppVersion";
        MqttManager.getInstance().publishmessageplus(topic, "");
    }

    private void initReceiver() {
        // The receiver is created here but registered later in initData, so initReceiver must be
        // called before that registration.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();

                    // 检查应用的版本是否相匹配
                    if ("com.example.version_name".equals(action)) {
                        //相同什么都不用理会
                        if (!intent.getStringExtra("version_name").equals(getVersionName(appContext))) {
                            //更新
                            String content = "发现新版本" + intent.getStringExtra("version_name");
                            UpdateAppUtils.init(getAppContext());
                            UpdateApp(content, intent.getStringExtra("version_explanation"));
                            Log.d(TAG, intent.getStringExtra("version_explanation"));
                        } else {
                            Log.d(TAG, "onReceive: 版本相同");
                        }
                    }

                    // 检查通知是否是视频请求
                    if ("com.example.dev_call2".equals(action)) {
                        Log.d(TAG, "收到视频");
                        Bundle arguments = intent.getExtras();
                        // The device id comes from the broadcast's extras and is passed to
                        // checkSelfPermissions, the same way as in the notification launch path.
                        checkSelfPermissions(arguments.getString("devid"));
                    }
                    // 检查token是否过期
                    else if ("com.example.checktoken".equals(action)) {
                        Log.d(TAG, "token失效");
                        // An expired token sends the user back to LoginActivity and closes this
                        // screen.
                        Intent login = new Intent(IndexActivity.this, LoginActivity.class);
                        startActivity(login);
                        finish();
                    }
                    // 查询用户绑定的设备
                    else if ("com.example.queryBond".equals(action)) {
                        // The bond data is read from the "bond" preference, not from the intent.
                        // If parsing fails or gives no list, the old rows stay, and
                        // notifyDataSetChanged still runs.
                        String bondJson = sharedPreferences.getString("bond", "none");
                        BondListResponse response = null;
                        try {
                            response = gson.fromJson(bondJson, BondListResponse.class);

                            Log.d(TAG, "applogin: " + response);
                        } catch (Exception e) {
                            Log.d(TAG, "json解析异常");
                        }
                        // 检查 response 和 response.getBondList() 是否为 null
                        if (response != null && response.getBondList() != null) {
                            // list and items are filled in the same loop, so row i always matches
                            // device i; each row shows a fixed lock image and the device name.
                            list = response.getBondList();
                            items.clear();
                            for (BondListResponse.BondItem item : response.getBondList())
                                items.add(new ListItem(R.drawable.lock_image, item.getDevName()));
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

    }

    /**
     * Sets up the update library: a Wi-Fi check, an MD5 check of the download, an always-visible
     * download dialog, and no notification or downloading toast. title and content fill the
     * dialog, and a failed MD5 check only shows a toast.
     */
    public void UpdateApp(String title, String content) {
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setCheckWifi(true);
        updateConfig.setNeedCheckMd5(true);
        updateConfig.setAlwaysShowDownLoadDialog(true);
        updateConfig.setShowNotification(false);
        updateConfig.setShowDownloadingToast(false);
        // [可选]自定义UI配置
        UiConfig uiConfig = new UiConfig();
        uiConfig.setUiType("PLENTIFUL");

        UpdateAppUtils
                .getInstance()
                .apkUrl("http://203.0.113.10:3501/app-release.apk")
                .updateTitle(title)
                .updateContent(content)
                .uiConfig(uiConfig)
                .updateConfig(updateConfig)
                .setMd5CheckResultListener(new Md5CheckResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) {
                            Toast.makeText(appContext,
                                    "Md5检验未通过，请晚些再更新！", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .update();
    }

    public void initData() {
        // Assigned first, because getAppContext is used further down for the loading popup and
        // menu actions.
        appContext = this;
        sharedPreferences = getSharedPreferences("video", Context.MODE_PRIVATE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        list = new ArrayList<>();

        ImageView iconImageView = findViewById(R.id.settings_icon);
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(IndexActivity.this, view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.settings_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // 匿名内部类，处理菜单项点击事件
                        if (menuItem.getItemId() == R.id.index_logout) {
                            Intent intent = new Intent(getAppContext(), LoginActivity.class);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // 取消订阅消息
                            MqttManager.getInstance().unsubscribe(sharedPreferences.getString("appId", ""));
                            Log.d(TAG, "onMenuItemClick: usertoken present: " + !sharedPreferences.getString("usertoken", "").isEmpty());
                            Log.d(TAG, "onMenuItemClick: " + sharedPreferences.getString("appId", ""));

                            editor.remove("usertoken");
                            editor.apply();

                            startActivity(intent);
                            finish();
                        } else if (menuItem.getItemId() == R.id.index_assist) {
                            // The feedback dialog's confirm handler only shows a thank-you toast.
                            new XPopup.Builder(appContext)
                                    .asInputConfirm("意见反馈", "请输入你的宝贵建议"
                                            , new OnInputConfirmListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    Toast.makeText(appContext, "我们已收到你的宝贵建议，并及时做出更改", Toast.LENGTH_LONG).show();
                                                }
                                            })
                                    .show();
                        } else if (menuItem.getItemId() == R.id.index_deactivate_account) {
                            new XPopup.Builder(getAppContext()).asConfirm("注销提醒", "是否注销账号，账号注销后就无法使用", new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // Builds the JSON body {"phone":"<stored phone>"} by string
                                    // concatenation and publishes it to the "/unregister" topic.
                                    // It then clears the token and returns to login, like logout
                                    // but without unsubscribing.
                                    String body = "{\"phone\":" + "\"" + sharedPreferences.getString("phone", "none") + "\"" + "}";
                                    Log.d("LZX", "PHONE" + body);
                                    String topic = getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/unregister";
                                    MqttManager.getInstance().publishmessageplus(topic, body);

                                    Intent intent = new Intent(getAppContext(), LoginActivity.class);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.remove("usertoken");
                                    editor.apply();
                                    startActivity(intent);
                                    finish();
                                }
                            }).show();
                        } else if (menuItem.getItemId() == R.id.index_yszc) {
                            // Opens a fixed web page with ACTION_VIEW in whichever app handles the
                            // link.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://203.0.113.10:3501/"));
                            startActivity(i);
                        }
                        // Returns true for every item, marking the click as handled, including for
                        // ids not matched above.
                        return true;
                    }
                });

                popupMenu.show();
            }
        });


        // RECEIVER_NOT_EXPORTED on registration limits these four actions to broadcasts sent from
        // within this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.dev_call2");
        filter.addAction("com.example.checktoken");
        filter.addAction("com.example.queryBond");
        filter.addAction("com.example.version_name");

        manager = MqttManager.getInstance();

        initReceiver();


        // Shown during setup and dismissed by queryBondData's task after 1 s, whether or not bond
        // data has arrived.
        loadingPopup = new XPopup.Builder(getAppContext()).asLoading("正在加载数据");
        loadingPopup.show();
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ImageView passwordImage = findViewById(R.id.icon_otp);
        adapter = new ListAdapter(items);
        recyclerView.setAdapter(adapter);
        // Passes the tapped device's id to HomeActivity as "devid" and closes this screen.
        adapter.setOnItemClickListener(i -> {
            Intent intent = new Intent();
            intent.setClass(IndexActivity.this, HomeActivity.class);
            intent.putExtra("devid", list.get(i).getDevId());
            startActivity(intent);
            finish();
        });

        findViewById(R.id.creat_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the OnePassword custom popup over this activity.
                new XPopup.Builder(IndexActivity.this)
                        .asCustom(new OnePassword(IndexActivity.this))
                        .show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 创建一个弹窗
        new XPopup.Builder(getAppContext())
                .asConfirm("App即将关闭", "是否退出应用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                })
                .show();
        Log.d(TAG, "onBackPressed: 回退");
    }


    @Override
    protected void initUIandEvent() {
        // Removes the three "temp_array" keys from the "video" preferences.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("temp_array");
        editor.remove("temp_array_nums");
        editor.remove("temp_array_sums");
        editor.apply();
    }

    private void setupMqttConnection() {
        // An empty or missing token gives a fresh random UUID topic on each launch. A stored token
        // such as "abc123" is used as the topic, and the value is saved so other methods can read
        // it from preferences.
        String usertoken = sharedPreferences.getString("usertoken", "");
        if (usertoken.equals(""))
            temp_topic = UUID.randomUUID().toString();
        else
            temp_topic = usertoken;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("temp_topic", temp_topic);
        editor.apply();

        MqttManager.getInstance().Mqtt_connect(sharedPreferences, appContext, temp_topic);
    }

    private void queryBondData() {
        // After 1 s, asks for bond data on mq_id + temp_topic + "/appQueryBond" and closes the
        // loading popup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + temp_topic + "/appQueryBond", "");
                loadingPopup.dismiss();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Index===>onPause:");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Index===>onDestroy");
        super.onDestroy();
        // 在Activity销毁时取消注册BroadcastReceiver
        unregisterReceiver(receiver);
    }

    @Override
    protected void deInitUIandEvent() {
        finish();
    }


    /**
     * Returns the installed package's versionName, or null if the lookup throws.
     */
    public String getVersionName(Context ctx) {
        try {
            String packageName = ctx.getPackageName();
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.d(TAG, "getVersionCode: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private void createNotificationChannel() {
        // 创建通知渠道仅在Android 8.0 (API 级别 26) 及以上需要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Notifications posted to the id "io_pellalix_openlive_bell" use this high-importance
            // channel.
            NotificationChannel channel = new NotificationChannel("io_pellalix_openlive_bell", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public boolean areNotificationsEnabled(Context context) {
        // Reports whether the user allows notifications for this app, using the compat manager so
        // it also works below API 26.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }
}
