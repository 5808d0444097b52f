/*
 * Shows the lock's users in a list with a count per registration type, and keeps that list in step
 * with broadcasts and saved preferences. When the view is created, it loads the list from the
 * "lockuser_list" preference if the Bluetooth-login argument is set and isbond is "0". Otherwise
 * it publishes an MQTT query. A "com.example.queryUser" broadcast makes queryUserReceiver parse
 * the list again from preferences. items feeds the adapter and users holds the matching records in
 * the same order, so a tapped position opens its own record. showUserNum recounts from items after
 * each change, and onDestroy rebuilds users from items and saves them before both receivers are
 * unregistered.
 */
package io.pellalix.openlive.xcx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;

import io.agora.base.internal.ContextUtils;
import io.pellalix.openlive.Dialog.UpdateLockUser;
import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.util.TimeUTil;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.QueryRecord;
import io.pellalix.openlive.poji.UserItem;
import io.pellalix.openlive.poji.UserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//用户管理
public class UserFragment extends Fragment {
    private RecyclerView recyclerView;
    private UserAdapter adapter; // 适配器对象
    /**
     * Rows shown by the adapter; it is the list passed to UserAdapter, and the receivers clear and
     * refill it rather than assign a new one.
     */
    private List<UserItem> items;

    //所有智锁用户数据集合
    private List<UserResponse.User> users = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Size 8 matches USERTYPES, so each type index 0 to 7 parsed from a record has a slot.
     */
    public int[] user_type_num = new int[8]; //下标是used_type,数据是该used_type的数量
    private SharedPreferences sharedPreferences;
    private BroadcastReceiver queryUserReceiver;
    private BroadcastReceiver receiver;
    private TextView pd, ic, finger, face;
    private View view;
    /**
     * Set only when the "ble_login" argument equals "1". It decides whether the list is loaded
     * from preferences or queried over MQTT, and it is passed to the adapter.
     */
    private boolean ble_login = false;
    private LinearLayout layoutPassword, layoutFingerprint, layoutIcCard, layoutFace;
    /**
     * Labels indexed by the numeric lock user type, e.g. type "03" parses to 3 and labels the row
     * 指纹. showUserNum and onDestroy map labels back to these indexes.
     */
    public static final String[] USERTYPES = {"未知", "密码", "IC卡", "指纹", "人脸", "猫眼", "临时密码", "未知"};


    public List<UserItem> getItems() {
        return items;
    }

    /**
     * Needs onCreateView to have run first, since that is where adapter is assigned.
     */
    public void setItems(List<UserItem> items) {
        this.items = items;
        adapter.notifyDataSetChanged(); // 通知适配器列表数据已更新
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("demo", "User==> onCreate ");
        Log.d("cur_context===>", String.valueOf(ContextUtils.getApplicationContext()));

        // Every value this fragment reads comes from the "video" preferences: isbond,
        // lockuser_list, lockuser, devid, temp_topic and ffip_is_show.
        sharedPreferences = requireActivity().getSharedPreferences("video", Context.MODE_PRIVATE);
        //判断items是否为空，为空则新建
        if (items == null) items = new ArrayList<>();

        // Runs on each "com.example.queryUser" broadcast. It parses "lockuser_list" when isbond is
        // "0" and "lockuser" otherwise. A parse failure returns before showUserNum, so the screen
        // keeps its old rows and counts.
        queryUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing isbond reads as "none" and so takes the second branch, the same as any
                // value other than "0".
                String isbond = sharedPreferences.getString("isbond", "none");
                if (isbond.equals("0")) {
                    String json = sharedPreferences.getString("lockuser_list", "none");
                    UserResponse userResponse = null;

                    try {
                        userResponse = gson.fromJson(json, UserResponse.class);
                    } catch (Exception e) {
                        Log.d("demo", "12json解析异常");
                        return;
                    }
                    Log.d("demo", "没有绑定下的蓝牙列表===》" + userResponse);

                    // An empty text parses to null, and a reply may carry no list: then users and
                    // items stay as they were.
                    if (userResponse != null && userResponse.getUserList() != null) {
                        Log.d("demo", "没有绑定下的蓝牙列表===》" + userResponse.getUserList().size());
                        // users takes the reply's list as is, and items is rebuilt from the same
                        // loop, so position i in both refers to the same user.
                        users = userResponse.getUserList();
                        items.clear();
                        for (UserResponse.User eachuser : userResponse.getUserList()) {

                            //下标
                            int index = Integer.parseInt(eachuser.getLockUserType());
                            //这里加1
                            user_type_num[index]++;
                            Log.d("demo", "========>" + Arrays.toString(user_type_num));
                            //根据注册方式选择图标
                            String lockuser_type = USERTYPES[index];
                            // 使用id和type创建UserItem对象
                            UserItem userItem = new UserItem(eachuser.getLockUserId(), eachuser.getLockUserName(), lockuser_type);
                            items.add(userItem);
                        }
                        // 通知适配器列表数据已更新
                        adapter.notifyDataSetChanged();
                    }

                } else {


                    // This branch reads the "lockuser" key instead of "lockuser_list" and leaves
                    // user_type_num alone in its loop; showUserNum below fills the counts.
                    String jsonstr = sharedPreferences.getString("lockuser", "none");

                    UserResponse userResponse = null;
                    try {

                        Log.d("demo", "用户列表2===>" + jsonstr);


                        // 使用gson解析器进行解析json字符串
                        userResponse = gson.fromJson(jsonstr, UserResponse.class);

                    } catch (Exception e) {
                        Log.d("demo", "json解析异常2");

                        return;
                    }


                    if (userResponse != null && userResponse.getUserList() != null) {
                        users = userResponse.getUserList();
                        items.clear();
                        for (UserResponse.User eachuser : userResponse.getUserList()) {
                            // 获取用户类型的索引

                            int index = Integer.parseInt(eachuser.getLockUserType());

                            String lockuser_type = USERTYPES[index];
                            // 使用id和type创建UserItem对象
                            UserItem userItem = new UserItem(eachuser.getLockUserId(), eachuser.getLockUserName(), lockuser_type);

                            items.add(userItem);
                        }
                        // 通知适配器列表数据已更新
                        adapter.notifyDataSetChanged();
                    }
                }
                // Rebuilds user_type_num from a fresh array using the current items, so repeated
                // broadcasts never add counts on top of earlier ones.
                showUserNum();

            }
        };


        // 新增广播接收
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    //接收广播的事件
                    String action = intent.getAction();
                    //接收广播的内容
                    Bundle extras = intent.getExtras();
                    // Only the two actions added to the filter below are delivered here, so no
                    // other case is handled.
                    switch (action) {
                        //删除用户广播事件
                        case "com.example.user_delete":
                            // A delete changes neither list here; it only recounts from items as
                            // they stand.
                            Toast.makeText(HomeActivity.getAppContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            //调用页面更新用户数量函数
                            showUserNum();
                            break;
                        //添加用户广播事件
                        case "com.example.user_add":
                            if (extras != null) {
                                String type = extras.getString("type");
                                String id = extras.getString("id");
                                UserItem user = null;

                                // The extras carry a two-digit code "01" to "04", mapped to the
                                // same labels as USERTYPES indexes 1 to 4. The id also serves as
                                // the display name.
                                switch (type) {
                                    case "01":
                                        user = new UserItem(id, id, "密码");
                                        break;
                                    case "02":
                                        user = new UserItem(id, id, "IC卡");
                                        break;
                                    case "03":
                                        user = new UserItem(id, id, "指纹");
                                        break;
                                    case "04":
                                        user = new UserItem(id, id, "人脸");
                                        break;
                                }
                                Log.d("demo", "userItem===>" + items);
                                // The new row goes at the end, so its position matches the record
                                // appended to users on the next line.
                                items.add(user);
                                // users follows items row for row, so a tap on the new row edits it.
                                users.add(new UserResponse.User("", id, id, type));
                                Log.d("demo", "userItem2===>" + items);

                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                    showUserNum();

                }

            }
        };

        // 在Activity中注册广播接收器
        IntentFilter filter = new IntentFilter();
        // Both receivers are registered on the activity in onCreate and unregistered in onDestroy,
        // so each fragment instance adds and removes its own pair. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from this app.
        filter.addAction("com.example.user_delete");
        filter.addAction("com.example.user_add");
        // 注册广播接收器
        ContextCompat.registerReceiver(requireActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter ifm = new IntentFilter("com.example.queryUser");
        ContextCompat.registerReceiver(requireActivity(), queryUserReceiver, ifm, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Each bit of the stored mask shows or hides one count row: 8 password, 4 IC card, 2
     * fingerprint, 1 face. For example, mask 10 (8+2) shows password and fingerprint and hides IC
     * card and face.
     */
    private void updateFeatureVisibility(int featureMask) {
        // 检查密码 使用位与判断密码开关是否开启 使用1 2 4 8数字表示功能是否打开
        boolean show_p = (featureMask & 8) != 0;
        layoutPassword.setVisibility(show_p ? View.VISIBLE : View.GONE);

        // 检查指纹
        boolean show_z = (featureMask & 2) != 0;
        layoutFingerprint.setVisibility(show_z ? View.VISIBLE : View.GONE);

        // 检查IC卡
        boolean show_ic = (featureMask & 4) != 0;
        layoutIcCard.setVisibility(show_ic ? View.VISIBLE : View.GONE);

        // 检查人脸识别
        boolean show_rl = (featureMask & 1) != 0;
        layoutFace.setVisibility(show_rl ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        Log.d("demo", "User==>onCreateView: ");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("demo", "User==>onResume: ");
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("demo", "User==>onCreateView: ");
        view = inflater.inflate(R.layout.fragment_user, container, false);

        Bundle bundle = getArguments();

        // 实例化控件
        recyclerView = view.findViewById(R.id.recyclerView_user);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        layoutPassword = view.findViewById(R.id.tx_pwd);
        layoutFingerprint = view.findViewById(R.id.tx_finger);
        layoutIcCard = view.findViewById(R.id.tx_ic);
        layoutFace = view.findViewById(R.id.tx_face);

        // The mask is stored as decimal text. If it is empty or missing, all four rows keep their
        // layout visibility.
        String isShow = sharedPreferences.getString("ffip_is_show", "");
        if (!isShow.equals(""))
            updateFeatureVisibility(Integer.parseInt(isShow));

        // 读取是否为蓝牙登录
        if (bundle != null) {
            // 在这里取出传递过来的数据
            String string = bundle.getString("ble_login");
            // 接下来就可以使用这些数据了
            if (string != null && string.equals("1")) {
                ble_login = true;
            }
        }
        // 设置适配器
        adapter = new UserAdapter(items, ble_login);
        recyclerView.setAdapter(adapter);

        // 设置列表项的点击事件
        adapter.setOnItemClickListener((position) -> {
            // 处理列表项的点击事件

            String isbond = sharedPreferences.getString("isbond", "none");
            // While isbond is "0", rows cannot be edited. Otherwise position indexes users, which
            // works because users and items are kept in the same order.
            if (isbond.equals("0")) {
                //弹窗
                Toast.makeText(getActivity(), "请先绑定设备", Toast.LENGTH_SHORT).show();

            } else {
                // 获取对应位置的用户数据
                UpdateLockUser updateLockUser = new UpdateLockUser(getActivity(), users.get(position));
                //添加点击事件
                updateLockUser.setOnCancelListener(new UpdateLockUser.OnCancelListener() {
                    // Closing the edit dialog swaps in a new UserFragment, whose onCreateView
                    // loads or queries the list again. Replacing the old instance destroys it, and
                    // its onDestroy saves the current rows.
                    @Override
                    public void onCancel() {
                        //新建活动
                        UserFragment userFragment = new UserFragment();
                        // 替换到fragment_container中
                        if (getFragmentManager() != null) {
                            //刷新界面
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, userFragment).commit();
                        }
                    }
                });
                // With dismissOnTouchOutside(false), only the dialog's own controls close it.
                new XPopup.Builder(getContext())
                        .dismissOnTouchOutside(false).
                        asCustom(updateLockUser).show();
            }
        });


        // With a Bluetooth login, a bound device (isbond "1") is queried over MQTT; in any other
        // state the saved list is loaded at once.
        if (ble_login) {
            //处理用户列表数据
            String json = sharedPreferences.getString("lockuser_list", "none");
            String isbond = sharedPreferences.getString("isbond", "none");
            if (isbond.equals("1")) {
                String devid = sharedPreferences.getString("devid", "none");

                // The query carries devid plus "0" and "10". The topic is mq_id + temp_topic +
                // "/queryUser", and a missing preference becomes the text "none" in either place.
                QueryRecord queryRecord = new QueryRecord(devid, "0", "10");
                String jsonStr = gson.toJson(queryRecord);
                //发送查询用户数量MQ信息
                MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/queryUser", jsonStr);
            } else {
                UserResponse userResponse = null;

                try {
                    // On a parse failure userResponse stays null and the lists are left as they
                    // are. Unlike the receiver, this does not return, so the view is still built.
                    userResponse = gson.fromJson(json, UserResponse.class);

                } catch (Exception e) {
                    Log.d("demo", "12json解析异常");
                    userResponse = null;
                }
                Log.d("demo", "没有绑定下的蓝牙列表===》" + userResponse);
                if (userResponse != null && userResponse.getUserList() != null) {
                    // 直接将新的用户列表赋值给 users
                    users = userResponse.getUserList();
                    items.clear();
                    for (UserResponse.User eachuser: userResponse.getUserList()) {
                        // 获取用户类型的索引
                        int index = Integer.parseInt(eachuser.getLockUserType());

                        user_type_num[index]++;
                        Log.d("demo", "========>" + Arrays.toString(user_type_num));

                        String lockuser_type = USERTYPES[index];
                        // 使用id和type创建UserItem对象
                        UserItem userItem = new UserItem(eachuser.getLockUserId(), eachuser.getLockUserName(), lockuser_type);
                        items.add(userItem);
                    }
                    // 通知适配器列表数据已更新
                    adapter.notifyDataSetChanged();
                }

            }
        } else Log.d("demo", "蓝牙传递异常");

        // Without a Bluetooth login, the same MQTT query is published whatever isbond holds.
        if (!ble_login) {
            //MQ发送消息查询用户数量
            String devid = sharedPreferences.getString("devid", "none");

            QueryRecord queryRecord = new QueryRecord(devid, "0", "10");
            String jsonStr = gson.toJson(queryRecord);
            //发送查询用户数量MQ信息
            MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/queryUser", jsonStr);

        }
        // The first counts reflect whatever items already holds, e.g. rows from the unbound load
        // above.
        showUserNum();
        return view;
    }


    //封装设置用户数的方法
    public void showUserNum() {

        //每次统计时初始化数组，防止数据叠加
        user_type_num = new int[8];
        // Labels other than the four map to slot 0, and only slots 1 to 4 are displayed. Example:
        // items 密码, 密码, 人脸 give 2, 0, 0, 1 for password, IC card, fingerprint, face.
        for (UserItem user : items) {
            // 1 密码 2 IC卡 3 指纹 4 人脸
            //数组下标为每个数据的注册方式，数据为对应下标的数量
            String index = "00";
            switch (user.getType()) {
                case "密码":
                    index = "01";
                    break;
                case "IC卡":
                    index = "02";
                    break;
                case "指纹":
                    index = "03";
                    break;
                case "人脸":
                    index = "04";
                    break;
            }

            user_type_num[Integer.parseInt(index)]++;
        }
        // The delayed task reads the user_type_num field when it runs, so a recount within the 300
        // ms replaces the array it displays. The text views are looked up again each time.
        Handler handler = new Handler();
        // 延迟300ms更新显示
        handler.postDelayed(() -> {
            //赋值
            pd = view.findViewById(R.id.password_user_num);
            pd.setText(user_type_num[1] + "");
            //赋值
            ic = view.findViewById(R.id.ic_user_name);
            ic.setText(user_type_num[2] + "");
            //赋值
            finger = view.findViewById(R.id.finger_user_num);
            finger.setText(user_type_num[3] + "");
            //赋值
            face = view.findViewById(R.id.face_user_num);
            face.setText(user_type_num[4] + "");

        }, 300);

    }

    public void setUsers(int pos, UserItem item) {
    }

    /**
     * Rebuilds users from items so that rows added by broadcast are included, then saves them
     * under "lockuser_list" along with their count.
     */
    @Override
    public void onDestroy() {
        Log.d("demo", "User===>onDestroy");

        users.clear(); // 清空旧的users数据

        for (UserItem userItem : items) {
            String type = userItem.getType();
            switch (userItem.getType()) {
                case "密码":
                    type = "01";
                    break;
                case "IC卡":
                    type = "02";
                    break;
                case "指纹":
                    type = "03";
                    break;
                case "人脸":
                    type = "04";
                    break;
                default:
                    // Other labels map through USERTYPES: 未知 is index 0 and gives "00", 猫眼 gives
                    // "05" and 临时密码 gives "06".
                    type = String.format("%02d", Arrays.asList(USERTYPES).indexOf(type));
            }
            // Each label becomes its two-digit code, its index in USERTYPES. The id fills both id
            // fields and the first field is empty.
            UserResponse.User user = new UserResponse.User("", userItem.getId(), userItem.getId(), type);
            users.add(user);
        }

        super.onDestroy();

        // Saved after super.onDestroy; requireActivity still returns the host here because the
        // fragment stays attached until onDetach.
        TimeUTil.saveLockArray(HomeActivity.getAppContext(), users, "lockuser_list", users.size());
        requireActivity().unregisterReceiver(queryUserReceiver);
        requireActivity().unregisterReceiver(receiver);
    }
}
