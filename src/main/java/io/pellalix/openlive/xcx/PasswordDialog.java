/*
 * Dialog titled "生成一次性密码" with a password field whose masking follows a checkbox. When checked,
 * the field shows the typed text; when unchecked, it hides it as a password. The listener passed
 * to the constructor is stored for the PasswordDialogListener callbacks.
 */
package io.pellalix.openlive.xcx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import io.pellalix.openlive.R;

public class PasswordDialog extends Dialog {

    private EditText passwordEditText;
    private CheckBox showPasswordCheckBox;

    private PasswordDialogListener listener;

    public PasswordDialog(Context context, PasswordDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("生成一次性密码");
        setContentView(R.layout.dialog_password);

        passwordEditText = findViewById(R.id.passwordEditText);
        showPasswordCheckBox = findViewById(R.id.showPasswordCheckBox);
        // Changing the input type keeps the typed text and only switches between visible and
        // masked display.
        showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
    }

    /**
     * Callbacks for an entered password or a cancelled dialog; implementers receive the raw
     * password text.
     */
    public interface PasswordDialogListener {
        void onPasswordEntered(String password);
        void onCancel();
    }

}
