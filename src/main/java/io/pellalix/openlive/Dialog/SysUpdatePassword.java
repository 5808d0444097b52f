/*
 * Plain Android dialog that inflates the password-change layout under its own title and lets a
 * checkbox switch both password fields between visible and masked input.
 */
package io.pellalix.openlive.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import io.pellalix.openlive.R;
import io.pellalix.openlive.xcx.PasswordDialog;

public class SysUpdatePassword extends Dialog {


    private CheckBox showPasswordCheckBox;
    EditText newPasswordEditText, currentPasswordEditText;
    private PasswordDialog.PasswordDialogListener listener;
    private Context context;
    public SysUpdatePassword(@NonNull Context context, PasswordDialog.PasswordDialogListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("生成一次性密码");
        setContentView(R.layout.sys_update_password);

        newPasswordEditText = findViewById(R.id.sys_new_password);
        currentPasswordEditText = findViewById(R.id.sys_current_password);
        showPasswordCheckBox = findViewById(R.id.show_pwd);

        // 设置根布局为可获取焦点
        LinearLayout rootLayout = findViewById(R.id.sys_update_page);
        // Lets the root layout itself take focus, including in touch mode, so focus need not sit
        // in one of the password fields.
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);

        // 设置复选框的监听器
        showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Visibility is changed through the input type: both fields keep TYPE_CLASS_TEXT
                // and only the password variation is swapped, so the two fields always change
                // together.
                newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });


    }
    /**
     * Declares two callbacks, one for the entered password and one for cancel.
     */
    public interface PasswordDialogListener {
        void onPasswordEntered(String password);
        void onCancel();
    }

}
