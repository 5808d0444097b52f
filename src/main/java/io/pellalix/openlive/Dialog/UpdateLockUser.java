/*
 * Bottom sheet that shows one lock user's id, type, creation time and name and publishes a rename
 * over MQTT. Confirm reads the device id and a topic part from the "video" SharedPreferences,
 * builds a LockInfo from the user's current fields plus the edited name, turns it into JSON with
 * Gson and publishes it to the mq_id string, then that topic part, then "/renameUser". Cancel
 * calls the optional OnCancelListener before closing; neither button waits for any reply.
 */
package io.pellalix.openlive.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.lxj.xpopup.core.BottomPopupView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.LockInfo;
import io.pellalix.openlive.poji.UserResponse;
import io.pellalix.openlive.xcx.HomeActivity;
import io.pellalix.openlive.xcx.IndexActivity;

public class UpdateLockUser extends BottomPopupView {

    private TextView userIdTextView, userNameTextView,userTypeTextView,userTimeTextView;
    private EditText userNameEdit;
    private UserResponse.User user;


    public UpdateLockUser(@NonNull Context context, UserResponse.User user) {
        super(context);
        this.user = user;
    }
    @Override
    protected void onCreate() {
        // Views are filled straight from the user passed to the constructor, so that user must be
        // non-null by the time the sheet is created.
        userIdTextView = findViewById(R.id.pop_user_id);
        userTypeTextView = findViewById(R.id.pop_user_type);
        userTimeTextView = findViewById(R.id.pop_user_time);
        userNameTextView = findViewById(R.id.pop_user_name);
        userNameEdit = findViewById(R.id.pop_user_name_edit);
        userIdTextView.setText(user.getLockUserId());
        userTypeTextView.setText(user.getLockUserType());
        userTimeTextView.setText(user.getCreateTime());
        userNameTextView.setText(user.getLockUserName());

        findViewById(R.id.pop_update_user_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Gson gson = new Gson();
                SharedPreferences sharedPreferences = HomeActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);
                // A missing key falls back to the literal "none", which then goes into the payload
                // or the topic unchanged.
                String devid = sharedPreferences.getString("devid", "none");
                // Only the name comes from the edit field; id, type and creation time are the
                // values the sheet opened with, and an empty edit field sends an empty name.
                String info = gson.toJson(new LockInfo(
                        devid
                        ,user.getLockUserId()
                        ,user.getLockUserType()
                        ,user.getCreateTime()
                        ,userNameEdit.getText().toString()));
                // The topic joins the mq_id resource string, the stored temp_topic and
                // "/renameUser" with no separator added between the first two.
                MqttManager.getInstance().publishmessageplus(IndexActivity.getAppContext().getString(R.string.mq_id)
                        +sharedPreferences.getString("temp_topic", "none")+"/renameUser",info);


                dismiss();
            }
        });
        findViewById(R.id.popup_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; when none is set, cancel only closes the sheet.
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
                dismiss();
            }
        });

    }

    @Override
    protected int getMaxHeight() {
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .7f);
    }
    /**
     * Set through setOnCancelListener and read only by the cancel button; stays null until
     * something sets it.
     */
    private OnCancelListener onCancelListener;
    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Must be called before the user taps cancel for the callback to fire; a later call replaces
     * the earlier listener.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        this.onCancelListener = listener;
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_detail;
    }
}
