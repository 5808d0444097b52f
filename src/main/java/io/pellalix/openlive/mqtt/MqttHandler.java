/*
 * Handles incoming JSON message strings, one public method per message kind. Most methods parse
 * the text with the shared Gson into one of the nested response classes, then store fields in the
 * caller's SharedPreferences, show a toast, or send a broadcast Intent with a fixed action for a
 * screen to react to. The three query handlers skip parsing and store the raw text. Each broadcast
 * is sent through a context passed in or through the static application context of a named
 * activity class. renameUser alone sends a follow-up message, through MqttManager.
 */
package io.pellalix.openlive.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.BleMainActivity;
import io.pellalix.openlive.poji.QueryRecord;
import io.pellalix.openlive.poji.VideoCall;
import io.pellalix.openlive.ui.BondActivity;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.ui.RegisterActivity;
import io.pellalix.openlive.unti.MyUtilClass;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

/**
 * Holds no instance state and the constructor does nothing, so any number of instances behave the
 * same.
 */
public class MqttHandler {
    /**
     * One Gson shared by every instance; each handler maps JSON keys onto a nested class's fields
     * by name.
     */
    private static Gson gson = new Gson();
    private static final String TAG = "dev_test";


    public MqttHandler() {

    }

    /**
     * Only writes a fixed debug line, which confirms that dispatch reached this object.
     */
    public void test() {
        Log.d(TAG, "test212: 订阅测试成功");
    }


    /**
     * The login broadcast is always sent; only a success adds the int extra "login"=1, so
     * receivers tell outcomes apart by that extra. Example:
     * {"errCode":"0","appId":"a1","phone":"p","usertoken":"t"} stores three preferences and
     * broadcasts with login=1, while {"errCode":"3"} shows the failure toast and broadcasts with
     * no extra.
     */
    public void applogin(String msg, SharedPreferences sharedPref, Context c) {
        LoginResponse lg = null;
        Intent intent = new Intent("com.example.login");
        try {
            lg = gson.fromJson(msg, LoginResponse.class);
            Log.d(TAG, "applogin: " + lg);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        Log.d(TAG, "登入成功" + lg);
        // errCode is compared as text, so only the exact string "0" counts as success.
        if (!lg.getErrCode().equals("0")) {
            Log.d(TAG, "applogin: 登录失败");
            Toast.makeText(c, "登录失败", Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            intent.putExtra("login", 1);
            editor.putString("appId", lg.getAppId());
            editor.putString("phone", lg.getPhone());
            editor.putString("usertoken", lg.getUsertoken());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a receiver reading these keys after the broadcast sees the new
            // values.
            editor.apply();
        }
        // Sent through LoginActivity's static context rather than the context passed in.
        LoginActivity.getAppContext().sendBroadcast(intent);

    }

    /**
     * Ignores both arguments: it always shows the welcome toast and sends the same action as
     * applogin, without the "login" extra.
     */
    public void token_login(String msg, SharedPreferences sharedPref) {
        Log.d(TAG, "token_login: 123");
        Toast.makeText(LoginActivity.getAppContext(), "欢迎回来", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent("com.example.login");
        LoginActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Stores the parsed channel under the channel-name key, then broadcasts through the passed
     * context; the broadcast itself carries no data, so receivers read the key.
     */
    public void video_call(String msg, SharedPreferences sharedPref, Context c) {
        VideoCall vc = null;
        try {
            vc = gson.fromJson(msg, VideoCall.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        Log.d(TAG, String.valueOf(vc));
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("agoraAccessChannelName", vc.getChannel());
        editor.apply();
        // Reads the key straight back; apply() has already updated memory, so this shows the new
        // channel.
        Log.d(TAG, "channel:" + sharedPref.getString("agoraAccessChannelName", "none"));
        Intent intent = new Intent("com.example.vedio");
        c.sendBroadcast(intent);
    }

    /**
     * Only errCode "0" broadcasts, through the passed context. Example: "101" shows the toast
     * saying the user name is already registered and sends nothing; "106" does the same for the
     * phone number, and any other code gets the unknown-reason toast.
     */
    public void appregister(String msg, SharedPreferences sharedPref, Context c) {
        LoginResponse lg = null;
        try {
            lg = gson.fromJson(msg, LoginResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        Intent intent = new Intent("com.example.register");
        if (lg.getErrCode().equals("0")) {
            Log.d(TAG, "appregister: 注册成功");
            c.sendBroadcast(intent);

        } else if (lg.getErrCode().equals("106")) {
            Toast.makeText(RegisterActivity.getAppContext(), "注册失败:用户手机号已经被注册", Toast.LENGTH_SHORT).show();
        } else if (lg.getErrCode().equals("101")) {
            Toast.makeText(RegisterActivity.getAppContext(), "注册失败:用户用户名已经被注册", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(RegisterActivity.getAppContext(), "注册失败:未知原因", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports failure only; a "0" reply produces no toast and no broadcast.
     */
    public void appbond(String msg, SharedPreferences sharedPref) {
        LoginResponse lg = null;
        try {
            lg = gson.fromJson(msg, LoginResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        if (!lg.getErrCode().equals("0")) {
            Toast.makeText(BondActivity.getAppContext(), "绑定失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On "0", the bond list travels as a String array under "data_array" in the Intent's extras;
     * any other code only shows a toast.
     */
    public void getappbond(String msg, SharedPreferences sharedPref) {
        RecordResponse rec = null;
        try {
            rec = gson.fromJson(msg, RecordResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        if (!rec.getErrCode().equals("0")) {
            Toast.makeText(BondActivity.getAppContext(), "获取失败", Toast.LENGTH_SHORT).show();
        } else {
            // Concatenating a Java array prints its type and hash code, not its items.
            Log.d(TAG, "getappbond: " + rec.getBondList());
            Intent intent = new Intent("com.example.bond");
            Bundle bundle = new Bundle();
            bundle.putStringArray("data_array", rec.getBondList());
            intent.putExtras(bundle);
            BondActivity.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * Only errCode "15" is handled as an expired token: toast plus broadcast, preferences
     * untouched. Every other code, "0" or not, rewrites appId and phone; the stored usertoken is
     * left as it was.
     */
    public void checktoken(String msg, SharedPreferences sharedPref) {
        LoginResponse lg = null;
        try {
            lg = gson.fromJson(msg, LoginResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        Log.d(TAG, "登入成功" + lg);

        if (lg.getErrCode().equals("15")) {
            Toast.makeText(IndexActivity.getAppContext(), "身份验证信息失效，请重新登录", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "checktoken: 用户token过期");
            Intent intent = new Intent("com.example.checktoken");
            IndexActivity.getAppContext().sendBroadcast(intent);
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("appId", lg.getAppId());
            editor.putString("phone", lg.getPhone());
            editor.apply();
        }
    }

    public void setchannel(String msg, SharedPreferences sharedPref) {
        ChannelResponse cr = null;
        try {
            cr = gson.fromJson(msg, ChannelResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        // Preferences are written, and the call announced, only when parsing produced an object.
        if (cr != null) {
            // The three keys hold the app id, access token and channel name that the call screen
            // reads after the broadcast.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("privateAppId", cr.getAppid());
            editor.putString("agoraAccessToken", cr.getToken());
            editor.putString("agoraAccessChannelName", cr.getChannelName());
            Log.d(TAG, "==>" + cr.getChannelName());
            editor.apply();
            // The class name of the ComponentName returned here is sent as "key", and the device
            // id as "devid"; the parsed time field is not used.
            ComponentName componentName = MyUtilClass.getCurrentActivity(IndexActivity.getAppContext());
            Intent intent = new Intent("com.example.dev_call2");
            Bundle bundle = new Bundle();
            bundle.putString("key", componentName.getClassName());
            bundle.putString("devid", cr.getDevid());
            intent.putExtras(bundle);
            IndexActivity.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * The raw message is stored unparsed under "record_detail", replacing any earlier one; the
     * broadcast carries nothing, so receivers must read the preference.
     */
    public void queryRecord(String msg, SharedPreferences sharedPref) {
        Log.d(TAG, "查询到事件记录====>" + msg);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("record_detail", msg);
        editor.apply();
        Intent intent = new Intent("com.example.queryRecord");
        IndexActivity.getAppContext().sendBroadcast(intent);
    }


    /**
     * Same pattern as queryRecord, with the raw text stored under "lockuser".
     */
    public void queryUser(String msg, SharedPreferences sharedPref) {
        Log.d(TAG, "查询到用户====>" + msg);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lockuser", msg);
        editor.apply();
        Intent intent = new Intent("com.example.queryUser");
        IndexActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Same pattern again, with the raw text stored under "bond".
     */
    public void appQueryBond(String msg, SharedPreferences sharedPref) {
        Log.d(TAG, "查询到bond====>" + msg);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("bond", msg);
        editor.apply();
        Intent intent = new Intent("com.example.queryBond");
        IndexActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Always broadcasts, through BleMainActivity's context. Example: errCode "0" stores the string
     * "1" under "isbond" and adds int extra 1; any other code stores "0" and extra 0. renameUser
     * later reads this preference.
     */
    public void isbond(String msg, SharedPreferences sharedPref) {
        RecordResponse rc = null;
        try {
            rc = gson.fromJson(msg, RecordResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        Log.d(TAG, "查询到bond====>" + msg);
        Intent intent = new Intent("com.example.isbond");
        SharedPreferences.Editor editor = sharedPref.edit();
        if (rc.getErrCode().equals("0")) {
            editor.putString("isbond", "1");
            editor.apply();
            intent.putExtra("isbond", 1);
        } else {
            editor.putString("isbond", "0");
            editor.apply();
            intent.putExtra("isbond", 0);
        }
        BleMainActivity.getAppContext().sendBroadcast(intent);
    }


    /**
     * Always broadcasts through HomeActivity's context; "unbond" is a String extra ("1" or "0"),
     * unlike the int extra in isbond, so receivers need getStringExtra.
     */
    public void unbind(String msg, SharedPreferences sharedPref) {
        RecordResponse rc = null;
        try {
            rc = gson.fromJson(msg, RecordResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }

        Log.d(TAG, "解除绑定的结果为====>" + msg);
        Intent intent = new Intent("com.example.unbind");
        if (rc.getErrCode().equals("0")) {
            intent.putExtra("unbond", "1");
        } else {
            intent.putExtra("unbond", "0");
        }
        HomeActivity.getAppContext().sendBroadcast(intent);
    }


    /**
     * Only a "0" reply broadcasts; any other code does nothing.
     */
    public void bind(String msg, SharedPreferences sharedPref) {
        RecordResponse rc = null;
        try {
            rc = gson.fromJson(msg, RecordResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        if (rc.getErrCode().equals("0")) {
            Intent intent = new Intent("com.example.connect_wifi");
            HomeActivity.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * On success, republishes a query unless "isbond" is exactly "0"; a missing value reads as
     * "none" and still passes.
     */
    public void renameUser(String msg, SharedPreferences sharedPref) {
        RecordResponse rc = null;
        try {
            rc = gson.fromJson(msg, RecordResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        if (rc.getErrCode().equals("0")) {
            if (!sharedPref.getString("isbond", "none").equals("0")) {
                // A missing "devid" preference sends the text "none" as the device id.
                String devId = sharedPref.getString("devid", "none");
                QueryRecord query = new QueryRecord(devId, "0", "10");
                String queryJson = gson.toJson(query);
                // The topic is the mq_id string resource, then the "temp_topic" preference, then
                // "/queryUser". Example: mq_id "X" and temp_topic "abc" give "Xabc/queryUser";
                // with no temp_topic it becomes "Xnone/queryUser".
                MqttManager.getInstance().publishmessageplus(HomeActivity.getAppContext().getString(R.string.mq_id) + sharedPref.getString("temp_topic", "none") + "/queryUser", queryJson);
            }
        }
    }

    /**
     * Only "0" broadcasts, with the version and its explanation as String extras; other codes are
     * silent.
     */
    public void getAppVersion(String msg, SharedPreferences sharedPref) {
        VersionResponse vr = null;
        try {
            vr = gson.fromJson(msg, VersionResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "json解析异常");
        }
        if (vr.getErrCode().equals("0")) {
            Log.d(TAG, "getAppVersion: ===>" + vr.getVersion());
            Intent intent = new Intent("com.example.version_name");
            intent.putExtra("version_name", vr.getVersion());
            intent.putExtra("version_explanation", vr.getExplanation());
            IndexActivity.getAppContext().sendBroadcast(intent);

        }
    }


    /**
     * Reply shape read by getappbond, isbond, unbind, bind and renameUser; all but getappbond look
     * only at errCode.
     */
    class RecordResponse {
        private String errCode;
        private String[] bondList;

        public RecordResponse(String errCode, String[] bondList) {
            this.errCode = errCode;
            this.bondList = bondList;
        }

        public String getErrCode() {
            return errCode;
        }

        public void setErrCode(String errCode) {
            this.errCode = errCode;
        }

        public String[] getBondList() {
            return bondList;
        }

        public void setBondList(String[] bondList) {
            this.bondList = bondList;
        }

    }

    /**
     * Reply shape read by applogin, appregister, appbond and checktoken; appAccount is never read
     * by any handler here.
     */
    class LoginResponse {
        private String errCode;
        private String appAccount;
        private String phone;
        private String appId;

        private String usertoken;

        /**
         * Leaves out usertoken, so the log calls in applogin and checktoken do not print the
         * token.
         */
        @Override
        public String toString() {
            return "LoginResponse{" +
                    "errCode='" + errCode + '\'' +
                    ", appAccount='" + appAccount + '\'' +
                    ", phone='" + phone + '\'' +
                    ", appId='" + appId + '\'' +
                    '}';
        }

        public LoginResponse(String errCode, String appAccount, String phone, String appId, String usertoken) {
            this.errCode = errCode;
            this.appAccount = appAccount;
            this.phone = phone;
            this.appId = appId;
            this.usertoken = usertoken;
        }

        public String getErrCode() {
            return errCode;
        }

        public void setErrCode(String errCode) {
            this.errCode = errCode;
        }

        public String getAppAccount() {
            return appAccount;
        }

        public void setAppAccount(String appAccount) {
            this.appAccount = appAccount;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getUsertoken() {
            return usertoken;
        }

        public void setUsertoken(String usertoken) {
            this.usertoken = usertoken;
        }
    }

    /**
     * Reply shape read only by setchannel, which copies every field except time.
     */
    public class ChannelResponse {
        private String appid;
        private String token;
        private String channelName;
        private String time;
        private String devid;

        public ChannelResponse(String appid, String token, String channelName, String time, String devid) {
            this.appid = appid;
            this.token = token;
            this.channelName = channelName;
            this.time = time;
            this.devid = devid;
        }

        @Override
        public String toString() {
            return "ChannelResponse{" +
                    "appid='" + appid + '\'' +
                    ", token='" + token + '\'' +
                    ", channelName='" + channelName + '\'' +
                    ", time='" + time + '\'' +
                    ", devid='" + devid + '\'' +
                    '}';
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getDevid() {
            return devid;
        }

        public void setDevid(String devid) {
            this.devid = devid;
        }
    }

    /**
     * Reply shape read only by getAppVersion.
     */
    class VersionResponse {
        private String errCode;
        private String version;
        private String explanation;

        public VersionResponse(String errCode, String version, String explanation) {
            this.errCode = errCode;
            this.version = version;
            this.explanation = explanation;
        }

        public String getErrCode() {
            return errCode;
        }

        public void setErrCode(String errCode) {
            this.errCode = errCode;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getExplanation() {
            return explanation;
        }

        public void setExplanation(String explanation) {
            this.explanation = explanation;
        }
    }
}
