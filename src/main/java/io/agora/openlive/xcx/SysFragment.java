/*
 * Builds a settings screen with four buttons: an about popup, a confirmed device unbind, a
 * confirmed account deletion, and logout. Unbind and deletion publish a small JSON body over MQTT
 * to a topic made of the mq_id string, the stored temp_topic and an action suffix. Their values
 * come from the "video" preferences file loaded in onCreateView. Deletion and logout both remove
 * the stored usertoken, open LoginActivity and finish the host activity.
 */
package io.agora.openlive.xcx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.pellalix.openlive.Dialog.SetAbout;
import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.ui.LoginActivity;
import io.pellalix.openlive.xcx.HomeActivity;

public class SysFragment extends Fragment {
    private SharedPreferences sharedPreferences;
    public SysFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frangment_sys, container,false);

        // Loaded once per view creation and used later by every click handler, so the handlers
        // read whatever the file holds at click time; missing keys fall back to "none".
        sharedPreferences = HomeActivity.getAppContext().getSharedPreferences("video", Context.MODE_PRIVATE);

        view.findViewById(R.id.set_about_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new XPopup.Builder(getContext())
                        .asCustom(new SetAbout(getActivity()))
                        .show();
            }
        });

        view.findViewById(R.id.set_unbind_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless the user confirms the dialog.
                new XPopup.Builder(getContext()).asConfirm("解除设备绑定", "解除设备绑定后小程序将无法从云平台接收门锁门铃及安全警告等通知", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // With devid "abc" the body is {"devId":"abc"}; the value is spliced in
                        // as-is, with no JSON encoding.
                        String msg = "{\"devId\":\"" + sharedPreferences.getString("devid", "none") + "\"}";
                        // With temp_topic "t1" the topic is the mq_id string followed by
                        // "t1/unbind"; after publishing, the screen stays open and no local state
                        // changes.
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/unbind", msg);
                    }
                }).show();
            }
        });

        view.findViewById(R.id.unregister_user_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("注销提醒", "是否注销账号，账号注销后就无法使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // With phone "123" the body is {"phone":"123"}.
                        String msg = "{\"phone\":\"" + sharedPreferences.getString("phone", "none") + "\"}";
                        Log.d("SysFragment", "PHONE" + msg);
                        // The message is published first, then the token is cleared and the screen
                        // leaves, all without waiting for any reply.
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/unregister", msg);
                        Intent intent = new Intent(HomeActivity.getAppContext(),
                                LoginActivity.class);
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so LoginActivity already sees usertoken as removed.
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.remove("usertoken");
                        edit.apply();
                        startActivity(intent);
                        // Finishing the host keeps Back from returning to the logged-in screens.
                        getActivity().finish();
                    }
                }).show();
            }
        });

        // Performs the same token removal and navigation as account deletion, but with no
        // confirmation and no MQTT message.
        view.findViewById(R.id.back_login_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.getAppContext(),
                        LoginActivity.class);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.remove("usertoken");
                edit.apply();
                startActivity(intent);
                getActivity().finish();
            }
        });

        return view;

    }
}
