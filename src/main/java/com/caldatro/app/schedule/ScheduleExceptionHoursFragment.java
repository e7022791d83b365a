/*
 * Screen for editing one day's slots. setDay keeps the caller's day and a deep copy, and every
 * edit (add, remove, move start, extend end) works on the copy through CustomCalendarDay's checks.
 * After each change the row list is rebuilt. Apply writes the copy back with replaceSlots and
 * marks the activity's calendar modified only when something changed. onResume records whether the
 * device time zone matches the day's. If it does not, every edit, apply and back action shows a
 * warning and leaves without saving. setDay has to be called before the fragment resumes, or the
 * screen closes at once.
 */
package com.caldatro.app.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.WeeklyAvailability;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.TimePickerDialogFragment;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;
import java.util.List;

public class ScheduleExceptionHoursFragment extends BaseFragment {

    /**
     * The day owned by the calendar, which changes only when Apply succeeds.
     */
    private CustomCalendarDay originalDay;
    /**
     * A deep copy that all edits go to until they are applied or discarded.
     */
    private CustomCalendarDay editedDay;
    /**
     * Set in onResume and read by each listener at click time, not when the listener is built.
     */
    private boolean sameTimeZone;

    private MainActivity activity;
    private View rootView;
    private Button cancelButton;
    private Button applyButton;
    private TextView dateText;
    private LinearLayout slotsLayout;
    private androidx.appcompat.app.AlertDialog dialog;
    private NewCustomCalendar calendarView;

    private void setListeners() {
        cancelButton.setOnClickListener(view -> onBackPressed());

        applyButton.setOnClickListener(view -> {
            if (sameTimeZone) {
                // replaceSlots returns false when nothing differs, so an unchanged apply does not
                // mark the calendar modified.
                boolean saved = originalDay.replaceSlots(editedDay.getSlots());
                if (saved) {
                    calendarView.setModified(true);
                    activity.setCalendar(calendarView);
                }
                openScheduleTab();
            } else {
                warnTimeZoneChanged();
            }
        });
    }

    public static ScheduleExceptionHoursFragment newInstance() {
        ScheduleExceptionHoursFragment fragment = new ScheduleExceptionHoursFragment();
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    private void addAddSlotButton() {
        // Builds the trailing add button row. A day that is already fully covered shows an error
        // in place of the picker.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View rowView = inflater.inflate(R.layout.recurring_hours_add_slot_button, null);

            Button addSlotButton = rowView.findViewById( R.id.recurringHoursAddSlotButton );
            addSlotButton.setOnClickListener(view -> {
                if (sameTimeZone) {
                    if (!editedDay.isFullyCovered()) {
                        showAddSlotPicker();
                    } else {
                        showSnackBar(
                                getString(R.string.recurring_hours_add_slot_error_free_day_title),
                                getString(R.string.recurring_hours_add_slot_error_free_day_text),
                                -1,
                                R.color.yellow,
                                null);
                    }
                } else {
                    warnTimeZoneChanged();
                }
            });

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.setMargins(0, AppUtils.dpToPx(activity, 20),
                    0, AppUtils.dpToPx(activity, 10));
            slotsLayout.addView(rowView, layoutParams);
        } else {
            showSnackBar(
                    getString(R.string.this_action_could_not_be_done),
                    getString(R.string.try_again_or_contact_with_support),
                    -1,
                    R.color.yellow,
                    null
            );
        }
    }

    @SuppressLint("SetTextI18n")
    private void addSlotRows() {
        // The live list of editedDay, so the pickers read current values when they open.
        List<WeeklyAvailability.TimeSlot> slots = editedDay.getSlots();
        for(int i=0; i < (int)slots.size(); i++) {
            WeeklyAvailability.TimeSlot slot = slots.get(i);
            // Only available slots get a row, but index is the position in the full list, which is
            // the index that extendSlotEnd, moveSlotStart and removeSlot expect.
            if (slot.isAvailable()) {
                TimeSlotView slotView = new TimeSlotView(getContext());
                slotView.setTextFrom(AppUtils.formatTime(getContext(), slot.getStart()));
                slotView.setTextTo(AppUtils.formatTime(getContext(), slot.getEnd()));
                final int index = i;
                slotView.setFromLayoutOnClickListener(view -> showStartPicker(slots, index));
                slotView.setToLayoutOnClickListener(view -> showEndPicker(slots, index));
                // With a single slot in the list, null is passed, so no remove action is attached.
                slotView.setRemoveButtonOnClickListener(slots.size() == 1 ? null : view -> {
                    if (sameTimeZone) {
                        editedDay.removeSlot(index);
                        // Rows are rebuilt because the removal shifts the indices captured by the
                        // other rows' listeners.
                        refreshSlots();
                    } else {
                        warnTimeZoneChanged();
                    }
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                layoutParams.setMargins(0, AppUtils.dpToPx(activity, 10),
                        0, 0);
                slotsLayout.addView(slotView, layoutParams);
            }
        }
    }

    private void openScheduleTab() {
        removeFragment("SCHEDULE");
        activity.setToolbarVisibility(View.VISIBLE);
    }

    @Override
    protected void onBackPressed() {
        if (sameTimeZone) {
            // Leaves at once when the edited slots match the original; otherwise it asks before
            // discarding.
            if (!originalDay.isDifferentFrom(editedDay.getSlots())) {
                openScheduleTab();
            } else {
                CustomAlertDialog builder = new CustomAlertDialog(activity, getString(R.string.you_have_unsaved_changes), getString(R.string.discard_them));
                builder.showPositiveButton(getString(R.string.discard)).setOnClickListener(v -> {
                    ScheduleExceptionHoursFragment.this.dialog.dismiss();
                    openScheduleTab();
                });
                builder.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v -> dialog.dismiss());
                // The dialog field is assigned before show, so both button lambdas find it when
                // they are clicked.
                dialog = builder.createDialog();
                dialog.setCancelable(false);
                dialog.show();
            }
        } else {
            warnTimeZoneChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_exception_hours, container, false);
        bindViews();
        return rootView;
    }

    private void warnTimeZoneChanged() {
        showSnackBar(
                getString(R.string.the_timezone_was_changed),
                getString(R.string.check_your_changes_for_new_timezone_before_saving),
                -1,
                R.color.yellow,
                null
        );
        // Leaves without saving, so the edits made under the old time zone are dropped.
        openScheduleTab();
    }

    private void bindViews() {
        cancelButton = rootView.findViewById( R.id.cancelButton );
        dateText = rootView.findViewById(R.id.exceptionHoursDate);
        slotsLayout = rootView.findViewById(R.id.exceptionHoursSlotsLayout);
        applyButton = rootView.findViewById( R.id.exceptionHoursApplyButon );
        setListeners();
    }

    @SuppressLint("SetTextI18n")
    private void refreshSlots() {
        // Clears every row and rebuilds all of them, because indices captured by the listeners go
        // stale after any change.
        slotsLayout.removeAllViews();
        addSlotRows();
        addAddSlotButton();
    }

    private void showAddSlotPicker() {
        TimePickerDialogFragment startPicker = new TimePickerDialogFragment();
        // A two-step pick: choosing the start time opens the end picker, and the slot is built
        // only in the second callback.
        startPicker.configure(
                activity,
                1,
                getString(R.string.recurring_hours_add_slot_dialog_from),
                editedDay.getDate(),
                fromTime -> {
            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
            timePickerDialogFragment.configure(
                    activity,
                    1,
                    getString(R.string.recurring_hours_add_slot_dialog_to),
                    editedDay.getDate(),
                    toTime -> {
                        try {
                            // addSlot returns false when the new slot overlaps an existing one; an
                            // exception from the TimeSlot constructor is reported as wrong times.
                            WeeklyAvailability.TimeSlot newSlot = new WeeklyAvailability.TimeSlot(fromTime, toTime, true);
                            if (editedDay.addSlot(newSlot)) {
                                refreshSlots();
                            } else {
                                showSnackBar("",
                                        getString(R.string.recurring_hours_add_slot_error),
                                        -1,
                                        R.color.yellow,
                                        null);
                            }
                        } catch( Exception e) {
                            showSnackBar(
                                    getString(R.string.wrong_times),
                                    getString(R.string.start_time_must_be_earlier_then_end_time),
                                    -1,
                                    R.color.red,
                                    null
                            );

                            Log.e( ErrorReporter.getStepTag(), "Wrong times: finish time cannot be earlier than star time", e );
                        }

                        // Both pickers are closed whatever the outcome.
                        startPicker.dismiss();
                        timePickerDialogFragment.dismiss();
                    }
            );
            timePickerDialogFragment.show(getChildFragmentManager(), "toPicker");
        });
        startPicker.show(getChildFragmentManager(), "fromPicker");
    }

    /**
     * Returns false if the copy fails; editedDay then keeps its earlier value, which on a new
     * fragment is null, so onResume closes the screen.
     */
    public boolean setDay(CustomCalendarDay day) {
        originalDay = day;
        try {
            editedDay = day.copy();
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! This CustomCalendarDay object couldn't be cloned", e);
            return false;
        }
        return true;
    }

    @Override
    public void onRefreshFailed() {

    }

    @Override
    public void onResume() {
        super.onResume();
        calendarView = activity.getCalendar();
        if (editedDay != null) {
            dateText.setText(AppUtils.formatLongDate(editedDay.getDate()));
            refreshSlots();
            // The default zone's display name is compared with the original day's zone by text.
            sameTimeZone = Calendar.getInstance().getTimeZone().getDisplayName()
                    .contentEquals(originalDay.getDate()
                            .getTimeZone().getDisplayName());
        } else {
            openScheduleTab();
        }
    }

    private void showEndPicker(List<WeeklyAvailability.TimeSlot> listOfTimeSlots, int i) {
        Calendar toTime = listOfTimeSlots.get(i).getEnd();
        if (sameTimeZone) {
            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
            timePickerDialogFragment.configure(
                    activity,
                    1,
                    getString(R.string.recurring_hours_add_slot_dialog_to),
                    toTime,
                    time -> {
                        Calendar calendarTime2 = listOfTimeSlots.get(i).getStart();
                        // The start is compared at the whole minute before extendSlotEnd applies
                        // its own check against the next slot.
                        calendarTime2.set(Calendar.SECOND, 0);
                        if (time.after(calendarTime2) && (editedDay.extendSlotEnd(i, time))) {
                            refreshSlots();
                        } else {
                            showSnackBar(
                                    "",
                                    getString(R.string.recurring_hours_add_slot_error),
                                    -1,
                                    R.color.yellow,
                                    null
                            );
                        }

                        timePickerDialogFragment.dismiss();
                    }
            );
            timePickerDialogFragment.show(getChildFragmentManager(), "toPicker");
        } else {
            warnTimeZoneChanged();
        }
    }

    private void showStartPicker(List<WeeklyAvailability.TimeSlot> listOfTimeSlots, int i) {
        Calendar fromTime = listOfTimeSlots.get(i).getStart();
        if (sameTimeZone) {
            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
            timePickerDialogFragment.configure(
                    activity,
                    1,
                    getString(R.string.recurring_hours_add_slot_dialog_from),
                    fromTime,
                    time -> {
                        Calendar calendarTime2 = listOfTimeSlots.get(i).getEnd();
                        // The end is compared at the whole minute, so with an end of 11:59:59 a
                        // start picked in the 11:59 minute is rejected, because it is not before
                        // 11:59:00.
                        calendarTime2.set(Calendar.SECOND, 0);
                        if (time.before(calendarTime2) &&
                                (editedDay.moveSlotStart(i, time))) {
                            refreshSlots();
                        } else {
                            showSnackBar(
                                    "",
                                    getString(R.string.recurring_hours_add_slot_error),
                                    -1,
                                    R.color.yellow,
                                    null
                            );
                        }

                        timePickerDialogFragment.dismiss();
                    }
            );
            timePickerDialogFragment.show(getChildFragmentManager(), "fromPicker");
        } else {
            warnTimeZoneChanged();
        }
    }
}
