/*
 * Bottom popup that takes a six-character admin password and hands it to BluetoothTimerUtil as a
 * hex frame. onCreate binds the views and keeps OK disabled until the field holds exactly six
 * characters. The eye icon switches the field between masked and visible. On OK the frame is the
 * fixed "10200d", the current time from TimeUTil.gettime(), the password length and its hex form,
 * with a CRC16 appended. A "com.example.admin_login" broadcast with login set to 2 follows. The
 * popup stays open after OK; only cancel closes it.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.BleMainActivity;
import io.pellalix.openlive.ble.util.BluetoothTimerUtil;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;

//管理员登录弹窗
public class CheckAdminPassword extends BottomPopupView {
    private EditText passwordEditText;
    private ImageView showPasswordCheckBox;
    /**
     * Starts false to match a masked field; each icon tap flips it, and the icon and input type
     * follow.
     */
    private boolean isPasswordVisible = false; // 记录当前密码是否处于显示状态
    private TextView cannel;
    private Button bt_ok;
    public CheckAdminPassword(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        passwordEditText=findViewById(R.id.check_passwordEditText);
        showPasswordCheckBox=findViewById(R.id.check_showPasswordCheckBox);
        cannel=findViewById(R.id.check_mima_cannel);
        bt_ok=findViewById(R.id.bt_ckeck_password);
        // Disabled at start because the field is empty; the watcher below is the only code that
        // enables it.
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

            // Exact match on six: five or seven characters both leave OK disabled, so a click
            // always sees a six-character password.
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
                //检验管理员密码
                // 密码为：6位数
                String sPassword=passwordEditText.getText().toString();
                // Length as two lowercase hex digits; with the six characters OK requires, this is
                // always "06".
                String length = String.format("%02x", sPassword.length());
                String pass=TimeUTil.convertToHexASCII(sPassword);
                // Frame order is the fixed prefix, the time, the length byte, then the password
                // hex; the CRC16 goes last.
                String p1="10200d";
                p1+=TimeUTil.gettime();
                p1+=length;
                p1+=pass;
                // The CRC covers p1 as built so far, so it must be appended last; any field added
                // after it would fall outside the checksum.
                p1+=CheckCRC16.getcrc16(p1);
                // The 1000 is passed through unchanged; BluetoothTimerUtil decides what it means.
                BluetoothTimerUtil.startBleTimer(p1, 1000);
                // Sent right after the frame is handed off, without waiting for any reply. Every
                // receiver registered for this action gets login=2.
                Intent intent = new Intent("com.example.admin_login");
                intent.putExtra("login",2);
                BleMainActivity.getAppContext().sendBroadcast(intent);
            }
        });

    }

    @Override
    protected int getMaxHeight(){
        // Caps the popup at 70% of window height, truncated to int: a 2000 px window gives 1400.
        return (int) (XPopupUtils.getWindowHeight(getContext()) *0.7f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.check__admin_password;
    }
}
