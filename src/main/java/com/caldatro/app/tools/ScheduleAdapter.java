package com.caldatro.app.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.account.Shift;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;
import java.util.List;

/**
 * RecyclerView adapter for the shifts of a job: one row per shift with its day and its start and
 * finish times. The layout must contain shiftDate and shiftTime.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ShiftViewHolder> {
    private LayoutInflater inflater;
    private List<Shift> shifts;
    private int layoutResId;

    private OnItemClickListener itemClickListener;
    private OnLastItemListener lastItemListener;
    private OnFirstItemListener firstItemListener;

    /**
     * The list is held, not copied, so addItems and clearItems change the caller's list.
     */
    public ScheduleAdapter(Context context, List<Shift> data, int resource) {
        inflater = LayoutInflater.from(context);
        shifts = data;
        layoutResId = resource;
    }

    @Override
    public int getItemCount() {
        return shifts.size();
    }

    @Override
    public void onBindViewHolder(ShiftViewHolder holder, int position) {
        Shift shift = shifts.get(position);

        holder.date.setText(format(shift.getStartDate(), "EEE dd MMM yyyy"));
        holder.time.setText(format(shift.getStartDate(), "HH:mm") + " - " + format(shift.getFinishDate(), "HH:mm"));

        // As in JobAdapter, both listeners must be set before binding.
        if (position == 0) {
            firstItemListener.onFirstItem(position);
        }
        if (position == (shifts.size() - 1)) {
            lastItemListener.onLastItem(position);
        }
    }

    @Override
    public ShiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutResId, parent, false);

        return new ShiftViewHolder(view);
    }

    public void addItems(List<Shift> items) {
        shifts.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        int size = shifts.size();
        shifts.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLastItemListener(OnLastItemListener listener) {
        lastItemListener = listener;
    }

    public void setFirstItemListener(OnFirstItemListener listener) {
        firstItemListener = listener;
    }

    private String format(Calendar calendar, String pattern) {
        return calendar == null ? "" : DateFormatter.formatCalendar(calendar, pattern);
    }

    public interface OnFirstItemListener {
        void onFirstItem(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public interface OnLastItemListener {
        void onLastItem(int position);
    }

    public class ShiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView date;
        private TextView time;

        ShiftViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.shiftDate);
            time = itemView.findViewById(R.id.shiftTime);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
