/*
 * Shows a device's lock event history in a list filled from two broadcasts, each carrying no data
 * itself. One matches the queryRecord request this fragment publishes over MQTT, and its JSON is
 * read from the record_detail preference. The other's JSON is read from record_list. Each batch is
 * merged into the running records list, deduplicated and sorted, then turned into Recorditem rows
 * for RecordAdapter. nums tracks the offset already requested and sum the total reported, and
 * updateMoreButton compares them to allow paging. When the view is destroyed the records and both
 * counters are saved to preferences, and the next onCreateView restores them instead of querying
 * again.
 */
package io.pellalix.openlive.xcx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lxj.xpopup.XPopup;

import io.pellalix.openlive.Dialog.SmartGlideImageLoader;
import io.pellalix.openlive.R;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.QueryRecord;
import io.pellalix.openlive.poji.RecordResponseData;
import io.pellalix.openlive.poji.Recorditem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordFragment extends Fragment {
    /**
     * Icon per lock user type, indexed directly by the parsed type. Type 0 maps to the
     * high-warning icon, which RecordAdapter treats as a remote picture. There are seven entries,
     * so types 0 to 6 are valid, and any other type makes processRecordData skip the record.
     */
    public static final int[] LOCKUSERIMG = new int[]{
            R.drawable.evt_high_warn, R.drawable.evt_pwd, R.drawable.evt_card,
            R.drawable.evt_finger, R.drawable.evt_face, R.drawable.evt_low_warn, R.drawable.evt_low_warn};
    /**
     * Labels for event codes 1 to 10; code n uses index n - 1, so code 2 gives the second label.
     */
    public static final String[] EVENTS = {
            "已关锁", "已开锁", "响铃", "撬锁", "电量",
            "告警", "故障", "人脸识别失败", "远程开门成功", "门铃超时未处理"
    };
    /**
     * Same list the adapter holds, so it is cleared and refilled here and the adapter is then
     * notified.
     */
    private List<Recorditem> items;
    private RecordAdapter adapter;
    private BroadcastReceiver recordReceiver;
    private SharedPreferences sharedPreferences;
    private Gson gson;
    /**
     * Merged data from every batch received. It stays null until the first batch or cache restore,
     * and that decides whether a new batch is merged or taken as it is.
     */
    private List<RecordResponseData.Record> records;
    private boolean ble_login;
    /**
     * Offset for the next paging request. It starts at 10 to match the first query of 10 records
     * and grows by 5 with each tap of the more button.
     */
    private int nums =10;
    /**
     * Total count from the last query response, compared with nums to decide whether more pages
     * exist.
     */
    private int sum;
    private Button more;
    private int isbond = 0;
    private RecyclerView recyclerView;

    public RecordFragment() {
        gson = new Gson();
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("openlive", "Record======> onCreate");

        super.onCreate(savedInstanceState);
        // The "video" preferences file holds both the incoming JSON and this fragment's cached
        // list and counters.
        sharedPreferences = getActivity().getSharedPreferences("video", Context.MODE_PRIVATE);
        items = new ArrayList<>();
        // The adapter and its item list are created once per fragment instance and outlive view
        // recreation; only the receiver registration follows the view.
        adapter = new RecordAdapter(items);

        // 初始化 BroadcastReceiver
        recordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("com.example.queryRecord".equals(action)) {
                        // jsonTorecords returns null when this text, or the "none" default, cannot
                        // be parsed, and the null checks below then skip the update.
                        String recordDetailJson = sharedPreferences.getString("record_detail", "none");

                        RecordResponseData serverRecords = jsonTorecords(recordDetailJson);
                        if (serverRecords != null) {
                            // The count is applied and the button refreshed even when the response
                            // has no record list, so an empty page can still turn paging off.
                            sum = serverRecords.getCount();
                        }
                        updateMoreButton();
                        if (serverRecords != null && serverRecords.getRecordList() != null) {
                            // processRecordData only appends, so without this clear the earlier
                            // rows would be shown twice.
                            items.clear(); // 清空之前的数据
                            if (records != null) {
                                // Example: 10 held records plus a page of 5 gives at most 15 after
                                // duplicates are dropped.
                                records = mergeAndSortRecords(records, serverRecords.getRecordList());
                            } else {
                                records = serverRecords.getRecordList();
                            }
                            sum = serverRecords.getCount();
                            processRecordData(records);
                        }
                        Log.d("openlive", "服务器事件列表是==>" + recordDetailJson);
                    } else if ("com.example.update_array".equals(action)) {
                        String recordListJson = sharedPreferences.getString("record_list", "none");
                        RecordResponseData lockRecords = jsonTorecords(recordListJson);
                        Log.d("openlive", "蓝牙读取事件列表是==>" + lockRecords);
                        // A lock batch without records leaves the list untouched, and this branch
                        // never changes sum or the button.
                        if (lockRecords == null || lockRecords.getRecordList() == null) {
                            return;
                        }
                        // Before any list has arrived, the lock's records are the whole list.
                        records = records == null ? lockRecords.getRecordList() : mergeAndSortRecords(records, lockRecords.getRecordList());
                        Log.d("openlive", "合并后的列表是==>" + records);

                        items.clear(); // 清空之前的数据
                        processRecordData(records);
                    }
                }
            }
        };

    }

    @Override
    public void onDestroyView() {

        Log.d("openlive", "Record======>onDestroyView()");
        super.onDestroyView();
        // 取消注册 BroadcastReceiver
        if (recordReceiver != null) {
            // Pairs with the registration in onCreateView, so each view's receiver registration is
            // undone when that view goes away.
            getActivity().unregisterReceiver(recordReceiver);
        }
        // Nothing is cached before the first list arrives, so the next view asks the server again.
        if (records == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The saved count is the number of records held, and onCreateView later loads it into
        // nums; 15 records give a count of 15.
        RecordResponseData recordlist = new RecordResponseData("0", records.size(), records);
        editor.putString("temp_array", gson.toJson(recordlist)).apply();
        editor.putInt("temp_array_nums", nums).apply();
        editor.putInt("temp_array_sums", sum).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("openlive", "Record======>onCreateView");
        // 加载布局文件
        View view = inflater.inflate(R.layout.fragment_record, container, false);

        // 注册 BroadcastReceivers: registered with each view, unregistered in onDestroyView
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.queryRecord");
        filter.addAction("com.example.update_array");
        // Not exported, so only broadcasts sent from within the app reach this receiver.
        ContextCompat.registerReceiver(requireActivity(), recordReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 获取按钮
        more = view.findViewById(R.id.more_user_list);

        // 初始化 RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity())); // 设置布局管理器
        recyclerView.setAdapter(adapter); // 设置适配器

        // Applies the same fallback rule as the adapter before opening the full-size image viewer.
        adapter.setOnItemClickListener((int index) -> {
            String img_path = items.get(index).getImg();
            if (!img_path.startsWith("https://records.example/")) {
                img_path = "https://records.example/123.jpg";
            }
            new XPopup.Builder(HomeActivity.getAppContext())
                    .asImageViewer((ImageView) view.findViewById(R.id.record_img), img_path, new SmartGlideImageLoader()).show();
        });
        // 检查本地缓存和蓝牙连接状态
        if (sharedPreferences.getInt("temp_array_nums", -1) != -1) {
            // A stored -1 means the counter was never saved, so the defaults (nums 10, sum 0) are
            // kept in that case.
            nums = sharedPreferences.getInt("temp_array_nums", 0);
        }
        if (sharedPreferences.getInt("temp_array_sums", -1) != -1) {
            sum = sharedPreferences.getInt("temp_array_sums", 0);
        }
        // With no cached list, the first 10 records are requested from offset 0, and the answer
        // arrives later through the queryRecord broadcast.
        if (!ble_login && sharedPreferences.getString("temp_array", "none").equals("none")) {
            Log.d("openlive", "==>" + records);
            // 请求最新的设备事件列表
            String devId = sharedPreferences.getString("devid", "none");
            QueryRecord record_query = new QueryRecord(devId, "0", "10");
            String qrecord = gson.toJson(record_query);
            // Topic is the mq_id string, the stored temp_topic and "/queryRecord", joined in that
            // order.
            MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/queryRecord", qrecord);
        } else {
            // The button state here uses the restored counters, before nums is replaced by the
            // cached count below.
            updateMoreButton();
            RecordResponseData records_all = jsonTorecords(sharedPreferences.getString("temp_array", "none"));
            if (records_all != null) {
                // nums becomes the number of cached records, so the next page starts right after
                // them.
                nums = records_all.getCount();
                records = records_all.getRecordList();
                processRecordData(records);
            }
        }
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String devId = sharedPreferences.getString("devid", "none");
                // Example: with nums 10 and sum 23, this asks for 5 records from offset 10 and
                // sets nums to 15. The button is checked again when the response broadcast
                // arrives.
                QueryRecord record_query = new QueryRecord(devId, String.valueOf(nums), "5");
                nums += 5;
                String qrecord = gson.toJson(record_query);
                MqttManager.getInstance().publishmessageplus(getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/queryRecord", qrecord);

            }
        });

        return view;
    }
    /**
     * Neither input list is changed, and a new list is returned. Duplicates are judged by Record's
     * equals and hashCode, and order comes from its compareTo, which replaces the set's arbitrary
     * order.
     */
    public static List<RecordResponseData.Record> mergeAndSortRecords(List<RecordResponseData.Record> list1, List<RecordResponseData.Record> list2) {
        // 使用 Set 来自动去重
        Set<RecordResponseData.Record> combinedSet = new HashSet<>();

        // 将两个列表的元素添加到 Set 中
        combinedSet.addAll(list1);
        combinedSet.addAll(list2);

        // 将 Set 转换回 List
        List<RecordResponseData.Record> mergedList = new ArrayList<>(combinedSet);

        // 使用 Collections.sort 和 Comparable 接口进行排序
        Collections.sort(mergedList);

        return mergedList;
    }

    /**
     * Appends one row per record to items and notifies the adapter once at the end; callers clear
     * items first when replacing the list.
     */
    private void processRecordData(List<RecordResponseData.Record> records) {
        Log.d("openlive", "===>" + records.size());
        for (RecordResponseData.Record record : records) {
            Recorditem recorditem;
            // Codes are parsed from strings. A non-numeric event falls back to the raw event text,
            // while an out-of-range type or event code skips the record; for example, event "0"
            // gives index -1 and the record is dropped.
            try {
                recorditem = new Recorditem(
                        record.getOpTime(),
                        LOCKUSERIMG[Integer.parseInt(record.getLockUserType())],
                        record.getLockUserId(),
                        EVENTS[Integer.parseInt(record.getEvent()) - 1],
                        record.getDetail()
                );
            } catch (NumberFormatException e) {
                recorditem = new Recorditem(
                        record.getOpTime(),
                        LOCKUSERIMG[Integer.parseInt(record.getLockUserType())],
                        record.getLockUserId(),
                        record.getEvent(),
                        record.getDetail()
                );
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            }
            items.add(recorditem);
        }
        adapter.notifyDataSetChanged(); // 通知适配器数据已更新
    }

    /**
     * Parse failures are logged and turned into null, so callers check the result before use.
     */
    public static RecordResponseData jsonTorecords(String jsonString) {
        Gson gson = new Gson();
        RecordResponseData apiResponse = null;
        try {
            apiResponse = gson.fromJson(jsonString, RecordResponseData.class);
        } catch (Exception e) {
            Log.d("openlive", "json解析异常");
        }
        return apiResponse;
    }

    public void updateMoreButton() {
        // Paging ends once the requested offset reaches the reported total. For example, nums 15
        // with sum 15 disables the button, and so does sum 0 before any response.
        if (nums >= sum) {
            Log.d("openlive", nums + "=1=" + sum);
            more.setText("到底了..");
            more.setEnabled(false);
        } else {
            Log.d("openlive", nums + "=2=" + sum);
            more.setText("加载更多");
            more.setEnabled(true);
        }
    }


}
