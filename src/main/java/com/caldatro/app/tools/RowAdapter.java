/*
 * Binds a list of FilterItem rows, each a text plus an icon whose visibility the item holds, into
 * a RecyclerView. updateRow copies only an item's icon visibility onto the stored row and
 * refreshes that one position. Binding position 0 or the last position fires the first/last-item
 * listeners, which must be set before binding. Clicks go through the view holder to an optional
 * listener.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.account.FilterItem;
import com.caldatro.monarch.workerapp.R;

import java.util.List;

public class RowAdapter extends RecyclerView.Adapter<RowAdapter.RowViewHolder> {
    private LayoutInflater inflater;
    /**
     * The list passed to the constructor, shared with the caller, so addRows also changes the
     * caller's list.
     */
    private List<FilterItem> rows;
    private int layoutResId;

    private RowAdapter.OnItemClickListener itemClickListener;
    private OnLastItemListener lastItemListener;
    private OnFirstItemListener firstItemListener;

    public RowAdapter(Context context, List<FilterItem> data, int resource) {
        inflater = LayoutInflater.from(context);
        rows = data;
        layoutResId = resource;
    }

    public FilterItem getItem(int pos) {
        return rows.get(pos);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(RowAdapter.RowViewHolder holder, int position) {
        FilterItem item = rows.get(position);

        holder.text.setText(item.getText());
        holder.icon.setVisibility(item.getIconVisibility());

        // With one row only onFirstItem fires, since position 0 takes the first branch.
        if (position == 0) {
            firstItemListener.onFirstItem(position);
        } else if (position == (rows.size() - 1)) {
            lastItemListener.onLastItem(position);
        }
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutResId, parent, false);

        return new RowViewHolder(view);
    }

    public void updateRow(int position, FilterItem item) {
        // Only the icon visibility is copied; the stored item's text and identity stay the same,
        // so the passed item is not kept.
        rows.get(position).setIconVisibility(item.getIconVisibility());
        notifyItemChanged(position);
    }

    public void addRows(List<FilterItem> rows) {
        this.rows.addAll(rows);
        // A full refresh is sent for appended rows, so every visible row rebinds and may re-fire
        // the edge listeners.
        notifyDataSetChanged();
    }

    public void setOnFirstItemListener(OnFirstItemListener listener) {
        this.firstItemListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnLastItemListener(OnLastItemListener listener) {
        this.lastItemListener = listener;
    }

    public interface  OnFirstItemListener {
        void onFirstItem(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface  OnLastItemListener {
        void onLastItem(int position);
    }

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView text;
        private ImageView icon;

        RowViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.row_text);
            icon = itemView.findViewById(R.id.row_icon);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (RowAdapter.this.itemClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) if the row was removed before
                // the click was handled.
                RowAdapter.this.itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
