/*
 * Runs the login screen: it fills in the last saved phone number and password, asks for privacy
 * consent on first launch, and on a valid login press publishes the credentials as JSON over MQTT.
 * The click handler gets no reply itself. The result arrives as a broadcast with action
 * com.example.login, which onCreate registers and deInitUIandEvent unregisters. On success the
 * receiver subscribes to the token and app id topics, opens IndexActivity and closes this screen.
 * All persisted values (credentials, temp_topic, privacy flag) live in the "video" preferences
 * file.
 */
package io.pellalix.openlive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;

import io.pellalix.openlive.Dialog.PrivacyPolicyDialog;
import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.AppUser;
import io.pellalix.openlive.xcx.IndexActivity;

import org.eclipse.paho.client.mqttv3.IMqttClient;

public class LoginActivity extends BaseActivity implements PrivacyPolicyDialog.OnPrivacyPolicyListener {
    /**
     * Static and set in onCreate, so getAppContext returns null until the first onCreate has run.
     */
    private static Context appContext;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button buttonLogin;
    private IMqttClient mqttClient;
    private String temp_topic;
    private Gson gson=new Gson();
    LoadingPopupView loadingPopup;
    Intent forward;
    private SharedPreferences sharedPreferences;
    private Handler handler;
    /**
     * Holds the only path from a sent login request to a result, because the MQTT reply reaches
     * this screen as a broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 如果是自定义的广播则获取消息去修改UI
            if ("com.example.login".equals(action)) {
                Log.d("lzx", "onReceive: 收到登录消息");
                loadingPopup.dismiss();
                // A missing extra defaults to 2, so only an explicit 1 counts as success. Any
                // other value dismisses the spinner and leaves the screen open with no message.
                int loginResult = intent.getIntExtra("login", 2);
                if (loginResult == 1) { // 登录成功
                    Toast.makeText(LoginActivity.this,
                            "登陆成功", Toast.LENGTH_SHORT).show();
                    // Both topics fall back to the literal "none" when the key is absent, and that
                    // string is what gets subscribed.
                    String userToken = sharedPreferences.getString("usertoken", "none");
                    String appId = sharedPreferences.getString("appId", "none");
                    MqttManager.getInstance().subscribe_topic(userToken);
                    MqttManager.getInstance().subscribe_topic(appId);
                    startActivity(forward);
                    finish();

                }
            }
        }
    };
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_login);
        appContext = this;
        sharedPreferences=getSharedPreferences("video", Context.MODE_PRIVATE);

        String showPrivacy = sharedPreferences.getString("show_privacy",  "none");
        // The consent dialog appears only while the show_privacy key is absent.
        if(showPrivacy.equals("none")){
            showPrivacyPolicyDialog(appContext);
        }
        forward = new Intent(LoginActivity.this, IndexActivity.class);
        IntentFilter filter = new IntentFilter("com.example.login");
        //动态注册广播监听事件，点击登录后等待mqtt返回
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        String lastUsername = sharedPreferences.getString("last_username", "");
        String lastPassword = sharedPreferences.getString("last_password", "");
        editTextUsername = findViewById(R.id.UserNameEdit);
        editTextPassword = findViewById(R.id.PassWordEdit);
        editTextUsername.setText(lastUsername);
        editTextPassword.setText(lastPassword);

        buttonLogin = findViewById(R.id.LoginButton);
        // Read once here and empty if unset. Later edits to the preference take effect only after
        // the activity is recreated.
        temp_topic=sharedPreferences.getString("temp_topic", "");
        // Relies on appContext having been set to this activity earlier in onCreate, so these
        // lines must stay in that order.
        loadingPopup = new XPopup.Builder(getAppContext())
                .asLoading("正在登陆中");
        TextView privacyPolicyLink = findViewById(R.id.privacyPolicyLink);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建一个隐式Intent，用于启动一个能够处理链接的应用（如浏览器）
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://203.0.113.10:3501/"));
                startActivity(intent);
            }
        });
        CheckBox privacyPolicyCheckBox = findViewById(R.id.privacyPolicyCheckBox);
        // 为登录按钮添加点击事件
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查复选框是否被选中
                if (!privacyPolicyCheckBox.isChecked()) {
                    // 如果没有选中，显示提示信息
                    Toast.makeText(LoginActivity.this.getApplicationContext(), "请勾选同意隐私政策", Toast.LENGTH_LONG).show();
                } else {
                    String username = editTextUsername.getText().toString();
                    String password = editTextPassword.getText().toString();

                    // 验证电话号码是否是10-13位
                    if (!username.matches("[0-9]{10,13}")) {
                        editTextUsername.setError("手机号格式不正确");
                    } else {
                        // 登录操作
                        loadingPopup.show();
                        //保存上次登录的用户名和密码
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("last_username", username);
                        editor.putString("last_password", password);
                        editor.apply();
                        AppUser user = new AppUser(username,password);
                        String json = gson.toJson(user);
                        // The topic is mq_id, then temp_topic, then "/applogin". With mq_id "app/"
                        // and temp_topic "t1" it becomes "app/t1/applogin"; with temp_topic empty
                        // it becomes "app//applogin".
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + temp_topic + "/applogin", json);

                    }

                }
            }
        });
    }

    @Override

    protected void initUIandEvent() {
        Log.d("lzx","=====>2");
    }
    /**
     * Takes a View so that it can be bound as a layout onClick handler.
     */
    public void onRegisterClick(View view) {
        // 实现注册逻辑
        forwardToRegister();
    }
    /**
     * This activity is not finished, so pressing back on the register screen returns here.
     */
    public void forwardToRegister() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }
    public static Context getAppContext(){
        return appContext;
    }


    @Override

    protected void deInitUIandEvent() {
        // Pairs with the registration in onCreate and should run once for each registration.
        unregisterReceiver(receiver);

    }
    public void showPrivacyPolicyDialog(Context context) {


        // The popup is hosted on IndexActivity's static context, while the dialog receives the
        // passed context and this activity as its listener.
        new XPopup.Builder(IndexActivity.getAppContext())
                .asCustom(new PrivacyPolicyDialog(context,this))
                .show();
    }
    @Override
    public void onReject() {
        Log.d("lzx", "onReject: ");
        // finish() alone would leave the process alive. System.exit ends it so that declining
        // consent quits the app.
        finish();
        System.exit(0);

    }
}
