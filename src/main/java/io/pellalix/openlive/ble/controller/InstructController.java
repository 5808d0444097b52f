/*
 * Dispatches replies from a BLE lock. handleInstruct checks a CRC over the raw bytes, splits the
 * hex string into a six-character command, a payload and a four-character CRC, and calls the
 * handler registered for that command in the constructor. Handlers read little-endian hex fields
 * from the payload, store results in the "video" SharedPreferences, broadcast intents, publish
 * over MQTT or open settings popups. The user-list and record reads are chains: each reply stops
 * the BLE resend timer, then a worker thread starts it again with the next request, using the
 * shared fields pendingUserIds, users, records and nextRecordIndex. A user-list read needs
 * SeachUser1, SeachUser2 and SeachUser3 in that order, and then a run of GetUser replies.
 */
package io.pellalix.openlive.ble.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;

import io.pellalix.openlive.Dialog.SetDelaySleep;
import io.pellalix.openlive.Dialog.SetDirt;
import io.pellalix.openlive.Dialog.SetFaceSleep;
import io.pellalix.openlive.Dialog.SetMotor;
import io.pellalix.openlive.Dialog.SetMotorD;
import io.pellalix.openlive.Dialog.SetPry;
import io.pellalix.openlive.Dialog.SetRadar;
import io.pellalix.openlive.Dialog.SetThrehold;
import io.pellalix.openlive.Dialog.SetTongue;
import io.pellalix.openlive.Dialog.SetVoice;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.BleMainActivity;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.servcice.InitService;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.LockInfo;
import io.pellalix.openlive.poji.RecordResponseData;
import io.pellalix.openlive.poji.UserResponse;
import io.pellalix.openlive.unti.AsyncTaskHandler;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public class InstructController {
    private final String TAG="ctl";
    /**
     * Keyed by the first six hex characters (three bytes) of a frame; filled once in the
     * constructor, and any key not found goes to defaultHandler.
     */
    private Map<String, Consumer<String>> instructMap;
    /**
     * Preference store shared by all handlers, holding keys such as devid, lockname, temp_topic,
     * ble_instruct, battery, version1 and userlistble; ReadDevid opens it again before use.
     */
    private SharedPreferences sharedPreferences;
    //保存锁列表相关
    private Handler handler;
    private Timer timer;
    private ScheduledExecutorService scheduler;
    /**
     * Queue of user ids still to request; SeachUser3 fills it from the user bitmap, and
     * readNextUser removes one id from the head per request.
     */
    private ArrayList<Integer> pendingUserIds = new ArrayList<>();
    /**
     * GetUser appends to this list and SeachUser3 clears it; readNextUser saves it as
     * lockuser_list when the queue is empty.
     */
    private ArrayList<UserResponse.User> users = new ArrayList<>();
    private  int userCount = 0;
    /**
     * GetReocrd appends to this list and NumRecord clears it, so one record read never mixes with
     * an earlier one.
     */
    private  ArrayList<RecordResponseData.Record> records = new ArrayList<>();
    private  int recordCount = 0;
    /**
     * Bound to the main looper so that showToast can be called from BLE callbacks and worker
     * threads.
     */
    private Handler uiHandler;
    /**
     * Gate for the paged user-list read: SeachUser1 sets it, SeachUser2 appends pages only while
     * it is set, and SeachUser3 consumes it.
     */
    private boolean is_read_user=false;

    private int retryCount = 0;
    private final int MAX_RETRY = 3;

    /**
     * NumRecord sets it to the record total, and it is decremented before each request, so records
     * are fetched from index total-1 down towards 0.
     */
    private int nextRecordIndex=0;
    /**
     * Lets AdminRegister send the stored admin frame only once per controller instance; later
     * 200403 replies are only logged.
     */
    private boolean register_flag = true;
private int recordRequestsLeft = 5;
    /**
     * SeachUser3 uses it to run the first user request off the calling thread.
     */
    private AsyncTaskHandler asyncTaskHandler ;

    private final Object syncObject = new Object(); // 共享锁对象


    public InstructController() {
        uiHandler = new Handler(Looper.getMainLooper());
        instructMap = new HashMap<>();
        asyncTaskHandler = new AsyncTaskHandler();
        // The preferences come from IndexActivity's context, so that context must exist when the
        // controller is built.
        sharedPreferences= IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);

        // Each key is the three-byte command prefix as upper-case hex; handleInstruct matches it
        // exactly, so a lower-case prefix would reach defaultHandler.
        instructMap.put("201C01", this::CheckAdmin);
        instructMap.put("202001", this::CheckAdminLogin);
        // Two settings-menu commands share one reply layout; SysMenu and SysMenuFour differ only
        // in which setting codes they handle.
        instructMap.put("200804", this::SysMenu);
        instructMap.put("200806", this::NumRecord);
        instructMap.put("200807", this::SysMenuFour);
        instructMap.put("20080B", this::ReadDevid);
        instructMap.put("A01028", this::DeleUser);
        instructMap.put("A00829", this::SeachUser1);
        instructMap.put("80080F", this::SeachUser2);
        instructMap.put("00080B",this::SeachUser3);
        instructMap.put("20140D", this::GetUser);
        instructMap.put("203003", this::initializeToDefaults);
        instructMap.put("202C06", this::Battry);
        instructMap.put("20080F", this::GetReocrd);
        instructMap.put("A02411", this::Register);
        instructMap.put("300C0C", this::NewUser);
        instructMap.put("202801", this::UpdateAdminPassword);
        instructMap.put("000102",this::BleConnect);
        instructMap.put("A00817",this::Version1);
        instructMap.put("000808",this::Version2);
        instructMap.put("A00838",this::WifiConnnet);
        instructMap.put("200403",this::AdminRegister);

    }

    // 提取指令
    public String getInstruct(String data) {
        return data.substring(0, 6);
    }

    // 提取crc
    public String getcrc(String data) {
        return data.substring(data.length() - 4);
    }

    // 提取数据
    public String getdata(String data) {
        return data.substring(6, data.length() - 4);
    }
    /**
     * Only stops the resend timer, which ends the repeated request that this reply answers; the
     * payload is ignored.
     */
    private void WifiConnnet(String res){
        BluetoothTimerUtil.stopBleTimer();

    }
    /**
     * On the first 200403 reply it resends the frame stored under admin_password every 1000 ms
     * (the default "none" if the key is missing) until a later handler stops the timer.
     */
    private void AdminRegister(String res){
        Log.d(TAG, "AdminRegister==>: " + res);
        if (register_flag){
            register_flag = false;
           String data =  sharedPreferences.getString("admin_password","none");
            Log.d(TAG, "AdminRegister2: ===>" + data);
            BluetoothTimerUtil.startBleTimer(data,1000);
        }

    }
    /**
     * Runs on the connect reply: a frame saved under ble_instruct is sent every 500 ms and its key
     * removed, so it goes out on only one connection; otherwise a fixed query frame is sent every
     * 1000 ms.
     */
    private void BleConnect(String res){
       String data =  sharedPreferences.getString("ble_instruct","none");
        Log.d(TAG, "BleConnect: "+data);
        if(!data.equals("none")){
            BluetoothTimerUtil.startBleTimer(data,500);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("ble_instruct");
            editor.apply();
        }else {
            Log.d(TAG, "BleConnect: 发送是否存在管理员消息");
            BluetoothTimerUtil.startBleTimer("101C00687F",1000);
        }
    }

    // 处理具体的指令
    public void handleInstruct(byte[] data,String instruct) {
        String command = getInstruct(instruct);
        String payload = getdata(instruct);
        int calculatedCrc = CheckCRC16.calculateCRC16(data,data.length);
        if(calculatedCrc==3911){
            Log.d(TAG, "crc16效验成功");
        }else {
            Log.d(TAG, "crc16效验失败");
            return;
        }

Log.d(TAG, "指令是==>" + command+"\t数据是"+payload);
        // getOrDefault needs API 24, so on older devices no handler runs. Handlers run on the
        // caller's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            instructMap.getOrDefault(command, this::defaultHandler).accept(payload);
        }
    }

    // 未知指令不处理
    private void defaultHandler(String data) {
    }
    /**
     * Posts to the main looper because Toast must be shown from a UI thread, and this is called
     * from BLE and worker threads.
     */
    public void showToast(Context context, String message) {
        uiHandler.post(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }
    //修改密码回调
    private void UpdateAdminPassword(String res){
        // The first payload byte is the status; "00" means success, as in most handlers below.
        String state =res.substring(0, 2);
        if(!state.equals("00")){
            showToast(HomeActivity.getAppContext(),"修改失败");
            return;
        }
        showToast(HomeActivity.getAppContext(),"修改成功");
    }

    //删除用户回调
    private void DeleUser(String res){
        // A failed status returns silently; on success the second payload byte goes out as the
        // "type" extra of user_delete.
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
           return;
        }
        Intent intent = new Intent("com.example.user_delete");
        String type =res.substring(2,4);
        intent.putExtra("type",type);
        HomeActivity.getAppContext().sendBroadcast(intent);
    }

    //创建新用户密码/人脸/指纹回调
    private void NewUser(String res){
        //解析用户id
        int user_id = Integer.parseInt( res.substring(4,6)+res.substring(2,4),16);
        Log.d(TAG, "用户id: "+user_id);
        Intent intent = new Intent("com.example.user_add");

        //上传mqtt，服务器绑定用户id
        String uid = String.format("%04d", user_id);
        // No status byte here: the first byte is the credential type. It is parsed as decimal, so
        // "02" becomes "2", and a byte with hex letters such as "0A" throws NumberFormatException.
        String type = res.substring(0, 2);
        String type2 = String.valueOf(Integer.parseInt(type));
        String devid =sharedPreferences.getString("devid","none");
        String lock_name=sharedPreferences.getString("lockname","none");
        Gson gson = new Gson();
        LockInfo lockInfo = new LockInfo(devid,uid,type2, TimeUTil.getFormatTime(),lock_name);
        String message = gson.toJson(lockInfo);
        String topic = "renameUser";
        // The topic is the mq_id resource, then temp_topic, then "/renameUser"; a missing
        // temp_topic puts the literal "none" into it.
        MqttManager.getInstance().publishmessageplus(IndexActivity.getAppContext().getString(R.string.mq_id)+ sharedPreferences.getString("temp_topic","none") + "/" + topic,message);
        Log.d(TAG, "==>NewUser: "+message);

        //创建通知更新ui
        intent.putExtra("type",res.substring(0, 2));
        intent.putExtra("id",""+user_id);
        HomeActivity.getAppContext().sendBroadcast(intent);
    }
    //注册
    private void Register(String res){
        // The timer is stopped before the status check, so a failed registration also ends the
        // resend.
        BluetoothTimerUtil.stopBleTimer();
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }
        // The eight bytes after the status (16 hex characters) become the device id, so the
        // payload must be at least 18 characters.
        String data = res.substring(2, 18);

        //保存devid

        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("devid",data);
        editor.apply();
        showToast(BleMainActivity.getAppContext(),"创建成功,请重新连接蓝牙");
        Log.d(TAG, "8Register: 创建成功");
        Intent intent = new Intent("com.example.go_home_page");
        BleMainActivity.getAppContext().sendBroadcast(intent);

    }

    private void GetReocrd(String res){
       BluetoothTimerUtil.stopBleTimer();
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }
        // The event word is two bytes at payload chars 8-12, low byte first, and its top four bits
        // give the event type. Example: "0010" becomes "1000", which gives bits 0001000000000000
        // and type 1.
        String eventWordHex = res.substring(10, 12)+res.substring(8, 10);
        String eventWordBits = Integer.toBinaryString(Integer.parseInt(eventWordHex, 16));
        // toBinaryString drops leading zeros, so the string is left-padded to 16 bits; without
        // this the top four bits would be read from the wrong position.
        eventWordBits = String.format("%16s", eventWordBits).replace(' ', '0');
        String eventTypeBits = eventWordBits.substring(0, 4);
        int eventType = Integer.parseInt(eventTypeBits, 2);
        Log.d(TAG, eventWordHex +"事件类型: ===============================》"+eventType);
        //事件类型
        String type_state = "";
        // Event types other than 0-2 leave type_state empty, and the record is still stored.
        switch (eventType){
            case 0:
                type_state = "开锁成功";
                break;
            case 1:
                type_state = "已注册";
                break;
            case 2:
                type_state = "已删除";
                break;
        }
        //用户类型
        String uid_type = res.substring(24, 26);
        Log.d(TAG, "用户类型: "+uid_type);
        //用户id
        int user_id = Integer.parseInt( res.substring(28,30)+res.substring(26,28),16);
        Log.d(TAG, "用户id: "+user_id);
        //注册时间
        String time_long = res.substring(12, 24);
        String time = InitService.convertToTimeFormat(time_long);
        Log.d(TAG, "注册时间: "+time);
            //usercode  事件id  用户类型     用户id
        RecordResponseData.Record newRecord = new RecordResponseData.Record("",type_state,""+user_id,""+user_id,uid_type,time);
            records.add(newRecord);
            recordCount++;
// The worker thread waits 180 ms, then asks for the next index or, when the chain ends, saves the
// records.
new Thread(() -> {
    try {
        Thread.sleep(180);
    } catch (InterruptedException e) {
        throw new RuntimeException(e);
    }
    // recordRequestsLeft is decremented here and restored by NumRecord, so each read sends at most five
    // follow-up record requests from this handler. nextRecordIndex counts down towards index 0.
    if(nextRecordIndex>0&&recordRequestsLeft>0){
        --nextRecordIndex;
        --recordRequestsLeft;
        // Index 5 becomes "0005", is sent as "0500", and gives the request "1008050002020500" plus
        // its CRC.
        String indexHex = String.format("%04x", nextRecordIndex);
        String indexLowByteFirst = indexHex.substring(2, 4)+indexHex.substring(0, 2);

        String request = "10080500"+"0202"+indexLowByteFirst;
        BluetoothTimerUtil.startBleTimer(request+CheckCRC16.getcrc16(request),1000);
    }else {

        // Saving and the update_array broadcast happen only when the chain ends, so listeners see
        // a whole batch.
        TimeUTil.saveRecordArray(IndexActivity.getAppContext(),records,"record_list",recordCount);

        Intent intent = new Intent("com.example.update_array");
        BleMainActivity.getAppContext().sendBroadcast(intent);

    }
}).start();
    }
    //获取记录总数量
    private void NumRecord(String res){

        BluetoothTimerUtil.stopBleTimer();
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }

        // The total is two bytes at chars 8-12, low byte first: "0C00" gives "000C", so 12 records
        // and a first request for index 11.
        String countHex = res.substring(10, 12)+res.substring(8, 10);
        //记录总数
        nextRecordIndex = Integer.parseInt(countHex,16);
        // Each read starts afresh: an earlier read's records and page budget are not carried over.
        records.clear();
        recordCount = 0;
        recordRequestsLeft = 5;
        Log.d(TAG, "记录总数为: "+nextRecordIndex);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the same total under "record"; Integer.parseInt is used again here rather than
        // nextRecordIndex.
        editor.putInt("record",Integer.parseInt(countHex,16));
        editor.apply();

        if(nextRecordIndex>0&&recordRequestsLeft>0){
            // This first request uses none of the five-request budget, so one read fetches at most
            // six records, for example indexes 11 down to 6 out of 12.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                --nextRecordIndex;

                String indexHex = String.format("%04x", nextRecordIndex);
                String indexLowByteFirst = indexHex.substring(2, 4)+indexHex.substring(0, 2);
                String request = "10080500"+"0202"+indexLowByteFirst;
                BluetoothTimerUtil.startBleTimer(request+CheckCRC16.getcrc16(request),1000);
            }).start();
        }else {
            // With a total of zero, the empty list is saved and update_array is broadcast at once.
            TimeUTil.saveRecordArray(IndexActivity.getAppContext(),records,"record_list",recordCount);

            Intent intent = new Intent("com.example.update_array");
            BleMainActivity.getAppContext().sendBroadcast(intent);
        }

    }


    private void Battry(String res){
        BluetoothTimerUtil.stopBleTimer();
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }
        // Battery level is the third payload byte in hex: "64" is stored as "100".
        String battry = res.substring(4, 6);

        int battry_i = Integer.parseInt(battry,16);
        Log.d(TAG, "电池电量是 "+battry_i);
        //电池电量
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("battery",""+battry_i);
        editor.apply();
        //MQTT上传
        String message = "{\"devId\":\"" + sharedPreferences.getString("devid", "none") + "\"" + "}";
        String topic = "isbond";
        MqttManager.getInstance().publishmessageplus(BleMainActivity.getAppContext().getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/" + topic, message);

    }
    private void Version1(String res){
        BluetoothTimerUtil.stopBleTimer();
        // Stored with commit, a synchronous write, so the value is there when Version2 reads it on
        // the next frame.
        sharedPreferences.edit().putString("version1",res).commit();

    }
    private void Version2(String res){
        // Joins the two version frames; the feature bytes lie at chars 22-32 of the joined string,
        // hence the 34-character minimum.
        String st = sharedPreferences.getString("version1","");
        st+=res;
        Log.d(TAG, "Version2: "+st);
        if(st.length() < 34) {
            Log.d(TAG, "数据长度不足，无法解析");
            return;
        }
        // 1. 有人脸 2. 有指纹 4. IC卡 8. 密码
        int result = 0;

        // 检查第15个字节
        String substring30_32 = st.substring(30, 32);
        if (!substring30_32.equals("00")) {
            Log.d(TAG, "有人脸识别功能");
            result |= 1; // 设置第一位为1
        } else {
            Log.d(TAG, "无人脸识别功能");
        }

        // 检查第13个字节
        String substring26_28 = st.substring(26, 28);
        if (!substring26_28.equals("00")) {
            Log.d(TAG, "有指纹识别功能");
            result |= 2; // 设置第二位为1
        } else {
            Log.d(TAG, "无指纹识别功能");
        }

        // 检查第11个字节
        String substring22_24 = st.substring(22, 24);
        if (!substring22_24.equals("00")) {
            Log.d(TAG, "有IC卡读头");
            result |= 4; // 设置第三位为1
        } else {
            Log.d(TAG, "无IC卡功能");
        }

        // 检查第12个字节
        String substring24_26 = st.substring(24, 26);
        if (!substring24_26.equals("00")) {
            Log.d(TAG, "有密码功能");
            result |= 8; // 设置第四位为1
        } else {
            Log.d(TAG, "无密码功能");
        }

        // Stores the flags as a decimal string: face and password present but no fingerprint or
        // card gives 1|8 = 9, so "9".
        sharedPreferences.edit().putString("ffip_is_show", String.valueOf(result)).commit();

    }
    //恢复初始
    private void initializeToDefaults(String res){
        // A good reset is only logged; no stored data or cached list is cleared here.
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }
       Log.d(TAG, "恢复出厂设置成功 ");

    }

    //获取用户id回调
    private void GetUser(String res){

        //关闭定时器
        BluetoothTimerUtil.stopBleTimer();
        // The timer is stopped before the status check, so a failed reply ends the user chain with
        // no further requests and without saving.
        Log.d(TAG, "===============>saveLockArray: "+pendingUserIds);
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
           return;
        }
        //用户id
        int user_id = Integer.parseInt(res.substring(4,6)+res.substring(2,4),16);
        Log.d(TAG, "获取用户id===>: "+user_id);
        //用户类型
        String user_type = res.substring(6,8);
        //注册时间
        String rawTime = res.substring(8, 20);
        String registerTime = InitService.convertToTimeFormat(rawTime);

        UserResponse.User newUser =new UserResponse.User(registerTime,""+user_id,""+user_id,user_type);
        users.add(newUser);
        ++userCount;

        // readNextUser runs on a new thread, so the next request comes after this callback
        // returns.
        new Thread(() -> {
            try{
                readNextUser(500);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }).start();
    }

    private void readNextUser(int period) {
        // pendingUserIds is the queue of ids still to fetch. Each call removes the head and asks for it,
        // resent every period ms: id 300 is "012C" and is sent as "2C01". When the queue is empty,
        // the users are saved and the num_open frame is sent instead.
        if (pendingUserIds.size() != 0) {
            String userIdHex = String.format("%04x", pendingUserIds.get(0));
            Log.d(TAG, "GetUser: " + pendingUserIds.get(0));
            pendingUserIds.remove(0);
            String userIdLowByteFirst = userIdHex.substring(2, 4) + userIdHex.substring(0, 2);
            // The request frame is "101402", then the swapped id, then its CRC, resent every
            // period ms until the next GetUser reply stops it.
            BluetoothTimerUtil.startBleTimer("101402" + userIdLowByteFirst + CheckCRC16.getcrc16("101402" + userIdLowByteFirst), period);
        } else {
            TimeUTil.saveLockArray(IndexActivity.getAppContext(), users, "lockuser_list", userCount);
            // When the queue is empty, the frame in the num_open resource is sent every 500 ms
            // instead.
            BluetoothTimerUtil.startBleTimer(IndexActivity.getAppContext().getString(R.string.num_open), 500);
        }
    }

    private void SeachUser1(String res){
        // The flag is set before the status check, so the next pages are accepted even when this
        // one failed.
        is_read_user = true;
        BluetoothTimerUtil.stopBleTimer();
        String state = res.substring(0, 2);
        if(!state.equals("00")) {
            return;
        }
        // The first three payload bytes are skipped; the rest is the first page of the bitmap,
        // stored with commit so SeachUser2 can append to it.
        String data = res.substring(6, res.length());
        sharedPreferences.edit().putString("userlistble", data).commit();

    }
    private void SeachUser2(String res){
        if(!is_read_user){
            return;
        }
        //拼接第二页数据
        String storedPages = sharedPreferences.getString("userlistble", "");

        // An empty page leaves the stored pages as they are, and the read stays open for
        // SeachUser3.
        if(res.equals("")){
            Log.d(TAG, "SeachUser2: 没有数据");
            return;
        }
        String data = storedPages+res;
        sharedPreferences.edit().putString("userlistble", data).commit();

    }
    private void SeachUser3(String res){
        //清空缓存
        users.clear();
        pendingUserIds.clear();
        userCount = 0;
        if(!is_read_user){
            return;
        }
        is_read_user = false;
        //存第三页数据
        String storedPages = sharedPreferences.getString("userlistble", "");

        if(res.equals("")){
            Log.d(TAG, "SeachUser3: 没有数据");
            return;
        }
        String data = storedPages+res;

        Log.d(TAG, "SeachUser3:===========>"+data);
        //清空缓存
        sharedPreferences.edit().putString("userlistble", "").commit();

        // The joined pages become a bit string, and its set bits give the registered ids. The
        // first id is requested here (with no bit set, the empty list is saved and the records
        // are read); GetUser takes the rest one by one.
        String userBits = InitService.hexToBinary(data) ;
        // Posted with no delay; a fixed frame is written straight to the characteristic, then the
        // id queue is built and the first id is requested every 1000 ms.
        asyncTaskHandler.postDelayedTask(() -> {
            try {
                ECBLE.writeBLECharacteristicValue("2004030003005a50",true);
                pendingUserIds =InitService.checkRegisteredBits(userBits);
                readNextUser(1000);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, 0);
    }


    //设备读取回调
    public void ReadDevid(String res){
        // Opens the same "video" preferences again from IndexActivity's context and replaces the
        // field.
        sharedPreferences= IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
        Log.d(TAG, "ReadDevid: "+res);
        boolean state = res.substring(0, 2).equals("00");
        // The device id is read from chars 6-22 before the status check, so a short payload throws
        // even on failure.
        String data = res.substring(6, 22);
        // The read_battery frame is started whether or not the read succeeded.
        BluetoothTimerUtil.startBleTimer(IndexActivity.getAppContext().getString(R.string.read_battery),1000);
        if(!state){
            //读取失败
            Log.d(TAG, "读取失败");
        }else{
            //读取成功
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("devid",data);
            editor.apply();
            Log.d(TAG, "读取成功");
        }
    }
    public void CheckAdmin(String res){
        BluetoothTimerUtil.stopBleTimer();
        // Extra is_admin is the string "0" when an admin exists and "1" when none does (the
        // listener shows the create prompt).
        Intent intent =  new Intent("com.example.is_admin");
        Log.d(TAG, "CheckAdmin: "+res);
        if(InitService.ISCheckAdmin(res)){
            // 存在管理员 不弹窗
            intent.putExtra("is_admin","0");
            Log.d(TAG, "存在管理员");
        }else{
            // 不存在管理员 弹窗
            intent.putExtra("is_admin","1");
            Log.d(TAG, "不存在管理员");
        }
        BleMainActivity.getAppContext().sendBroadcast(intent);

    }
    /**
     * Sends admin_login with an int extra: 0 when InitService.ISCheckAdmin accepts the reply, 1
     * otherwise, plus a "wrong password" toast.
     */
    public void CheckAdminLogin(String res){

        BluetoothTimerUtil.stopBleTimer();
        Log.d(TAG, "CheckAdmin: "+res);
        if(InitService.ISCheckAdmin(res)){
            // true存在管理员
            Intent intent =  new Intent("com.example.admin_login");
            intent.putExtra("login",0);
            Log.d(TAG, "蓝牙登入成功");
            BleMainActivity.getAppContext().sendBroadcast(intent);

        }else{
            // false不存在管理员
            Intent intent =  new Intent("com.example.admin_login");
            intent.putExtra("login",1);
            BleMainActivity.getAppContext().sendBroadcast(intent);
            showToast(BleMainActivity.getAppContext(),"密码错误");
        }
    }


    //设备设置菜单回调
    public void SysMenu(String res){
        // Byte 0 is the status, byte 1 says whether the reply carries a value (only "00" does),
        // and byte 2 is the setting code.
        boolean state = res.substring(0, 2).equals("00");

        boolean carriesValue = res.substring(2,4).equals("00");
        String setting =res.substring(4,6);
        // A reply with no value is the result of a change, so only a success or failure toast is
        // shown.
        if(!carriesValue){
            if(state){
                Log.d(TAG, "修改成功");
                showToast(HomeActivity.getAppContext(),"修改成功");
            }
            else {
                Log.d(TAG, "失败成功");
                showToast(HomeActivity.getAppContext(),"修改失败");
            }

        }else{
            //设置成功
            switch (setting){
                case "03":
                    //设置语音
                    Voice(res);
                    break;
                case "07":
                    //设置开关左右
                    Dir(res);
                    break;
                case "0A":
                    //设置防撬
                    Pry(res);
                    break;
                case "0B":
                    //设置延时
                    Delay(res);
                    break;
                case "0C":
                    //设置人脸休眠时间
                    FaceTime(res);
                    break;
                case "0D":
                    //设置马达力矩
                    Motor(res);
                    break;

            }


        }
    }
    /**
     * Uses the same layout as SysMenu, for sensor range, motor stall current, stall timeout and
     * latch rebound settings.
     */
    public void SysMenuFour(String res){
        boolean state = res.substring(0, 2).equals("00");

        boolean carriesValue = res.substring(2,4).equals("00");
        String setting =res.substring(4,6);
        if(!carriesValue){
            if(state){
                Log.d(TAG, "修改成功");
                showToast(HomeActivity.getAppContext(),"修改成功");
            }
            else {
                Log.d(TAG, "失败成功");
                showToast(HomeActivity.getAppContext(),"修改失败");
            }

        }else{
            //设置成功
            switch (setting){
                case "09":
                    //设置感应器感应范围
                    Rador(res);
                    break;
                case "0E":
                    //设置马达堵转电流阈值
                    Threhold(res);
                    break;
                case "0F":
                    //设置马达堵转超时
                    MotorD(res);
                    break;
                case "10":
                    //设置门锁舌回弹时间
                    Tongue(res);
                    break;

            }


        }
    }
    public void Motor(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Byte 3 is the torque level 0-2 and is passed to SetMotor as is; any other value is
            // only logged.
            String mode = res.substring(6, 8);
            if(mode.equals("00")){
                Log.d(TAG, "扭力小"  );
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetMotor(HomeActivity.getAppContext(),0)).show();
            }else if(mode.equals("01")){
                Log.d(TAG, "扭力中"  );
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetMotor(HomeActivity.getAppContext(),1)).show();
            }else if(mode.equals("02")){
                Log.d(TAG, "扭力大"  );
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetMotor(HomeActivity.getAppContext(),2)).show();
            }else {
                Log.d(TAG, "指令错误"  );
            }
        }
    }
    public void Pry(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Byte 3 gives the anti-pry state 0 or 1 for SetPry; any other value is only logged.
            String mode = res.substring(6, 8);
            if(mode.equals("00")){
                Log.d(TAG, "防撬开关现在禁用"  );

                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetPry(HomeActivity.getAppContext(),0)).show();

            }else if(mode.equals("01")){
                Log.d(TAG, "防撬开关已经开启"  );
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetPry(HomeActivity.getAppContext(),1)).show();

            }else {
                Log.d(TAG, "指令错误"  );
            }
        }
    }
    public void Dir(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Byte 3 gives the opening direction, 0 for left and 1 for right, for SetDirt.
            String mode = res.substring(6, 8);
            if(mode.equals("00")){
                Log.d(TAG, "左开"  );

                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetDirt(HomeActivity.getAppContext(),0)).show();

            }else if(mode.equals("01")){
                Log.d(TAG, "右开"  );
                new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetDirt(HomeActivity.getAppContext(),1)).show();


            }else {
                Log.d(TAG, "指令错误"  );
            }
        }
    }
    public void Voice(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Parsed as decimal, not hex: "10" gives 10, and a byte such as "0A" throws
            // NumberFormatException.
            int level = Integer.parseInt(res.substring(6, 8));
            //弹出页面
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetVoice(HomeActivity.getAppContext(),level)).show();


        }
    }
    public void FaceTime(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Hex byte: "1E" gives a face sleep time of 30.
            int sleepTime =   Integer.parseInt(res.substring(6, 8),16);
            //弹出页面
            Log.d(TAG, "人脸休眠时间为"+sleepTime);
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetFaceSleep(HomeActivity.getAppContext(),sleepTime)).show();


        }
    }
    public void Rador(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Two-byte threshold, low byte first: "F401" gives 0x01F4 = 500.
            int threshold =   Integer.parseInt(res.substring(8, 10)+res.substring(6, 8),16);
            // Only the byte 9B at chars 10-12 gives state 0; any other value gives state 1.
            boolean radarOff = res.substring(10, 12).equals("9B");
            //弹出页面
            Log.d(TAG, "检测阈值"+threshold);
            int radarState = 1;
            if(radarOff){
                radarState = 0;
            }
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetRadar(HomeActivity.getAppContext(),radarState,threshold)).show();


        }
    }

    public void Delay(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // One hex byte: "05" gives a delay of 5, which is passed to SetDelaySleep.
            int delay =   Integer.parseInt(res.substring(6, 8),16);
            //弹出页面
            Log.d(TAG, "延时关锁为"+delay);
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetDelaySleep(HomeActivity.getAppContext(),delay)).show();

        }
    }
    public void Tongue(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // One hex byte for the latch rebound time, passed to SetTongue.
            int reboundTime =   Integer.parseInt(res.substring(6, 8),16);
            //弹出页面
            Log.d(TAG, "锁舌回弹为"+reboundTime);
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetTongue(HomeActivity.getAppContext(),reboundTime)).show();

        }
    }
    public void MotorD(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Two bytes, low byte first: "E803" gives 0x03E8 = 1000 for SetMotorD.
            int timeout =   Integer.parseInt(res.substring(8, 10)+res.substring(6, 8),16);
            //弹出页面
            Log.d(TAG, "马达堵转超时"+timeout);
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetMotorD(HomeActivity.getAppContext(),timeout)).show();

        }
    }
    public void Threhold(String res){
        boolean state = res.substring(0, 2).equals("00");//判断结果

        if(state){
            // Two bytes, low byte first, as in Rador and MotorD, passed to SetThrehold.
            int threshold =   Integer.parseInt(res.substring(8, 10)+res.substring(6, 8),16);
            //弹出页面
            Log.d(TAG, "马达堵转电流阈值"+threshold);
            new XPopup.Builder(HomeActivity.getAppContext()).asCustom(new SetThrehold(HomeActivity.getAppContext(),threshold)).show();

        }
    }
}
