/*
 * Lists lock users by name and type and turns each row's delete button into a deletion on the
 * lock. A tap on the name or on the notes button reports the row position to an optional
 * OnItemClickListener. A tap on delete builds a Bluetooth frame from the user's id and type, then
 * asks for confirmation. If the adapter was built with ble_login true, a confirmed delete
 * publishes an MQTT "deleteUser" message, removes the row from the list and writes the frame to
 * the lock. Otherwise it only asks the user to connect Bluetooth.
 */
package io.pellalix.openlive.xcx;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.pellalix.openlive.R;
import io.pellalix.openlive.ble.ECBLE;
import io.pellalix.openlive.ble.util.CheckCRC16;
import io.pellalix.openlive.mqtt.MqttManager;
import io.pellalix.openlive.poji.UserItem;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so a deleted row also disappears from the list the caller
     * passed in.
     */
    private List<UserItem> items;
    /**
     * Fixed when the adapter is built; it alone decides whether a confirmed delete goes ahead or
     * only shows the connect-Bluetooth prompt.
     */
    private Boolean ble_login;
    /**
     * Optional; while it is null, taps on a row's name and notes button do nothing.
     */
    private OnItemClickListener listener;

    public UserAdapter(List<UserItem> items, Boolean ble_login)
    {
        this.items = items;
        this.ble_login = ble_login;
    }

    /**
     * Can be set at any time, since the click handlers read the field when they run, not when the
     * row is bound.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserItem item = items.get(position);
        holder.textView.setText(item.getName());
        holder.type.setText(item.getType());
        // The name and the notes button call the same listener with the same position, so the
        // listener cannot tell which of the two was tapped.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        holder.dele_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //取得用户id转换成报文
                String user_id = item.getId();
                // The stored id is decimal, as the lock's replies give it: "26" is 26.
                Integer inter_user_id=Integer.parseInt(user_id);
                // "%04x" pads to four lowercase hex digits, so 26 becomes "001a".
                String h_user_id = String.format("%04x", inter_user_id);//转换为十六进制
                // The low byte is the last two digits and the high byte the first two; from "001a"
                // this gives "1a" and "00", and the frame carries them low byte first.
                String lo_user_low = h_user_id.substring(2,4);
                String hi_user_high = h_user_id.substring(0,2);
                String type_label = item.getType();

                String command;
                String type_code ;
                // A type label not in the four cases gives an empty type code, so the frame and
                // its CRC are built with nothing between "101003" and the id bytes.
                switch (type_label) {
                    case "密码":
                        type_code = "01";
                        break;
                    case "指纹":
                        type_code = "03";
                        break;
                    case "人脸":
                        type_code = "04";
                        break;
                    case "IC卡":
                        type_code = "02";
                        break;
                    default:
                        type_code = "";
                        break;
                }

                // The frame is "101003", then the type code, the id low byte and the id high byte,
                // then a CRC16 over exactly that text. For example, fingerprint user "26" gives
                // "101003031a00" followed by its CRC.
                command = "101003" + type_code + lo_user_low + hi_user_high + CheckCRC16.getcrc16("101003" + type_code + lo_user_low + hi_user_high);
                // The frame is built before the popup, so it reflects the item as it was when
                // delete was tapped.
                new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("确认删除用户", "即将删除[" + item.getType() + "]用户:" + user_id, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // 删除操作
                        SharedPreferences sharedPreferences = IndexActivity.getAppContext().getSharedPreferences("video",
                                Context.MODE_PRIVATE);
                        if(ble_login) {
                            String devid = sharedPreferences.getString("devid", "none");
                            // For devid "A1" and user "26", the payload is
                            // {"devId":"A1","lockUserId":"26"}.
                            String payload = "{"+"\"devId\":"+"\""+devid+"\""+","+"\"lockUserId\":"+"\""+user_id+"\""+ "}";
                            Toast.makeText(HomeActivity.getAppContext(), "正在删除中。。请不要进行其他操作", Toast.LENGTH_SHORT).show();
                            // The order is a toast, then the MQTT publish, then removal of the
                            // local row, and last the Bluetooth write of the frame built above.
                            MqttManager.getInstance().publishmessageplus(IndexActivity.getAppContext().getString(R.string.mq_id) + sharedPreferences.getString("temp_topic", "none") + "/deleteUser", payload);
                            // 删除本地数据
                            items.remove(position);
                            notifyDataSetChanged();
                            ECBLE.writeBLECharacteristicValue(command, true);
                        }else {
                            // The confirm handler of this prompt is empty: nothing is deleted, and
                            // the user must tap delete again once Bluetooth is connected.
                            new XPopup.Builder(HomeActivity.getAppContext()).asConfirm("连接蓝牙", "请先连接蓝牙", new OnConfirmListener() {
                                @Override
                                public void onConfirm() {

                                }

                            }).show();}
                    }
                }).show();
            }
        });

        holder.nots_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four views once per row view, so binding only sets text and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView type;
        public TextView dele_btn;
        public TextView nots_btn;
        public ViewHolder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.user_type);
            textView = itemView.findViewById(R.id.user_name);
            nots_btn = itemView.findViewById(R.id.notes);
            dele_btn = itemView.findViewById(R.id.delete_user);
        }
    }
}
