/*
 * Sends a registration request over MQTT: a click packs the phone, account name and password
 * fields into a JSON object and publishes it to a topic made of the mq_id string, the stored
 * temp_topic and "/appregister". The click does not wait for an answer. A receiver registered in
 * onCreate and removed in onDestroy shows a toast and calls finish() when the success broadcast
 * comes.
 */
package io.pellalix.openlive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;

/**
 * Registration form. The reply arrives through MqttHandler.appregister, which broadcasts
 * "com.example.register" on success (this screen then returns to login) and toasts failures here.
 */
public class RegisterActivity extends AppCompatActivity {
    /**
     * Written only in onCreate, so it holds whichever RegisterActivity was created last.
     */
    private static Context appContext;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.register".equals(intent.getAction())) {
                Log.d("lzx", "onReceive: 注册成功");
                Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        appContext = this;
        // temp_topic is read again at each click, so a value stored after the screen opened is
        // still used.
        SharedPreferences sharedPreferences = getSharedPreferences("video", Context.MODE_PRIVATE);
        // Not exported, so only broadcasts sent from inside the app reach it; it is unregistered
        // in onDestroy.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.example.register"), ContextCompat.RECEIVER_NOT_EXPORTED);

        EditText editTextPhone = findViewById(R.id.reg_phone);
        EditText editTextName = findViewById(R.id.reg_name);
        EditText editTextPassword = findViewById(R.id.reg_password);
        findViewById(R.id.reg_button).setOnClickListener(v -> {
            JsonObject user = new JsonObject();
            // Fields are sent as typed, without trimming or checks; empty fields go out as empty
            // strings.
            user.addProperty("phone", editTextPhone.getText().toString());
            user.addProperty("appAccount", editTextName.getText().toString());
            user.addProperty("password", editTextPassword.getText().toString());
            // With no temp_topic stored, the default "" gives the topic mq_id + "/appregister".
            String temp_topic = sharedPreferences.getString("temp_topic", "");
            MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + temp_topic + "/appregister", user.toString());
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
