/*
 * Lets the user pick a from and to date inside the filters screen, and stores that range in the
 * shared session when Apply is pressed. On view creation the session's saved range is copied into
 * a local map. Each pick writes into that map, and the Apply button in the parent filters
 * fragment's view is enabled or greyed after each change according to isRangeValid. The single
 * calendar field is shared by both pickers: each field's click handler points it at the right
 * Calendar before opening its dialog, and the matching date listener then changes that same
 * object. Back leaves without saving, asking first if either field shows a date.
 */
package com.caldatro.app.jobs;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;
import java.util.HashMap;

public class TimePeriodFragment extends BaseFragment {

    public static TimePeriodFragment newInstance() {
        return new TimePeriodFragment();
    }

    private View rootView;

    private MainActivity activity;

    /**
     * Working Calendar that setDateTime changes in place. Each field's click handler reassigns it
     * and Clear sets it to null, so a date listener must only run after its click handler has
     * chosen it.
     */
    private Calendar calendar;

    /**
     * Keys are "from" and "to". A null value means that end is unset, and both null counts as an
     * empty, valid range.
     */
    private HashMap<String, Calendar> timePeriod;

    private EditText fromEditText;

    private EditText toEditText;

    private TextView clearButton;

    private FiltersFragment parentFragment;

    /**
     * Kept as a field so the Discard and Cancel handlers, built before createDialog runs, can
     * dismiss it when clicked.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time_period, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Order matters here. The views and the empty map must exist before restoreTimePeriod fills
     * the fields and possibly copies the saved dates into the map.
     */
    private void initViews() {
        parentFragment = (FiltersFragment) getParentFragment();
        calendar = Calendar.getInstance();
        timePeriod = new HashMap<>();
        fromEditText = rootView.findViewById(R.id.fromEditText);
        toEditText = rootView.findViewById(R.id.toEditText);
        clearButton = rootView.findViewById(R.id.clear);
        restoreTimePeriod();

        // Apply starts enabled, even for a restored range; later picks check validity again.
        setApplyEnabled(true);

        clearButton.setOnClickListener(v -> {
            fromEditText.getText().clear();
            toEditText.getText().clear();
            // Both entries are set to null rather than removed, which isRangeValid accepts as an
            // empty range. The next field click assigns a new calendar before any listener uses
            // it.
            calendar = null;
            timePeriod.put("from", null);
            timePeriod.put("to", null);
            clearButton.setVisibility(View.GONE);
            setApplyEnabled(true);
        });

        DatePickerDialog.OnDateSetListener fromDateListener = (view, year, month, dayOfMonth) -> {
            // From dates start at 00:00:00 of the chosen day and to dates end at 23:59:59. Picking
            // 5 March for both gives from 00:00:00 before to 23:59:59, which passes isRangeValid.
            setDateTime(year, month, dayOfMonth, 0, 0, 0);
            fromEditText.setText(DateFormatter.formatCalendar(calendar, "dd MMM yyyy"));
            // The map holds the Calendar object just changed, not a copy, and a later from pick
            // reuses it through the click handler.
            timePeriod.put("from", calendar);
            setApplyEnabled(isRangeValid());
            clearButton.setVisibility(View.VISIBLE);
        };

        DatePickerDialog.OnDateSetListener toDateListener = (view, year, month, dayOfMonth) -> {
            setDateTime(year, month, dayOfMonth, 23, 59, 59);
            toEditText.setText(DateFormatter.formatCalendar(calendar, "dd MMM yyyy"));
            timePeriod.put("to", calendar);
            setApplyEnabled(isRangeValid());
            clearButton.setVisibility(View.VISIBLE);
        };

        fromEditText.setOnClickListener(v -> {
            Calendar savedDate = timePeriod.get("from");
            // When a date is stored, the picker opens on it and the listener changes that stored
            // Calendar in place; otherwise it opens on a new Calendar set to now. DatePickerDialog
            // and Calendar.MONTH both count months from 0, so no adjustment is needed.
            calendar = savedDate == null ? Calendar.getInstance() : savedDate;
            new DatePickerDialog(activity, fromDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        toEditText.setOnClickListener(v -> {
            Calendar savedDate = timePeriod.get("to");
            calendar = savedDate == null ? Calendar.getInstance() : savedDate;
            new DatePickerDialog(activity, toDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // The Apply and Back buttons belong to the parent fragment's layout, so when its view is
        // not available no handlers are attached here.
        View fragView = parentFragment.getView();

        if (fragView != null) {
            fragView.findViewById(R.id.applyButton).setOnClickListener(v -> {
                if (isRangeValid()) {
                    // Because isRangeValid passed, both ends are set or both are null. An empty
                    // field therefore means a cleared range, and the session gets null instead of
                    // a map of nulls.
                    if (fromEditText.getText().toString().isEmpty() || toEditText.getText().toString().isEmpty()) {
                        timePeriod = null;
                    }
                    // Stores the local map itself under the TIME_PERIOD key, then sends the parent
                    // back to the refine search page.
                    SessionState.getInstance().getData().put(FiltersFragment.FilterPage.TIME_PERIOD, timePeriod);
                    parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
                }
                else {
                    this.showSnackBar(getString(R.string.invalid_date), "", -1, R.color.red, null);
                }
            });

            fragView.findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Copies the session's saved dates into the local map, so later picks and Clear reach the
     * session entry only when Apply is pressed.
     */
    private void restoreTimePeriod(){
        //noinspection unchecked
        HashMap<String, Calendar> savedData = (HashMap<String, Calendar>) SessionState.getInstance().getData().get(FiltersFragment.FilterPage.TIME_PERIOD);
        // With no saved entry the map stays empty, and get returns null for both keys, which
        // isRangeValid treats like a cleared range.
        if (savedData != null) {
            //restore result
            Calendar from = savedData.get("from");
            timePeriod.put("from", from == null ? null : (Calendar) from.clone());
            String fromDate = from == null ? "" : DateFormatter.formatCalendar(from, "dd MMM yyyy");
            fromEditText.setText(fromDate);
            Calendar to = savedData.get("to");
            timePeriod.put("to", to == null ? null : (Calendar) to.clone());
            String toDate = to == null ? "" : DateFormatter.formatCalendar(to, "dd MMM yyyy");
            toEditText.setText(toDate);
            // The Clear link is shown whenever a saved entry exists, even if both of its dates are
            // null.
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Valid when both ends are null, or when both are set and from is strictly earlier than to; a
     * single set end is invalid. For example, from 6 March 00:00:00 and to 5 March 23:59:59 fails.
     */
    private boolean isRangeValid(){
        Calendar from = timePeriod.get("from");
        Calendar to = timePeriod.get("to");
        return ((from == null) && (to == null))
                ||
                ((from != null) && (to != null) && (from.before(to)));
    }

    /**
     * Pressed on the back button. Returns to the refine search page of the filters fragment,
     * asking for confirmation first when a date has been entered.
     */
    @Override
    protected void onBackPressed() {

        // Whether to confirm is decided from the visible text, not from the map.
        String from = fromEditText.getText().toString();
        String to = toEditText.getText().toString();
        //last selection was empty so directly exit
        if (from.isEmpty() && to.isEmpty()){
            parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
        }
        //show confirmation dialog because has already a selection
        else {
            CustomAlertDialog alertDialog = new CustomAlertDialog(activity, getString(R.string.unsaved_changes), getString(R.string.discard));
            alertDialog.showPositiveButton(getString(R.string.discard)).setOnClickListener(v -> {
                dialog.dismiss();
                parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
            });
            alertDialog.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog = alertDialog.createDialog();
            // Not cancelable, so only the two buttons close it.
            dialog.setCancelable(false);
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            // Once shown, the window's default background is replaced with a transparent one, when
            // a window exists.
            if (dialogWindow != null) dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Sets only these six fields on the shared working calendar, so calendar must be non-null and
     * already chosen by a click handler.
     */
    private void setDateTime(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
    }

    /**
     * When disabled, Apply gets the greyed background and stops responding to clicks. Does nothing
     * if the parent's view is null.
     */
    private void setApplyEnabled(boolean enabled) {
        View fragView = parentFragment.getView();
        if (fragView != null) {
            Button applyButton = fragView.findViewById(R.id.applyButton);
            int backResId = enabled ? R.drawable.button_primary_cta : R.drawable.button_magenta_disabled;
            applyButton.setBackground(ContextCompat.getDrawable(activity, backResId));
            applyButton.setClickable(enabled);
        }
    }
}
