/*
 * Lists the device ids bound to the user and lets them add new ones over MQTT. onCreate stores the
 * activity in a static field and registers two app-local broadcast receivers. It then publishes a
 * /getappbond request carrying the stored phone. The bond receiver appends the ids it gets from
 * "data_array" to dataItems. The Add dialog publishes a Bond to /appbond and appends the id at
 * once. A "com.example.vedio" broadcast asks for confirmation before opening MainActivity. Both
 * receivers are unregistered in onDestroy.
 */
package io.pellalix.openlive.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.Bond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BondActivity extends AppCompatActivity {
    private MqttManager manager;

    private DataAdapter dataAdapter;

    /**
     * This list is passed to DataAdapter. The Add dialog and the bond receiver both change it, and
     * each change is followed by notifyDataSetChanged.
     */
    private List<String> dataItems = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * onCreate assigns the activity to this field, and getAppContext returns it. It holds the most
     * recently created instance.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bond_dev);
        appContext = this;
        manager = MqttManager.getInstance();
        recyclerView = findViewById(R.id.recyclerView);
        dataAdapter = new DataAdapter(dataItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(dataAdapter);


        // The Add dialog captures this same preferences object. It reads temp_topic and phone
        // again when clicked, so values saved after onCreate are used.
        SharedPreferences sharedPreferences = getSharedPreferences("video", MODE_PRIVATE);
        IntentFilter filter = new IntentFilter("com.example.bond");
        // Because the receiver is registered as not exported, broadcasts from other apps are not
        // delivered. Each registration here is paired with an unregisterReceiver call in
        // onDestroy.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter videoCallFilter = new IntentFilter("com.example.vedio");
        ContextCompat.registerReceiver(this, videoCallReceiver, videoCallFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        Log.d("lzx", "bond===>onCreate: "+sharedPreferences.getString("temp_topic","none"));
        // The payload is {"phone":"<phone>"}. If no temp_topic or phone is stored, "none"
        // goes into the topic or the payload.
        manager.publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic","none") + "/getappbond", "{" +
                "\"phone\":\"" + sharedPreferences.getString("phone","none") + "\""+
                "}");




        Button addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 创建一个AlertDialog来获取用户输入
                AlertDialog.Builder builder = new AlertDialog.Builder(BondActivity.this);
                builder.setTitle("Add New Data");

                EditText inputEditText = new EditText(BondActivity.this);
                builder.setView(inputEditText);

                builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String devId = inputEditText.getText().toString();
                        // Empty input does nothing. Duplicates are not checked, so adding an id
                        // twice publishes twice and lists it twice.
                        if (!devId.isEmpty()) {
                            String phone = sharedPreferences.getString("phone", "none");
                            String tempTopic = sharedPreferences.getString("temp_topic", "none");
                            Bond bond = new Bond(devId, phone);
                            // The topic is mq_id + temp_topic + "/appbond", and the body is the
                            // Bond converted to JSON by Gson.
                            manager.publishmessageplus(getString(R.string.mq_id) + tempTopic + "/appbond", new Gson().toJson(bond));

                            // The id is shown before any reply arrives. The receiver later appends
                            // without clearing, so an id that also comes back in data_array
                            // appears twice.
                            dataItems.add(devId);
                            dataAdapter.notifyDataSetChanged();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.bond".equals(intent.getAction())) {

                Bundle bundle = intent.getExtras();
                // A missing bundle or a missing array skips the list update, but the toast below
                // is still shown.
                if (bundle != null && bundle.getStringArray("data_array") != null) {
                    List<String> stringList = Arrays.asList(bundle.getStringArray("data_array"));
                    dataItems.addAll(stringList);
                    Log.d("DataItems",dataItems.toString());
                    dataAdapter.notifyDataSetChanged();
                }
                Toast.makeText(BondActivity.this,"绑定成功",Toast.LENGTH_SHORT).show();
            }
        }
    };

    private BroadcastReceiver videoCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Asks for confirmation. OK opens MainActivity and Cancel only closes the dialog.
            if ("com.example.vedio".equals(intent.getAction())) {
                // 创建AlertDialog.Builder对象
                AlertDialog.Builder builder = new AlertDialog.Builder(BondActivity.this);

// 设置对话框的标题和消息内容
                builder.setTitle("提示")
                        .setMessage("这是一个弹出窗口示例。");

// 设置确定按钮的点击事件
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    // Opens MainActivity on top of this screen. This activity is not finished, so
                    // it stays on the back stack.
                    public void onClick(DialogInterface dialog, int which) {
                        // 处理确定按钮点击事件
                        Intent intent = new Intent(BondActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                });

// 设置取消按钮的点击事件
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Does nothing itself; the dialog closes when either of its buttons is
                    // clicked.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

// 创建并显示AlertDialog对象
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 在销毁 Activity 时注销接收器
        if (receiver != null) {
            // Both receiver fields are set when the object is built, so these null checks always
            // pass. Each call undoes one registration from onCreate.
            unregisterReceiver(receiver);
        }
        if (videoCallReceiver != null) {
            unregisterReceiver(videoCallReceiver);
        }
    }
}
