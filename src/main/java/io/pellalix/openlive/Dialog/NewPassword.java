/*
 * Bottom popup that adds a password user with a name and a six-character password. Two watchers,
 * one per field, enable OK only while the password has exactly six characters and the name is
 * non-empty. The checkbox switches the password between masked and visible. On OK the name is
 * saved as lockname and getHexLength length-prefixes the password's hex. The frame is "100c", a
 * payload length byte, "0101", the current time, "FFFFFF" and that string, written through ECBLE
 * with a CRC16 appended; then the popup closes.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.HomeActivity;

public class NewPassword extends BottomPopupView {
    EditText new_username;
    EditText new_password;
    Button btn;
    private CheckBox showPasswordCheckBox;
    private int count=0;

    public NewPassword(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        new_username=findViewById(R.id.new_user_password_name);
        new_password=findViewById(R.id.new_user_password);
        btn=findViewById(R.id.ok_user);
        // Disabled until both watchers see a six-character password and a non-empty name.
        btn.setEnabled(false);
        findViewById(R.id.new_mima_cannel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
        showPasswordCheckBox = findViewById(R.id.show_new_user);

        // Follows the checkbox state directly, so no separate visibility flag is kept.
        showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                // 如果选中，显示密码
                new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                // 如果未选中，隐藏密码
                new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // lengthAndPasswordHex is the two-hex-digit length followed by the password's hex, for example "06"
                // followed by the hex of six characters.
                String lengthAndPasswordHex=getHexLength(new_password.getText().toString());
                SharedPreferences sharedPreferences = TimeUTil.getsf();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved before the frame is written, under the same lockname key the other
                // enrollment popups use.
                editor.putString("lockname", new_username.getText().toString());
                editor.apply();
                // The payload length byte must be inserted right after "100c" and before the
                // payload, because the CRC below covers all of it.
                String p1="100c";
                String time = TimeUTil.gettime();
                // The length byte counts the hex characters after it, up to the CRC, halved: time,
                // "0101" (4), "FFFFFF" (6) and lengthAndPasswordHex. If time were 8 and lengthAndPasswordHex 14, this gives
                // (8+4+6+14)/2 = 16, written "10".
                int payloadLength=(time.length()+4+6+lengthAndPasswordHex.length())/2;
                p1+= String.format("%02x",payloadLength);
                p1+=("0101"+time+"FFFFFF"+lengthAndPasswordHex);
                // The CRC16 is computed over the finished p1, length byte and payload included,
                // and appended in the same call.
                ECBLE.writeBLECharacteristicValue(p1+CheckCRC16.getcrc16(p1),true);
                dismiss();
            }
        });
        new_username.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Tests both fields rather than s, so the same check holds in either watcher. Name "A"
            // with password "12345" stays disabled until a sixth character is typed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //监听用户名和密码的输入变化
                if(new_password.getText().toString().length()==6&&new_username.getText().length()!=0){
                    btn.setEnabled(true);
                }else {
                    btn.setEnabled(false);
                }
            }

            // cutToLength edits s in place and re-enters this watcher; a second pass at 14 or less
            // leaves the text alone.
            @Override
            public void afterTextChanged(Editable s) {
                // 获取编辑的字符串长度
                int length = TimeUTil.calculateLength(s.toString());

                // 如果长度超过7个汉字或14个字符，进行截断处理
                if (length > 14) {
                    // 从字符串末尾删除多余的字符
                    TimeUTil.cutToLength(s, 14);
                    Toast.makeText(HomeActivity.getAppContext(), "用户名最大长度为7个中文字符或14个英文字符", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The password field rechecks the same condition, whichever field is filled last.
        new_password.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btn.setEnabled(new_password.getText().toString().length()==6&&new_username.getText().length()!=0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }
    /**
     * Returns the character count as two hex digits followed by convertToHexASCII's result. A
     * six-character password gives the prefix "06"; counts above 255 would give three digits, but
     * OK requires six.
     */
    private String getHexLength(String text){
        String pass=TimeUTil.convertToHexASCII(text);
        String length = String.format("%02x", text.length());
        return length+pass;
    }

    @Override
    protected int getMaxHeight(){
        // 55% of window height, truncated: a 2000 px window gives 1100.
        return (int) (XPopupUtils.getWindowHeight(getContext()) *0.55f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_password_user;
    }
}
