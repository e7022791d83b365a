/*
 * A dialog that lets the user pick a date and a time, seeded from a Calendar supplied through
 * configure, which must be called before the view is created. The optional min/max range and the
 * enabled flag are set through their own setters and applied when the view is built. The left
 * button closes the dialog without changes. The right button writes the picker values into that
 * same Calendar and hands it to the listener before dismissing.
 */
package com.caldatro.app.tools;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;

/**
 * Fields are plain instance state, filled by configure and the setters before show; none of it is
 * saved into arguments or restored.
 */
public class DateTimePickerFragment extends DialogFragment {
    private OnDateTimeSetListener listener;
    private Calendar calendar;
    private boolean enabled = true;
    private String title;
    private boolean is24Hour;
    /**
     * Zero means no bound, so a bound at the epoch itself cannot be set.
     */
    private long maxDate = 0L;
    private long minDate = 0L;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog gets content, which only happens
        // later when the fragment's view is attached, so it is done right here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                getResources().getLayout(R.layout.dialog_date_time_picker),
                container,
                false
        );

        // Calendar stays null only if configure was never called; the dialog then closes itself at
        // once while still returning the inflated view.
        if (calendar != null) {
            TextView titleView = view.findViewById(R.id.dateTimePickerTitle);
            DatePicker datePicker = view.findViewById(R.id.dateTimePickerDatePicker);
            TimePicker timePicker = view.findViewById(R.id.dateTimePickerTimePicker);

            Button leftButton = view.findViewById(R.id.dateTimePickerLeftButton);
            Button rightButton = view.findViewById(R.id.dateTimePickerRightButton);

            // When disabled, the date picker is greyed out and the min/max bounds are skipped, so
            // only the preset date is shown.
            datePicker.setEnabled(enabled);

            if (enabled) {
                if (maxDate != 0L) {
                    datePicker.setMaxDate(maxDate);
                }

                if (minDate != 0L) {
                    datePicker.setMinDate(minDate);
                }
            }

            titleView.setText(title);
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            timePicker.setIs24HourView(is24Hour);

            // setHour/setMinute and getHour/getMinute exist from API 23 (M); older devices need
            // the deprecated current-hour calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            } else {
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            }

            leftButton.setOnClickListener(v -> getDialog().dismiss());

            rightButton.setOnClickListener(v -> {
                // Year is moved by adding the difference from the picker. Hour and minute are set
                // directly to the picker values. The Calendar given to
                // configure is the instance that is modified and passed to the listener.
                calendar.add(Calendar.YEAR, datePicker.getYear() - calendar.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                    calendar.set(Calendar.MINUTE, timePicker.getMinute());
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }

                // Listener is required here, since configure stores it without a null check.
                listener.onDateTimeSet(calendar);
                getDialog().dismiss();
            });
        } else {
            dismiss();
        }

        return view;
    }

    public void configure(String title, Calendar calendar, boolean is24Hour, OnDateTimeSetListener listener) {
        this.title = title;
        // Null falls back to the current time, so the pickers always have values to show.
        this.calendar = calendar == null ? Calendar.getInstance() : calendar;
        this.is24Hour = is24Hour;
        this.listener = listener;
    }

    public void setMaxDate(long max) { maxDate = max; }

    public void setMinDate(long min) { minDate = min; }

    public void setEnabled(boolean state) { enabled = state; }

    public interface OnDateTimeSetListener {
        void onDateTimeSet(Calendar calendar);
    }
}
