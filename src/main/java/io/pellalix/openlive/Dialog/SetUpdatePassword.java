/*
 * Bottom sheet that collects the current and a new password, lets the user show or hide both, and
 * sends a password-change frame over BLE. A single TextWatcher on both fields enables the confirm
 * button only while each holds exactly six characters. On confirm, each password is written as a
 * one-byte length followed by the result of TimeUTil.convertToHexASCII, with a time string from
 * TimeUTil between the two, behind a fixed prefix and followed by a CRC16. A toast says the change
 * is under way, and the sheet closes without waiting for the device to answer.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.HomeActivity;

public class SetUpdatePassword extends BottomPopupView {
    private EditText currentPasswordEditText, newPasswordEditText;
    private CheckBox showPasswordCheckBox;
    public SetUpdatePassword(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        // 确认按钮初始不可用
        Button btnupdate = findViewById(R.id.sys_btn_update_password);
        // The watcher below is the only thing that turns the button back on, so a sheet opened
        // with empty fields cannot send.
        btnupdate.setEnabled(false);
        super.onCreate();
        // 初始化视图组件
        currentPasswordEditText = findViewById(R.id.sys_current_password);
        newPasswordEditText = findViewById(R.id.sys_new_password);
        showPasswordCheckBox =  findViewById(R.id.show_pwd);
        // 设置复选框的监听器
        showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showPassword(currentPasswordEditText);
                showPassword(newPasswordEditText);
            } else {
                hidePassword(currentPasswordEditText);
                hidePassword(newPasswordEditText);
            }
        });

    // 设置按钮的点击事件
        findViewById(R.id.close_dialog).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Both fields share this watcher, so the button state is rechecked on edits to either.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 可以不用重写
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 两个密码都为6位时才可提交
                if(newPasswordEditText.getText().toString().length()==6 && currentPasswordEditText.getText().toString().length()==6){
                    btnupdate.setEnabled(true);
                }else {
                    btnupdate.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 可以不用重写
            }
        };
        newPasswordEditText.addTextChangedListener(watcher);
        currentPasswordEditText.addTextChangedListener(watcher);
        findViewById(R.id.sys_btn_update_password).setOnClickListener(view -> {
            String currentPassword = currentPasswordEditText.getText().toString();
            String newPassword = newPasswordEditText.getText().toString();

            // Lengths as two hex digits; since the button is enabled only for six characters, each
            // comes out as "06".
            String currentPasswordLen = String.format("%02x",currentPassword.length());
            String newPasswordlen = String.format("%02x",newPassword.length());
            String currentPasswordHex= TimeUTil.convertToHexASCII(currentPassword);
            String newPasswordHex= TimeUTil.convertToHexASCII(newPassword);
            // Frame order is prefix, current length, current password hex, time string, new
            // length, new password hex; the CRC16 of this whole string is appended before writing.
            String para = "102814"+currentPasswordLen+currentPasswordHex+TimeUTil.gettime()+ newPasswordlen+newPasswordHex;
            String crc16 = CheckCRC16.getcrc16(para);
            Log.d("lzx","修改密码===>"+crc16);
            ECBLE.writeBLECharacteristicValue(para+crc16,true);
            // Uses HomeActivity's application context for the toast, so it does not depend on this
            // sheet staying on screen after dismiss.
            Toast.makeText(HomeActivity.getAppContext(),"正在修改密码",
                    Toast.LENGTH_SHORT).show();
            dismiss();

        });
    }
    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .75f);
    }
    /**
     * Swaps the masking transformation for one that shows the text plainly; the field's input type
     * stays as it is.
     */
    private void showPassword(EditText editText) {
        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * Puts the dot masking back on the field.
     */
    private void hidePassword(EditText editText) {
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.sys_update_password;
    }
}
