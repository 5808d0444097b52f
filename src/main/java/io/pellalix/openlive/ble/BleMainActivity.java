/*
 * Scans for nearby Bluetooth LE devices, lists the matching ones and connects to the one the user
 * taps, then runs the lock's admin and login exchange driven by broadcasts. Each onResume clears
 * the lists and starts a chain: permissionsInit, checkAdditionalBluetoothPermissions or the
 * AfterPermissionGranted handlers, openBluetoothAdapter, then startBluetoothDevicesDiscovery.
 * Discovery fills deviceListData, and listRefresh copies the filtered entries into
 * deviceListDataShow every 400 ms for the adapter. After a tap, the receiver registered in
 * onCreate handles is_admin, admin_login, go_home_page and isbond in turn, opens password dialogs,
 * queues instructions through BluetoothTimerUtil and finally opens HomeActivity.
 */
package io.pellalix.openlive.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.pellalix.openlive.Dialog.CheckAdminPassword;
import io.pellalix.openlive.Dialog.NewAdminPassword;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.unti.AsyncTaskHandler;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BleMainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set to the newest instance in onCreate and returned by getAppContext; the receiver and
     * popups build dialogs from it, so it only holds a value after onCreate has run.
     */
    private static Context context;

    private AsyncTaskHandler asyncTaskHandler;

    public static Context getAppContext(){
        return BleMainActivity.context;
    }

    /**
     * Holds whichever password dialog was last opened, either the admin check or the new admin
     * one; the is_admin branch tests it so a second dialog is not stacked, and ble_error and a
     * failed admin login dismiss it.
     */
    BasePopupView basePopupView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("lzx", "Ble===>onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_main);
        // Must exist before any broadcast arrives, since the go_home_page branch and
        // showConnectDialog post their delayed work through it.
        asyncTaskHandler = new AsyncTaskHandler();
        context = this;
        if(receiver != null){
            unregisterReceiver(receiver);
            Log.d("lzx", "onCreate:===>销毁ble监听器");
        }
        // Registered here and unregistered in onDestroy, so these broadcasts are handled for the
        // whole life of the activity, including while it is stopped behind HomeActivity.
        InitReceiver();
        setTop();
        // 进入页面时清除已保存的ble_instruct
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences("video",MODE_PRIVATE).edit();
        editor.remove("ble_instruct");
        editor.apply();
        findViewById(R.id.back_index2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initUi();
    }
    /**
     * Only counts is_admin broadcasts for the log line.
     */
    int is_admin_count = 0;
    private BroadcastReceiver receiver;

    private void InitReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.admin_login"); //管理员密码校验结果
        intentFilter.addAction("com.example.go_home_page");//注册成功，发送登录指令
        intentFilter.addAction("com.example.is_admin");//有无管理员
        intentFilter.addAction("com.example.isbond");//绑定完成，读取用户列表并跳转首页
        intentFilter.addAction("com.example.ble_error");//蓝牙出错时关闭弹窗
        intentFilter.addAction("com.example.close_page");//关闭当前页面
        // One loading popup is shared by all branches of the receiver: admin_login shows it, and a
        // failed login, isbond and both is_admin dialogs dismiss it.
        LoadingPopupView popupView = new XPopup.Builder(BleMainActivity.getAppContext()).asLoading("正在登录中,时间过长需进该页面");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent!=null){
                    String action = intent.getAction();
                    if("com.example.admin_login".equals(action)){
                        popupView.show();
                        // The extra defaults to 3 when absent, which matches neither 0 nor 1, so
                        // the loading popup stays shown and nothing else is sent.
                        if(intent.getIntExtra("login",3)==0){//验证正确
                            // On a correct password the write_devid string resource, read through
                            // IndexActivity's context, is passed to BluetoothTimerUtil with the
                            // value 1000.
                            BluetoothTimerUtil.startBleTimer(IndexActivity.getAppContext().getString(R.string.write_devid), 1000);
                        }else {
                            if(intent.getIntExtra("login",3)==1){
                                popupView.dismiss();
                                Log.d("lzx", "管理员密码验证失败");
                                basePopupView.dismiss();//关闭弹窗
                            }
                        }
                    }else if("com.example.isbond".equals(action)){
                        popupView.dismiss();
                        popupView.dismiss();
                        // Records that bonding completed.
                        isbond = true;
                        BluetoothTimerUtil.startBleTimer(IndexActivity.getAppContext().getString(R.string.read_user_list), 1000);
                        // The extra "ble_login" = "1" goes to HomeActivity; this activity is not
                        // finished here, so it stays below HomeActivity until close_page arrives
                        // or the user leaves.
                        Intent intent1 = new Intent(BleMainActivity.this, HomeActivity.class);//跳转首页
                        intent1.putExtra("ble_login","1");
                        startActivity(intent1);
                    }else if("com.example.go_home_page".equals(action)){
                        Log.d("lzx", "onReceive: 注册成功");
                        // The login frame is built 160 ms after the broadcast, on
                        // asyncTaskHandler.
                        asyncTaskHandler.postDelayedTask(()->{
                            SharedPreferences preferences = getSharedPreferences("video", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Reading and then removing reg_password means a saved registration
                            // password is used for one login frame only; a second go_home_page
                            // broadcast falls back to "none".
                            String password = preferences.getString("reg_password", "none");
                            editor.remove("reg_password").apply();
                            // %02x gives two lowercase hex digits for lengths 0 to 255, for
                            // example 12 becomes "0c"; a length of 256 or more gives three digits.
                            String passwordLengthHex = String.format("%02x", password.length());
                            // The frame is "10", "20", "0d", the current time, the password length
                            // as two hex digits, then the password as hex ASCII. For example, "none" (the
                            // default when nothing was saved) gives length "04".
                            String login3_instruct = "10"+"20"+"0d"+TimeUTil.gettime()+passwordLengthHex+TimeUTil.convertToHexASCII(password);
                            // The CRC is computed over the whole hex string and then appended to
                            // it.
                            String login3_instruct_crc = login3_instruct + CheckCRC16.getcrc16(login3_instruct);//附加CRC校验
                            Log.d("lzx", "登录3===>sent");
                            BluetoothTimerUtil.startBleTimer(login3_instruct_crc, 1200);
                        },160);
                    }else if("com.example.is_admin".equals(action)){//是否是管理员
                        Log.d("lzx", "======="+ (is_admin_count++));
                        // An is_admin broadcast ends the connecting stage, so the progress dialog
                        // is closed before any password dialog opens.
                        hideConnectDialog();
                        Bundle extras = intent.getExtras();
                        // "0" is the default only when the intent has no extras at all; if extras
                        // exist but lack the key, getString returns null and the create-admin
                        // branch runs.
                        String is_admin = "0";
                        if(extras!=null){
                            is_admin = extras.getString("is_admin");
                        }
                        // When a password dialog is already visible, further is_admin broadcasts
                        // return here and change nothing.
                        synchronized(BleMainActivity.class){
                            if(basePopupView!=null){
                                if (basePopupView.isShow()){
                                    return;
                                }
                            }

                            // "0" opens the admin password check; any other value, null included,
                            // asks whether to create an admin.
                            if("0".equals(is_admin)){
                                //弹窗校验管理员密码
                                basePopupView = new XPopup.Builder(IndexActivity.getAppContext()).asCustom(new CheckAdminPassword(BleMainActivity.getAppContext()));
                                if(!basePopupView.isShow()){
                                    basePopupView.show();
                                }
                                popupView.dismiss();
                            }else {
                                //询问是否创建管理员
                                Context appContext = BleMainActivity.getAppContext();
                                // The confirm dialog is not stored in basePopupView, so the isShow
                                // guard above does not see it; only confirming it creates the new
                                // admin password dialog.
                                BasePopupView createAdminConfirm = new XPopup.Builder(appContext).asConfirm("门锁还未启用", "是否创建管理员", new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        basePopupView = new XPopup.Builder(IndexActivity.getAppContext()).asCustom(new NewAdminPassword(BleMainActivity.getAppContext()));
                                        if(!basePopupView.isShow()){
                                            basePopupView.show();
                                        }
                                        popupView.dismiss();
                                    }
                                });
                                createAdminConfirm.show();
                            }
                        }
                    } else if("com.example.ble_error".equals(action)){//蓝牙出错
                        // Only the password dialog is closed here; the loading popup and the
                        // connect dialog are left as they are.
                        if(basePopupView != null && basePopupView.isShow()){
                            basePopupView.dismiss();
                        }
                    }else if("com.example.close_page".equals(action)){
                        Log.d("lzx", "关闭");
                        finish();
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        Log.d("lzx", "Ble===>onDestroy: ");
        super.onDestroy();
        // Pairs with the registration in InitReceiver.
        unregisterReceiver(receiver);
        finish();
    }

    /**
     * One scanned device; id is the key used to merge repeat sightings and to connect, while name
     * and rssi are overwritten in place on each sighting.
     */
    static class DeviceInfo {
        DeviceInfo(String id, String name, String mac, int rssi) {
            this.id = id;
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }

        String id;
        String name;
        String mac;
        int rssi;
    }

    /**
     * deviceListData holds every device found by the scan; deviceListDataShow is the filtered copy
     * bound to the adapter and rebuilt by listRefresh, so only the latter should be changed with a
     * notifyDataSetChanged.
     */
    List<DeviceInfo> deviceListData = new ArrayList<>();
    List<DeviceInfo> deviceListDataShow = new ArrayList<>();
    Adapter listViewAdapter = null;

    void initUi() {
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(0xFF01A4EF);
        // A pull clears both lists, then after one second stops the spinner and reruns the
        // permission chain, which ends by starting discovery again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            deviceListData.clear();
            deviceListDataShow.clear();
            listViewAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
                permissionsInit();
            }, 1000);
        });

        ListView listView = findViewById(R.id.list_view);
        listViewAdapter = new Adapter(this,
                R.layout.list_item,
                deviceListDataShow);

        listView.setAdapter(listViewAdapter);

        // The tapped item comes from deviceListDataShow, the list behind the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            showConnectDialog();
            DeviceInfo item = (DeviceInfo) listView.getItemAtPosition(position);
            // A new connection callback is set on every tap; only the failure case is handled
            // here, with a toast, an alert and a com.example.disconnect_ble broadcast.
            ECBLE.onBLEConnectionStateChange((connected, errCode, errMsg) -> runOnUiThread(() -> {
                if (!connected) {
                    showToast("===蓝牙连接失败===,errCode=" + errCode + ",errMsg=" + errMsg);
                    showAlert("提示", "蓝牙连接失败,errCode=" + errCode + ",errMsg=" + errMsg, () -> {
                    });
                    Intent intent = new Intent("com.example.disconnect_ble");
                    if(getApplicationContext() != null){
                        getApplicationContext().sendBroadcast(intent);
                    }
                }
            }));
            // deviceInfoId is written to the "video" preferences before the connection is started.
            SharedPreferences.Editor editor = getSharedPreferences("video",MODE_PRIVATE).edit();
            editor.putString("deviceInfoId",item.id);
            editor.apply();
            ECBLE.createBLEConnection(this, item.id);
        });

        listRefresh();
    }

    void listRefresh() {

        // The 400 ms delay sets the refresh rate of the shown list.
        new Handler().postDelayed(() -> {
            // A destroyed screen stops the refresh.
            if (isDestroyed()) {
                return;
            }
            deviceListDataShow.clear();
            for (DeviceInfo device : deviceListData) {
                // Only devices whose advertised name starts with "Pellalix" are listed. Devices
                // with no name are always hidden.
                if (device.name != null && (device.name.startsWith("Pellalix")) ) {
                    // New copies are added, so rssi or name changes made in deviceListData by
                    // later sightings show up only at the next refresh.
                    deviceListDataShow.add(new DeviceInfo(device.id, device.name, device.mac, device.rssi));
                }
            }
            listViewAdapter.notifyDataSetChanged();
            // Each run schedules the next one, so the shown list is rebuilt from deviceListData
            // every 400 ms until the screen is destroyed.
            listRefresh();
        }, 400);

    }

    /**
     * Draws one row per device; getView inflates a new view on every call and does not reuse
     * convertView.
     */
    static class Adapter extends ArrayAdapter<DeviceInfo> {
        private final int myResource;

        public Adapter(@NonNull Context context, int resource, @NonNull List<DeviceInfo> listData) {
            super(context, resource, listData);
            this.myResource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            DeviceInfo item = getItem(position);
            String name = "";
            int rssi = 0;
            if (item != null) {
                name = item.name;
                rssi = item.rssi;
            }
            View view = LayoutInflater.from(getContext()).inflate(myResource, parent, false);
            ImageView iv_type = view.findViewById(R.id.iv_type);
            // Empty names and names matching neither "@" plus 10 characters nor "BT_" plus 12
            // characters get the ble icon; names that match one of those two shapes keep the
            // layout's own image.
            if (name == null || name.equals("")) {
                iv_type.setImageResource(R.drawable.ble);
            } else if (!(name.startsWith("@") && name.length() == 11) && !(name.startsWith("BT_") && name.length() == 15)) {
                iv_type.setImageResource(R.drawable.ble);
            }
            ((TextView) view.findViewById(R.id.tv_name)).setText(name);
            ((TextView) view.findViewById(R.id.tv_rssi)).setText(String.format("%d", rssi));
            ImageView iv_rssi = view.findViewById(R.id.iv_rssi);
            // Three signal levels: -41 and above gives s3, -42 to -65 gives s2, lower gives s1;
            // for example -50 fails the first test, passes the second and shows s2.
            if (rssi >= -41) {
                iv_rssi.setImageResource(R.drawable.s3);
            } else {
                if (rssi >= -65) {
                    iv_rssi.setImageResource(R.drawable.s2);
                } else {
                    iv_rssi.setImageResource(R.drawable.s1);
                }
            }

            return view;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("lzx", "Ble===>onResume ");
        // onStop stops discovery, so each return to the screen clears the lists and restarts the
        // permission chain for a fresh scan.
        deviceListData.clear();
        deviceListDataShow.clear();
        listViewAdapter.notifyDataSetChanged();
        permissionsInit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("lzx", "Ble===>onStop ");
        ECBLE.stopBluetoothDevicesDiscovery(this);
    }

    ProgressDialog connectDialog = null;

    /**
     * Shows nothing once the activity is finishing or destroyed; the runnable runs on a new thread
     * when OK is pressed, so any UI work inside it must go through runOnUiThread, as in
     * openBluetoothAdapter.
     */
    void showAlert(String title, String msg, Runnable runnable) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    new Thread(runnable).start();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The dialog object is reused across taps, and each call posts its own 8000 ms timeout that
     * toasts and dismisses if the dialog is still showing; a timeout from an earlier tap can
     * therefore close a dialog opened by a later one.
     */
    void showConnectDialog() {
        if (connectDialog == null) {
            connectDialog = new ProgressDialog(this);
            connectDialog.setMessage("连接中...");
            connectDialog.setCancelable(false);
        }
        connectDialog.show();
        asyncTaskHandler.postDelayedTask(() -> {
            if (connectDialog.isShowing()) {
                showToast("连接超时");
                connectDialog.dismiss();
            }
        }, 8000);
    }

    void hideConnectDialog() {
        if (connectDialog != null) {
            connectDialog.dismiss();
        }
    }

    void showToast(String strInfo) {
        Toast.makeText(this, strInfo, Toast.LENGTH_SHORT).show();
    }

    void openBluetoothAdapter() {
        // The state callback is set before the adapter is opened so the result reaches it; when
        // the adapter is not available, errCode 10001 leads to the Bluetooth settings page after
        // OK, 10002 to the location settings page, and other codes only show the alert.
        ECBLE.onBluetoothAdapterStateChange((available, errCode, errMsg) -> runOnUiThread(() -> {
            if (!available) {
                showAlert("提示", "openBluetoothAdapter error,errCode=" + errCode + ",errMsg=" + errMsg, () -> runOnUiThread(() -> {
                    if (errCode == 10001) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                    if (errCode == 10002) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }));
            }
            else{
                Log.e("openBluetoothAdapter","ok");
                startBluetoothDevicesDiscovery();
            }
        }));
        ECBLE.openBluetoothAdapter(this);
    }

    @SuppressLint("MissingPermission")
    void startBluetoothDevicesDiscovery() {
        // Sightings are merged by deviceId: a known id updates rssi and name, an unknown one is
        // appended.
        ECBLE.onBluetoothDeviceFound((deviceId, name, mac, rssi) -> runOnUiThread(() -> {

            boolean isExist = false;
            for (DeviceInfo item : deviceListData) {
                if (item.id.equals(deviceId)) {
                    item.rssi = rssi;
                    item.name = name;
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                deviceListData.add(new DeviceInfo(deviceId, name, mac, rssi));
            }

        }));
        ECBLE.startBluetoothDevicesDiscovery(this);
    }
    /**
     * These codes select which settings dialog onPermissionsDenied shows and which
     * AfterPermissionGranted method runs.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 0;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;


    /**
     * Without both location permissions a rationale dialog is shown first, and "continue" requests
     * location, plus the three Bluetooth permissions on Android 12 and later, under code 0; cancel
     * only closes the dialog, so scanning does not start.
     */
    void permissionsInit() {
        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        if (!EasyPermissions.hasPermissions(this, perms)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("位置权限请求")
                    .setMessage("该应用需要访问您的位置权限来进行蓝牙扫描，以便检测附近的蓝牙设备。请授权我们使用位置权限。")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] perms =// Android 12 及以上还需申请蓝牙权限
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                            ? new String[]
                                            {
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                    Manifest.permission.BLUETOOTH_SCAN,
                                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                                    Manifest.permission.BLUETOOTH_CONNECT,
                                            }
                                            : new String[]
                                            {
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                            };
                            EasyPermissions.requestPermissions(BleMainActivity.this, "请打开应用的定位权限，以确保蓝牙扫描功能的正常使用。", REQUEST_LOCATION_PERMISSION, perms);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            alertDialog.show();

        } else {
            checkAdditionalBluetoothPermissions();
        }
    }

    /**
     * On Android 12 and later missing Bluetooth permissions are requested under code 1 and the
     * chain resumes in AfterPermissionGrantedBluetooth; otherwise the adapter is opened directly.
     */
    void checkAdditionalBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] perms = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
            if (!EasyPermissions.hasPermissions(this, perms)) {
                EasyPermissions.requestPermissions(this, "请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备", REQUEST_BLUETOOTH_PERMISSION, perms);
                return;
            }
        }
        openBluetoothAdapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what makes onPermissionsDenied and the
        // AfterPermissionGranted methods run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.e("onPermissionsDenied", "requestCode=" + requestCode);
        for (String perm : perms) {
            Log.e("perm:", perm);
        }
        // A denial under either code shows a dialog that sends the user to the app's settings
        // page, with a rationale matching the code.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this).setTitle("提示");
            builder.setRationale("请打开应用的定位权限").build().show();
        }
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this).setTitle("提示");
            builder.setRationale("请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备").build().show();
        }
    }

    /**
     * Runs once everything requested under code 0 is granted; on Android 12 and later any
     * Bluetooth permission still missing is requested under code 1 before the adapter is opened.
     */
    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    private void AfterPermissionGrantedLocation() {
        Log.e("AfterPermissionGranted", "Location");
        // Android 12 及以上还需申请蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] perms = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
            };
            if (!EasyPermissions.hasPermissions(this, perms)) {
                EasyPermissions.requestPermissions(this, "请打开应用的蓝牙权限，允许应用使用蓝牙连接附近的设备", REQUEST_BLUETOOTH_PERMISSION, perms);
                return;
            }
            openBluetoothAdapter();
        }else{
            openBluetoothAdapter();
        }
    }

    @AfterPermissionGranted(REQUEST_BLUETOOTH_PERMISSION)
    private void AfterPermissionGrantedBluetooth() {
        Log.e("AfterPermissionGranted", "Bluetooth");
        openBluetoothAdapter();
    }

    boolean isbond = false;


    /**
     * Pads the root view's top by the status bar height so the content starts below the status
     * bar.
     */
    public void setTop(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View rootView = findViewById(R.id.activity_ble_main_id);
            rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }
    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension; an id of 0 means it was not found, and
        // then no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        } else{
            return 0;
        }
    }



}
