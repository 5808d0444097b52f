/*
 * Main screen after login, shown in one of two modes chosen by the "ble_login" intent extra:
 * Bluetooth login or not. onCreate runs a fixed order: layout and preferences, status-bar padding,
 * binding state and header fragments, bottom navigation, then the broadcast receiver. Each later
 * step reads the views, preferences and ble_login flag set by the earlier ones. Each tab swaps
 * three slots: the header fragment_text, the side fragment_wifi_page and the body
 * fragment_container. A broadcast receiver hands app events to other activities, finishes this
 * one, or merges lock and cloud event records into the "temp_array" preference.
 */
package io.pellalix.openlive.xcx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.agora.openlive.xcx.SysFragment;
import io.pellalix.openlive.Dialog.WifiConnect;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.BleMainActivity;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.poji.RecordResponseData;
import io.pellalix.openlive.ui.BaseActivity;
import io.pellalix.openlive.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    /**
     * Static handle set to this activity in initializeSettings and used as the context for popups.
     * It refers to the most recently created HomeActivity.
     */
    private static Context appContext;
    private TextView top_value; // 设备底部标头
    private String devid;

    private Fragment wifiFragment; // 导航栏WiFi控制界面碎片
    private SharedPreferences sharedPreferences;
    /**
     * True only when the launch intent carries ble_login "1". It picks the header and body
     * fragments for every tab and decides whether the home2 control shows the disconnect dialog.
     */
    private boolean ble_login;
    /**
     * Set to 1 when preferences hold isbond "1", and forced to 1 outside Bluetooth login. While it
     * is not 1, the home tab puts WifiFragment in the side slot.
     */
    private int isbond = 0;  // 设备是否绑定
    private UserFragment userFragment;//用户信息管理碎片

    /**
     * Loading popup shown for ble_login "2". It is kept here so dismissPopupIfNeeded can close it.
     */
    private BasePopupView popupView;

    private BroadcastReceiver receiver;
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("lzx", "Home======> onCreate");
        Log.d("cur_context===>",String.valueOf(getApplicationContext()));
        super.onCreate(savedInstanceState);
        initializeSettings();
        setTop();
        handleDevice_Binding();
        setupBottomNavigation();
        setupBroadcastReceiver();
    }

    private void setupBroadcastReceiver() {
        // 创建意图过滤器以过滤特定消息
        IntentFilter filter = new IntentFilter();
        // The actions are app-defined and the receiver is registered as not exported, so only this
        // app's broadcasts reach it. It stays registered from onCreate until onDestroy.
        filter.addAction("com.example.dev_call2");
        filter.addAction("com.example.unbind");
        filter.addAction("com.example.connect_wifi");
        filter.addAction("com.example.update_array");
        filter.addAction("com.example.disconnect_ble");

        // 创建接收器
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 处理收到的广播
                if(intent != null && "com.example.dev_call2".equals(intent.getAction())){
                    // Acts only when the extra "key" equals this class's full name. MainActivity
                    // is then opened with key "1" and the broadcast's device id.
                    Bundle bundle =intent.getExtras();
                    if(bundle != null){
                        String key = bundle.getString("key");
                        if(key.equals("io.pellalix.openlive.xcx.HomeActivity")){
                            Intent intent1  = new Intent(HomeActivity.this, MainActivity.class);
                            intent1.putExtra("key","1");
                            intent1.putExtra("devid",bundle.getString("devid"));
                            startActivity(intent1);
                        }
                    }
                }else if(intent != null && "com.example.unbind".equals(intent.getAction())){
                    // Reacts only when the extra "unbond" equals "1". It then starts IndexActivity
                    // with FLAG_ACTIVITY_NEW_TASK through the receiver's context and finishes this
                    // screen.
                    String isUnbond = intent.getStringExtra("unbond");
                    if(isUnbond != null && isUnbond.equals("1")){
                        Intent intent1  = new Intent(context, IndexActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//不携带数据启动
                        context.startActivity(intent1);
                        HomeActivity.this.finish();
                    }

                }else if(intent != null && "com.example.connect_wifi".equals(intent.getAction())){
                    // connect_wifi makes the same hand-off to IndexActivity without checking any
                    // extra.
                    Intent intent1  = new Intent(context, IndexActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//不携带数据启动
                    context.startActivity(intent1);
                    HomeActivity.this.finish();
                } else if(intent != null && "com.example.disconnect_ble".equals(intent.getAction())){
                    // Only finishes this screen. It does not call ECBLE or stop the timer itself.
                    Log.d("lzx", "====》: 蓝牙已断开");
                    HomeActivity.this.finish();
                }else if(intent != null && "com.example.update_array".equals(intent.getAction())){
                    Log.d("lzx", "onReceive: =====>update_array_home");
                    // Restarts the shared BLE timer with the dev_version resource and 1000. It
                    // then sends close_page through BleMainActivity's static context.
                    BluetoothTimerUtil.startBleTimer(IndexActivity.getAppContext().getString(R.string.dev_version),1000);

                    Intent intent1 = new Intent("com.example.close_page");
                    BleMainActivity.getAppContext().sendBroadcast(intent1);
                    // Missing keys default to "none", so jsonTorecords always receives a string
                    // rather than null.
                    String recordListJson = sharedPreferences.getString("record_list", "none");
                    RecordResponseData lockRecords =  RecordFragment.jsonTorecords(recordListJson);
                    Log.d("lzx", "lockuserlist: ===>"+recordListJson);

                    String recordDetailJson = sharedPreferences.getString("record_detail", "none");
                    Log.d("lzx", "lockuserlist2: ===>"+recordDetailJson);
                    RecordResponseData record_detail =  RecordFragment.jsonTorecords(recordDetailJson);
                    // 合并两个列表; before the cloud's list has arrived, the lock's records stand alone
                    List<RecordResponseData.Record> combinedRecordList = RecordFragment.mergeAndSortRecords(record_detail == null || record_detail.getRecordList() == null
                            ? new ArrayList<>() : record_detail.getRecordList(), lockRecords.getRecordList());

                    // 将合并后的列表放入新的 RecordResponseData 对象并转为 JSON 保存
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The count is the merged list's length, so a merged list of 5 records is
                    // stored with count 5 and code "0".
                    RecordResponseData combinedRecordResponseData = new RecordResponseData("0", combinedRecordList.size(),combinedRecordList);
                    Log.d("lzx", "home-sum ===>"+combinedRecordResponseData);

                    String json = new Gson().toJson(combinedRecordResponseData);
                    // temp_array is rewritten on every update_array broadcast and removed in
                    // onDestroy, so it holds only the latest merge while this activity exists.
                    editor.putString("temp_array", json).apply();

                }
            }
        };

        // 注册接收器
        ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 初始化设置和数据
     */
    private void initializeSettings() {
        // Set first so that getAppContext callers and the popup builders below get this activity.
        appContext = this;
        ble_login = false;
        setContentView(R.layout.activity_home);
        top_value = findViewById(R.id.home3);
        // Opened through IndexActivity's static context, this is the same "video" file the header
        // fragments read.
        sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
        //acyivity数据处理
        devid = getIntent().getStringExtra("devid");

        findViewById(R.id.fragment_wifi_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the side container opens the WifiConnect popup, whichever fragment
                // fills that slot.
                new XPopup.Builder(getAppContext()).asCustom(new WifiConnect(getAppContext())).show();
            }
        });
        findViewById(R.id.home2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under Bluetooth login, home2 asks for confirmation, then closes the BLE link,
                // stops the timer and finishes. Otherwise it returns to IndexActivity: CLEAR_TOP
                // removes the screens above an existing instance, and SINGLE_TOP reuses that
                // instance instead of creating a new one.
                if(ble_login){
                    new XPopup.Builder(appContext).asConfirm("蓝牙连接断开提示", "即将断开蓝牙连接，请确认操作", new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Log.d("lzx","===>断开蓝牙");
                            ECBLE.closeBLEConnection();
                            BluetoothTimerUtil.stopBleTimer();
                            finish();
                        }
                    }).show();
                }else {
                    Intent intent = new Intent(HomeActivity.this, IndexActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

    }

    /**
     * 处理设备绑定逻辑
     */
    private void handleDevice_Binding() {
        // 读取已保存的设备绑定状态
        if(sharedPreferences.getString("isbond","none").equals("1")){
            this.isbond = 1;
        }
        // 检查 Intent 中是否有有效的设备ID
        if (devid != null && !devid.isEmpty()) {
            // An empty or absent devid leaves the previously saved id in place.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("devid", devid);
            editor.apply();
        }

        // 检查 Intent 中是否有蓝牙登录的标志
        if(getIntent().getStringExtra("ble_login") != null){
            String bleLoginExtra = getIntent().getStringExtra("ble_login");
            if ("1".equals(bleLoginExtra)) {
                this.ble_login = true;
                // 如果弹窗（如加载数据的弹窗）已显示，则关闭它
                dismissPopupIfNeeded();
            } else if ("2".equals(bleLoginExtra)) {
                // 显示加载弹窗
                showLoadingPopup();
            }
        }
        // 设置必要的Fragment
        setupFragments();
    }

    /**
     * 关闭当前打开的弹窗
     */
    private void dismissPopupIfNeeded() {
        if (popupView != null && popupView.isShow()) {
            popupView.dismiss();
        }
    }

    /**
     * 显示加载数据的弹窗
     */
    private void showLoadingPopup() {
        // The popup can't be dismissed by touching outside it, so it stays until code dismisses
        // it.
        popupView = new XPopup.Builder(getAppContext())
                .dismissOnTouchOutside(false)
                .asLoading("正在加载数据")
                .show();
    }

    /**
     * 设置并展示必要的 Fragments
     */
    private void setupFragments() {
        // Under Bluetooth login, the side slot gets WifiFragment while unbound and the header gets
        // BleTopFragment. Otherwise isbond is forced to 1, so the home tab never shows
        // WifiFragment, and the header is TextFragment.
        if (ble_login) {
            if(isbond != 1){
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment fragmentB = new WifiFragment();
                fragmentTransaction.replace(R.id.fragment_wifi_page,fragmentB);
                fragmentTransaction.commit();
            }
            // 显示登录的Fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction headerTransaction = fragmentManager.beginTransaction();

            headerTransaction.replace(R.id.fragment_text,new BleTopFragment());
            headerTransaction.replace(R.id.fragment_text, new BleTopFragment()).commit();

        } else {

            isbond = 1;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction headerTransaction = fragmentManager.beginTransaction();


            headerTransaction.replace(R.id.fragment_text, new TextFragment()).commit();
        }
    }

    /**
     * 设置底部导航
     */
    private void setupBottomNavigation() {
        onNavigationItemSelected();
    }

    private void onNavigationItemSelected(){

        // The first body is a RecordFragment. The listener below is only attached and no tab
        // selection is simulated, so the slots set in setupFragments stay until the user switches
        // tabs.
        Fragment recordFragment  = new RecordFragment();      //事件记录碎片
        /** Home功能屏 */
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        // Fragments read ble_login "1" from their arguments, and arguments must be set before the
        // fragment is committed.
        if(ble_login){
            Bundle bundle = new Bundle();
            bundle.putString("ble_login", "1"); // 标记蓝牙登录状态
            recordFragment.setArguments(bundle); // 将 Bundle 设置到 recordFragment 对象上
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, recordFragment).commit();

        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                Fragment fragment = null;
                Fragment headerFragment = null;

                // Each tab sets the title, a body and a header. The user and system tabs put
                // LeftFragment in the side slot, while the home tab replaces that slot only while
                // unbound and otherwise leaves whatever is there.
                if (itemId == R.id.navigation_home) {
                    top_value.setText("事件记录");
                    fragment = new RecordFragment(); // 首页Fragment
                    headerFragment = ble_login ? new BleTopFragment() : new TextFragment();
                    if(isbond != 1){
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment fragmentB = new WifiFragment();
                        fragmentTransaction.replace(R.id.fragment_wifi_page,fragmentB);
                        fragmentTransaction.commit();
                    }
                } else if (itemId == R.id.navigation_dashboard) {
                    top_value.setText("用户管理");
                    fragment = new UserFragment(); // 用户主界面
                    headerFragment = ble_login ? new UserTypeFrafmenta() : new TextFragment();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragmentB = new LeftFragment();
                    fragmentTransaction.replace(R.id.fragment_wifi_page,fragmentB);
                    fragmentTransaction.commit();

                } else if (itemId == R.id.navigation_notifications) {
                    top_value.setText("系统设置");
                    // The system tab is the only one whose body class also depends on the mode.
                    fragment = ble_login ? new SysFragmentLogin() : new SysFragment();
                    headerFragment = ble_login ? new BleTopSysFragment() : new TextFragment();

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragmentB = new LeftFragment();
                    fragmentTransaction.replace(R.id.fragment_wifi_page,fragmentB);
                    fragmentTransaction.commit();

                }
                // An unknown item id leaves fragment null and returns false, so the item is not
                // shown as selected and nothing is replaced.
                if (fragment != null) {
                    if (ble_login) {

                        Bundle bundle = new Bundle();
                        bundle.putString("ble_login", "1"); // 标记蓝牙登录状态
                        fragment.setArguments(bundle); // 将 Bundle 设置到 fragment 对象上
                    }
                    // Header and body go in two separate transactions, each committed
                    // asynchronously.
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_text,headerFragment).commit();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initUIandEvent() {
        Log.d("lzx", "Home======>initUIandEvent"); // 初始化UI和其他事件
    }

    @Override
    protected void  deInitUIandEvent() {
        finish();
        Log.d("lzx", "Home======>deInitUIandEvent");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("lzx", "Home======>onPause");
    }
    @Override
    protected void onDestroy() {
        Log.d("lzx", "Home======>onDestroy()");
        super.onDestroy();
        // Clears the session keys so the next HomeActivity starts unbound and without stale merged
        // records. devid, battery and the record JSON keys are kept.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ffip_is_show");
        editor.remove("temp_array");
        editor.remove("lockuser_list");
        editor.remove("temp_array_nums");
        editor.remove("temp_array_sums");
        editor.remove("isbond");
        editor.apply();
        finish();
        // Unregisters the receiver from setupBroadcastReceiver, so later broadcasts no longer
        // reach this finished activity.
        unregisterReceiver(this.receiver);
        Log.d("lzx", "Home======>onDestroy: ");
    }
    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 映射顶部菜单xml
        getMenuInflater().inflate(R.menu.top_navigation_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void setTop() {
        // 检查版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pads the root view by the status-bar height so the content starts below the bar. The
            // KITKAT check gates this padding.
            findViewById(R.id.activity_home_id).setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name. If it isn't found the id is
        // 0, the height stays 0 and no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


}
