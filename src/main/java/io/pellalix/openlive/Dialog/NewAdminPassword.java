/*
 * Bottom popup that sets a new six-character admin password and resets state tied to it. Once the
 * field holds exactly six characters, OK does three things in order. It publishes an MQTT
 * clearUser message with the stored device id. It hands a fixed Bluetooth frame with the current
 * time and a CRC16 to BluetoothTimerUtil. It saves the password in the "video" preferences, both
 * as typed and as a framed hex string with its own CRC. sharedPreferences is only assigned in
 * onCreate, so the click handler relies on onCreate having run. The popup stays open after OK.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.xcx.IndexActivity;

public class NewAdminPassword extends BottomPopupView {

    private EditText passwordEditText;
    private ImageView showPasswordCheckBox;
    private boolean isPasswordVisible = false; // 记录当前密码是否处于显示状态
    private TextView cannel;
    private Button bt_ok;

    /**
     * Opened on the "video" file through IndexActivity's context. It supplies temp_topic for the
     * MQTT topic and receives both stored passwords.
     */
    private SharedPreferences sharedPreferences;
    public NewAdminPassword(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        passwordEditText=findViewById(R.id.new_passwordEditText);
        showPasswordCheckBox=findViewById(R.id.new_showPasswordCheckBox);
        cannel=findViewById(R.id.new_mima_cannel);
        bt_ok=findViewById(R.id.bt_new_password);
        sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
        // Stays disabled until the watcher sees exactly six characters.
        bt_ok.setEnabled(false);
        cannel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // OK is enabled only at exactly six characters, so the click handler can take the
            // length as six.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 监听文本变化，可以在这里检查当前输入的长度
                if (s.toString().length() == 6) {
                    bt_ok.setEnabled(true);
                } else {
                    bt_ok.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        showPasswordCheckBox.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // 切换密码可见性
                if (isPasswordVisible) {
                    // 如果当前密码可见，则将EditText的输入类型设置为文本密码
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_no);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // 将光标移到文本的最后
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    // 切换状态为不可见
                    isPasswordVisible = false;
                } else {
                    // 如果当前密码不可见，则将EditText的输入类型设置为可见密码
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_yes);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // 将光标移到文本的最后
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    // 切换状态为可见
                    isPasswordVisible = true;
                }
            }
        });
        bt_ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String sPassword=passwordEditText.getText().toString();
                //重置视频锁
                String clearUserPayload = "{\"devId\":\""+ TimeUTil.getsf().getString("devid", "none")+"\"}";
                // The payload is a JSON object whose devId comes from TimeUTil.getsf(), or the
                // literal none when unset. The topic joins R.string.mq_id, temp_topic (also none
                // when missing) and /clearUser. Missing preferences therefore still publish, to a
                // topic that contains none.
                MqttManager.getInstance().publishmessageplus(IndexActivity.getAppContext().getString(R.string.mq_id)+sharedPreferences.getString("temp_topic", "none")+"/clearUser",clearUserPayload);
                //蓝牙重置
                String p1="902416";
                // Frame is the fixed "902416", the current time, a fixed tail, then a CRC16 over
                // all of it. Nothing the user typed goes into it.
                p1+=TimeUTil.gettime();
                p1+="231106371106000000";
                p1+=CheckCRC16.getcrc16(p1);
                // Nothing here waits for a result from BluetoothTimerUtil before the password is
                // saved below.
                BluetoothTimerUtil.startBleTimer(p1,1000);
                //密码设置
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Within one Editor, the later putString for the same key is what apply writes, so
                // admin_password ends up holding p2.
                editor.remove("admin_password");
                // reg_password keeps the password as typed; admin_password keeps the framed hex
                // form.
                editor.putString("reg_password", sPassword);
                String length = String.format("%02x", sPassword.length());
                String pass=TimeUTil.convertToHexASCII(sPassword);
                // p2 has no time field. It is the fixed "004007", the length byte ("06" for the
                // six characters OK requires), the password hex, and a CRC16 over those.
                String p2="004007";
                p2+=length;
                p2+=pass;
                p2+=CheckCRC16.getcrc16(p2);
                editor.putString("admin_password", p2);
                editor.apply();
                // Logs p1, the Bluetooth frame, not the password frame p2.
                Log.d("lzx","登录1===>"+p1);

            }
        });

    }

    @Override
    protected int getMaxHeight(){
        // 70% of window height, truncated: an 1800 px window gives 1260.
        return (int) (XPopupUtils.getWindowHeight(getContext()) *0.7f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.new_admin_passworad;
    }
}
