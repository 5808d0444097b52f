/*
 * Bottom popup that names a new NFC card entry and starts enrollment over BLE. OK is enabled only
 * while the name has text, and the name is kept within a weighted length of 14. On OK the name is
 * saved as lockname in TimeUTil.getsf(). Then R.string.write_nfc is written through ECBLE, a
 * one-second loading popup with the lock's voice-prompt notice is shown, and this popup closes.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

public class NewNFC extends BottomPopupView {
    EditText new_username;
    public NewNFC(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        new_username=findViewById(R.id.new_user_nfc_name);
        Button btn=findViewById(R.id.ok_nfc);
        // Starts disabled; the watcher below turns it on for any non-empty name, including spaces
        // only.
        btn.setEnabled(false);
        findViewById(R.id.ok_nfc).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                SharedPreferences sharedPreferences = TimeUTil.getsf();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Written first under the shared lockname key, so the latest enrollment popup's
                // name wins.
                editor.putString("lockname", new_username.getText().toString());
                editor.apply();
                // Only the resource string is sent; the typed name stays in preferences and does
                // not go into this write.
                ECBLE.writeBLECharacteristicValue(IndexActivity.getAppContext().getString(R.string.write_nfc),true);
                new XPopup.Builder(getContext()).asLoading("请跟随门锁语音指示操作").show().delayDismiss(1000);
                dismiss();
            }
        });
        findViewById(R.id.mima_cannel_nfc).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dismiss();
            }
        });
        new_username.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty name disables and one or more characters enable; the field text equals s
                // at this point.
                if(new_username.getText().length()!=0){
                    btn.setEnabled(true);
                }else{
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 获取编辑的字符串长度
                int length = TimeUTil.calculateLength(s.toString());
                // 如果长度超过7个汉字或14个字符，进行截断处理
                if (length > 14) {
                    // 从字符串末尾删除多余的字符
                    TimeUTil.cutToLength(s, 14);
                    // Shown after the cut, which re-runs this watcher; by the toast's rule, 14
                    // English letters pass and a fifteenth is cut.
                    Toast.makeText(HomeActivity.getAppContext(), "用户名最大长度为7个中文字符或14个英文字符", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected int getMaxHeight(){
        // 35% of window height: a 1200 px window gives 420.
        return (int) (XPopupUtils.getWindowHeight(getContext()) *0.35f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_nfc_user;
    }
}
