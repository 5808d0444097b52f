/*
 * Builds the lock settings screen, where each row's click handler either sends a command to the
 * lock or manages the account. Most rows first show an XPopup confirmation and act only in its
 * onConfirm. Their actions go out on one or both of two channels: a Bluetooth write through ECBLE
 * of a command text kept in string resources, and an MQTT publish of a small JSON payload. The
 * MQTT topic is the mq_id resource, then the stored temp_topic, then a suffix such as "/unbind".
 * Device id, phone and login token all come from the "video" preferences, read when a handler
 * runs.
 */
package io.pellalix.openlive.xcx;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.pellalix.openlive.Dialog.SetAbout;
import io.pellalix.openlive.Dialog.SetUpdate;
import io.pellalix.openlive.Dialog.SetUpdatePassword;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.ui.LoginActivity;

public class SysFragmentLogin extends Fragment {

    /**
     * Set in onCreateView before any listener is attached, so every handler below can read it; it
     * stays null until the view is created.
     */
    private SharedPreferences sharedPreferences;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frangment_sys_login, container, false);
        // Opened through HomeActivity's app context. Within one app, SharedPreferences with the
        // same name and mode resolve to the same file from any context, so UserAdapter's read of
        // "video" through IndexActivity sees the same devid and temp_topic.
        sharedPreferences = HomeActivity.getAppContext().getSharedPreferences("video",
                Context.MODE_PRIVATE);

        //解除绑定
        view.findViewById(R.id.set_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless the user confirms; cancelling the popup leaves the
                // binding as it is.
                new XPopup.Builder(getContext()).asConfirm("解除设备绑定", "解除设备绑定后小程序将无法从云平台接收门锁门铃及安全警告等通知", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // With no stored device id, the literal "none" is sent, so the payload
                        // becomes {"devId":"none"}.
                        String devid = sharedPreferences.getString("devid", "none");
                        String payload = "{"+"\"devId\":"+"\""+devid+"\""+"}";
                        // With temp_topic "abc", the topic is the mq_id text followed by
                        // "abc/unbind". A missing temp_topic puts "none" in its place.
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/unbind", payload);
                    }
                }).show();
            }
        });
        //恢复出厂设置
        view.findViewById(R.id.set_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(getContext()).asConfirm("恢复出厂设置", "即将进行恢复出厂设置操作，点击确定后门锁将会清除所有用户资料，恢复到出厂设置状态。所有用户设置及数据将会被清空且无法恢复!", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The reset command goes to the lock over Bluetooth first, then the cloud
                        // is told through "/apprecover" with the same devId payload as unbind.
                        // Only after both calls has the code scheduled the restart and ended the
                        // process.
                        ECBLE.writeBLECharacteristicValue(IndexActivity.getAppContext().getString(R.string.initializeToDefaults), true);
                        String devid = sharedPreferences.getString("devid", "none");
                        String payload = "{"+"\"devId\":"+"\""+devid+"\""+"}";
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/apprecover", payload);
                        // 重启应用程序
                        Context context = HomeActivity.getAppContext();
                        Intent i = new Intent(context, IndexActivity.class);
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code
                        // 123456 and makes a new one. FLAG_IMMUTABLE satisfies the mutability flag
                        // that Android 12 and later require.
                        PendingIntent restartIntent = PendingIntent.getActivity(context, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC_WAKEUP uses wall-clock time and wakes the device, so IndexActivity
                        // is launched about one second after this call.
                        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartIntent); // 重启应用
                        // Ends the whole process at once. The alarm is held by the system, so it
                        // survives this and performs the restart.
                        System.exit(0);
                    }
                }).show();
            }
        });
        //门锁关于
        view.findViewById(R.id.set_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(getContext()).asCustom(new SetAbout(getActivity())).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_pry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each parameter row below follows the same pattern: a warning popup, then on
                // confirm one read command from resources written to the lock and logged. Only the
                // resource id and log label differ.
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The command text is sent exactly as stored in the resource. Nothing here
                        // waits for or reads the lock's reply.
                        String command  = IndexActivity.getAppContext().getString(R.string.read_pry);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "pry==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_motor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_motor);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "motor==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_direction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_dir);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "dir==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming the warning opens a second popup, SetUpdate, instead of
                        // sending a command, so this row needs two steps before anything can
                        // change.
                        new XPopup.Builder(getContext()).asCustom(new SetUpdate(getActivity())).show();
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_delay_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_delay);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "face_sleep==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_face_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_face_sleep_time);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "face_sleep==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_motor_d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_motor_d);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "face_sleep==>" + command);
                    }
                }).show();
            }
        });

        //门锁基本参数设置
        view.findViewById(R.id.set_motor_threhold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_threhold);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "read_threhold==>" + command);
                    }
                }).show();
            }
        });


        //门锁基本参数设置
        view.findViewById(R.id.set_radar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_radar);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "read_radar=>" + command);
                    }
                }).show();
            }
        });
        //修改门锁密码
        view.findViewById(R.id.set_chang_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(getContext()).asCustom(new SetUpdatePassword(getActivity()))
                        .show();
            }
        });

        view.findViewById(R.id.set_voice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other parameter rows, the voice row has no warning popup; the read
                // command is written on the first tap.
                String command  = IndexActivity.getAppContext().getString(R.string.read_voice);
                ECBLE.writeBLECharacteristicValue(command, true);
                Log.d("lzx", "read_voice==>" + command);
            }
        });

        view.findViewById(R.id.set_tongue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("参数设置警告", "请注意，随意修改本项设置" + "可能会导致门锁无法正确使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String command  = IndexActivity.getAppContext().getString(R.string.read_tongue_time);
                        ECBLE.writeBLECharacteristicValue(command, true);
                        Log.d("lzx", "read_tongue_time==>" + command);
                    }
                }).show();
            }
        });

        //注销账号
        view.findViewById(R.id.unregister_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("注销提醒", "是否注销账号，账号注销后就无法使用", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // 跳转
                        String phone_number = sharedPreferences.getString("phone", "none");
                        // The stored phone number is placed into the payload; with none stored it
                        // reads {"phone":"none"}.
                        String payload = "{"+"\"phone\":"+"\"" + phone_number + "\"" + "}";
                        Log.d("LZX", "PHONE" + payload);
                        // The unregister message is published before the local logout below. The
                        // screen switches right away, with no wait for any answer from the cloud.
                        MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/unregister", payload);
                        Intent intent = new Intent(HomeActivity.getAppContext(), LoginActivity.class);
                        // Only "usertoken" is removed; devid, phone and temp_topic stay in the
                        // preferences. apply() writes in the background, so the removal is already
                        // visible in memory when LoginActivity starts.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("usertoken");  //用户token
                        editor.apply();
                        // LoginActivity is started before the host activity finishes, so Back from
                        // the login screen does not return to these settings.
                        startActivity(intent);
                        getActivity().finish();
                    }
                }).show();
            }
        });

        //退登录
        view.findViewById(R.id.back_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转
                Intent intent = new Intent(HomeActivity.getAppContext(), LoginActivity.class);
                // Same local logout as unregister, but no MQTT message is sent and no confirmation
                // is asked.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("usertoken");  //用户token
                editor.apply();
                startActivity(intent);
                getActivity().finish();
            }
        });
        // All listeners are attached to this view before it is returned, so each row works as soon
        // as it is shown.
        return view;
    }

}
