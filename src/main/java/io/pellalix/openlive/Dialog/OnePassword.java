/*
 * A bottom popup collects a six-character password, lets the user toggle whether it is shown, and
 * on confirmation passes it through TimeUTil.generate and opens OnePasswordPage with the result as
 * the "password" extra. The confirm button starts disabled, and a text watcher enables it only
 * while the field holds exactly six characters. The eye icon flips isPasswordVisible together with
 * the field's input type and its own image. Cancel dismisses without sending anything.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.xcx.IndexActivity;
import io.pellalix.openlive.xcx.OnePasswordPage;

import java.security.NoSuchAlgorithmException;

public class OnePassword extends BottomPopupView {



    ///定义一个变量标记当前密码是可见还是不可见状态
    private boolean isPasswordVisible = false;

    public OnePassword(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
       EditText passwordEditText = findViewById(R.id.passwordEditText);
        ImageView showPasswordCheckBox = findViewById(R.id.showPasswordCheckBox);
        TextView cannel = findViewById(R.id.mima_cannel);
        Button button = findViewById(R.id.one_okButton);
        // Disabled until the text watcher sees exactly six characters, so an empty or partial
        // entry cannot be confirmed.
        button.setEnabled(false);
        cannel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("lzx", "cannel");
                dismiss();
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 在这里处理字符变化事件
                if(charSequence.length()==6){
                    button.setEnabled(true);
                }else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        showPasswordCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPasswordVisible) {
                    // 密码可见，点击后隐藏密码
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_no);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the existing text; the show branch does the same.
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    isPasswordVisible = false;


                } else {
                    // 密码不可见，点击后显示密码
                    showPasswordCheckBox.setImageResource(R.drawable.pwd_yes);
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEditText.setSelection(passwordEditText.getText().length());
                    isPasswordVisible = true;
                }
            }
        });

        findViewById(R.id.one_okButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordEditText.getText().toString();
                try {
                    // The raw text is not forwarded; only the value TimeUTil.generate derives from
                    // it goes into the intent.
                    String generatedPassword = TimeUTil.generate(password);
                    Intent intent = new Intent(IndexActivity.getAppContext(), OnePasswordPage.class);
                    intent.putExtra("password", generatedPassword);
                    IndexActivity.getAppContext().startActivity(intent);
                    dismiss();

                } catch (NoSuchAlgorithmException e) {
                    // The checked exception is wrapped as unchecked, so a generate failure
                    // propagates out of the click handler and dismiss is not reached.
                    throw new RuntimeException(e);
                }

            }
        });
    }
    @Override
    protected int getMaxHeight() {
        // Caps the popup at 70 percent of the window height.
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .7f);
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_password;
    }
}
