/*
 * Shows a list in a RecyclerView, one item_list row per element, and reports taps by row position.
 * Only ListItem elements get their image and text set; rows for other types keep whatever the
 * recycled view held. Taps on any of a row's three views go to the single registered listener, if
 * one is set.
 */
package io.pellalix.openlive.xcx;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.pellalix.openlive.R;
import io.pellalix.openlive.poji.ListItem;

import java.util.List;

public class ListAdapter<T> extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    /**
     * This is the caller's own list, not a copy, so the caller's later changes appear once it
     * calls a notify method; getItemCount reads its size.
     */
    private List<T> items;
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ListAdapter(List<T> items) {
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ImageView imageView2;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.index_imageView);
            textView = view.findViewById(R.id.index_textView);
            imageView2 = view.findViewById(R.id.index_imageView2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        T item = items.get(position);
        // Binding any element type other than ListItem skips this block and leaves the old image
        // and text on the view.
        if (item instanceof ListItem){
            ListItem listItem = (ListItem)item;
            holder.imageView.setImageResource(listItem.getImageResource());
            holder.textView.setText(listItem.getText());
        }

        // position is captured when the row is bound, and all three views report that same index
        // to the listener.
        holder.textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(position);
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(position);
            }
        });
        holder.imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
