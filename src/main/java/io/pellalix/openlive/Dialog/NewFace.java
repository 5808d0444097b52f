/*
 * Bottom popup that names a new face entry and starts enrollment over BLE. OK stays disabled while
 * the name is empty, and the name watcher trims the name to a weighted length of 14. On OK the
 * name is saved as lockname in TimeUTil.getsf(). Then the command string R.string.wirte_face is
 * written through ECBLE. A loading popup asking the user to follow the door lock's voice prompts
 * is shown, and this popup closes.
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

public class NewFace extends BottomPopupView {
    EditText new_username;
    public NewFace(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        new_username=findViewById(R.id.new_user_face_name);
        Button btn=findViewById(R.id.ok_face);
        // Starts disabled; onTextChanged enables it once the name has at least one character,
        // spaces included.
        btn.setEnabled(false);
        findViewById(R.id.ok_face).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                SharedPreferences sharedPreferences = TimeUTil.getsf();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved before the BLE write under the same lockname key the finger, NFC and
                // password popups use, so the latest name replaces any earlier one.
                editor.putString("lockname", new_username.getText().toString());
                editor.apply();
                ECBLE.writeBLECharacteristicValue(IndexActivity.getAppContext().getString(R.string.wirte_face),true);
                // Built from this popup's context and closed after 1000 ms; this popup's own
                // dismiss on the next line does not wait for it.
                new XPopup.Builder(getContext()).asLoading("请跟随门锁语音指示操作").show().delayDismiss(1000);
                dismiss();
            }
        });
        findViewById(R.id.mima_face_cannel).setOnClickListener(new android.view.View.OnClickListener() {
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
                // Reads the field rather than s; both hold the same text here, so empty disables
                // and anything else enables.
                if(new_username.getText().length()!=0){
                    btn.setEnabled(true);
                }else{
                    btn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Weighted count capped at 14, where the message says a Chinese character counts
                // as two. Characters are cut from the end until it fits: eight Chinese characters
                // (16) lose the last one.
                int length = TimeUTil.calculateLength(s.toString());
                // cutToLength edits s in place, which runs this watcher again. Once the cut leaves
                // 14 or less, that second pass does nothing.
                if(length>14){
                    TimeUTil.cutToLength(s, 14);
                    Toast.makeText(HomeActivity.getAppContext(), "用户名最大长度为7个中文字符或14个英文字符", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected int getMaxHeight(){
        // Capped at 35% of window height: a 2000 px window gives 700.
        return (int) (XPopupUtils.getWindowHeight(getContext()) *0.35f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_face_user;
    }
}
