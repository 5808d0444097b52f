/*
 * Shows lock event records as rows of the item_record layout, each with a time, an icon and a text
 * built from the lock user id and the event. The list given to the constructor is kept by
 * reference, so its owner fills or clears it and then notifies the adapter. Tapping a row's icon
 * reports that row's position to the listener, if one is set.
 */
package io.pellalix.openlive.xcx;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.pellalix.openlive.R;
import io.pellalix.openlive.poji.Recorditem;

import java.util.List;

public class RecordAdapter<T> extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    /**
     * Same list instance the owner mutates; getItemCount and binding read it directly, so changes
     * appear only after a notify call.
     */
    private List<Recorditem> items;
    private OnItemClickListener listener;
    public RecordAdapter(List<Recorditem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Recorditem item = items.get(position);
        holder.time.setText(item.getTime());
        // Only the high-warning icon leads to a remote picture; every other type shows its local
        // drawable.
        if(item.getImageResource()!=R.drawable.evt_high_warn) {
            // A remote load still pending for this recycled row would overwrite the icon.
            Glide.with(holder.itemView.getContext()).clear(holder.imageView);
            holder.imageView.setImageResource(item.getImageResource());
        }else{
            String img_path = item.getImg();
            // A path outside the records host is replaced by a fixed fallback picture, so Glide
            // only loads from that host.
            if(!item.getImg().startsWith("https://records.example/")){
                img_path = "https://records.example/123.jpg";
            }
            Glide.with(holder.itemView.getContext()).load(img_path).into(holder.imageView);
        }
        String text = "用户【" + item.getLockUserId() + "】" + item.getEvent();
        holder.textView.setText(text);

        // 设置点击事件
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The fragment uses this position to index its own items list, which holds the
                    // same rows in the same order.
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView time;
        public ImageView imageView;
        public TextView textView;


        /**
         * Looks up the three child views once per inflated row, so binding does not search the
         * view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.record_time);
            imageView = itemView.findViewById(R.id.record_img);
            textView = itemView.findViewById(R.id.record_descript);
        }
    }
}
