package com.caldatro.app.tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialog that picks an hour and minute and hands them back to a listener on a copy of the given
 * Calendar, with seconds cleared. configure must be called before it is shown.
 */
public class TimePickerDialogFragment extends DialogFragment {

    private Context context;
    private int theme;
    private String title;
    private Calendar calendar;
    private OnTimeSetListener listener;

    /**
     * theme is the dialog theme handed to the platform picker. A null calendar starts the picker
     * at the current time.
     */
    public void configure(Context context, int theme, String title, Calendar calendar,
                          OnTimeSetListener listener) {
        this.context = context;
        this.theme = theme;
        this.title = title;
        this.calendar = calendar == null ? Calendar.getInstance() : calendar;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a prior configure call, as after the fragment is recreated, nothing can be
        // picked, so the fragment closes.
        if (listener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        TimePickerDialog dialog = new TimePickerDialog(context, theme, (view, hourOfDay, minute) -> {
            // The caller's Calendar is left unchanged until the listener decides.
            Calendar time = (Calendar) calendar.clone();
            time.set(Calendar.HOUR_OF_DAY, hourOfDay);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // Fixes the instant in this zone now; fields left pending would be read in any zone
            // set on the Calendar later (as the UTC conversions do).
            time.setTimeInMillis(time.getTimeInMillis());
            listener.onTimeSet(time);
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context));
        dialog.setTitle(title);
        return dialog;
    }

    public interface OnTimeSetListener {
        void onTimeSet(Calendar time);
    }
}
