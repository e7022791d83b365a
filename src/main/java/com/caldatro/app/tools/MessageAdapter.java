package com.caldatro.app.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.caldatro.monarch.workerapp.R;
import com.caldatro.app.account.Message;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Adapter, jež umožňuje zobrazovat seznam zpráv.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    private int itemLayout;
    private Context context;

    /**
     * Constructor
     *
     * @param context kontext.
     * @param data    data, která se mají zobrazit.
     */
    @SuppressWarnings("SameParameterValue")
    public MessageAdapter(Context context, List<Message> data, int itemLayout) {
        super(context, itemLayout, data);

        this.context = context;
        this.itemLayout = itemLayout;
    }

    /**
     * Format post date relative to now
     * output: today, yesterday, 27 Jan, +1year
     *
     * @param dateStr post date in yyyy-MM-dd HH:mm:ss
     *
     * @return formatted date
     */
    private String formatDate(String dateStr) {

        // dateStr must follow yyyy-MM-dd HH:mm:ss, because the day-of-month shown for older posts
        // is cut straight from characters 8 and 9 of this string.
        DateFormatter formatter = new DateFormatter(dateStr, "yyyy-MM-dd HH:mm:ss");

        Calendar todayCalendar = Calendar.getInstance();

        // if device has disabled time or the time is set invalid - current system time, Users must set their device to right time
        long today = todayCalendar.getTimeInMillis();
        // A post dated in the future gives a negative difference, which falls under "today".
        long lastPostTime = formatter.getCalendar().getTimeInMillis();
        long diff = today - lastPostTime;

        // toDays truncates, so the buckets count elapsed 24-hour periods, not calendar days. A
        // post 23 hours old is "today" even if it was yesterday's date, 30 or 47 hours gives
        // "yesterday", and from 365 days it is "+1year". Older dates show the day plus up to the
        // first three letters of the month name in the device locale.
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if(days < 1) {
            return "today";
        }
        else if(days < 2) {
            return "yesterday";
        }
        else if(days < 365) {

            // melo by vrati 08 June -> to: 08 Jun
            String month = formatter.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            return dateStr.substring(8, 10) + " " + month.substring(0, Math.min(3, month.length()));
        }
        else {
            // melo by vrati 08 June 2018 -> to: +1year
            return "+1year";
        }
    }

    /**
     * Nastavení rozložení.
     *
     * @param index       pozice
     * @param contentView zobrazení, jež je ve zpřístupňováno při scrollingu.
     * @return vytvořený pohled.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(final int index, View contentView, ViewGroup parent) {

        // get data object
        View view = contentView;
        // Rows are recycled, so inflation happens only when there is no view to reuse.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(itemLayout, null);
        }
        final Message item = getItem(index);

        // With a null item, the view is returned as it was, including any text left over from a
        // recycled row.
        if (item != null) {

            TextView title = view.findViewById(R.id.title);
            ImageView read = view.findViewById(com.caldatro.monarch.workerapp.R.id.read);
            TextView body = view.findViewById(com.caldatro.monarch.workerapp.R.id.body);
            TextView date = view.findViewById(com.caldatro.monarch.workerapp.R.id.date);

            // set text
            title.setText(item.getTitle());
            body.setText(item.getBody());

            if(item.isRead()) {
                read.setVisibility(View.VISIBLE);
                read.setColorFilter(ContextCompat.getColor(context, com.caldatro.monarch.workerapp.R.color.primaryColor));
            } else {
                // INVISIBLE keeps the icon's space, so read and unread rows line up.
                read.setVisibility(View.INVISIBLE);
            }

            date.setText(formatDate(item.getDate()));
        }

        return view;
    }
}
