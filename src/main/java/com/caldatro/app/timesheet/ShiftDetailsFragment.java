/*
 * Lets the user add a shift to a timesheet or edit an existing one, including its breaks, working
 * on the TimeSheet object that another screen stored in SessionState under "timeSheet".
 * onCreateView reads E_IS_EDITING and wires the buttons; onActivityCreated then either picks the
 * shift at E_SHIFT_POS and keeps a snapshot of it, or appends a new disabled placeholder shift.
 * Date-time pickers change the shift in place, and each accepted change updates the rows and sets
 * hasChanges. Leaving goes one of three ways: the main button validates and commits, the back path
 * restores the snapshot or drops the placeholder, and the remove button deletes the shift.
 */
package com.caldatro.app.timesheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.assignment.TimeSheet;
import com.caldatro.app.api.assignment.TimeSheet.Break;
import com.caldatro.app.api.assignment.TimeSheet.Shift;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.DateTimePickerFragment;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShiftDetailsFragment extends BaseFragment {

    private MainActivity mainActivity;
    /**
     * Holds whichever confirmation or warning dialog was built last; every dialog's buttons
     * dismiss through this field, so it is reassigned just before each show.
     */
    private AlertDialog dialog;
    private TimeSheet timeSheet;
    private Shift shift;
    /**
     * Snapshot taken in onActivityCreated, only in edit mode; finishEditing copies it back into
     * shift to undo unsaved changes.
     */
    private Shift originalShift;
    /**
     * Read from the arguments in onCreateView, which runs before onActivityCreated, so it is
     * already set when the shift is chosen.
     */
    private boolean isEditing;
    /**
     * Set by each accepted change to times or breaks and by removal; when true, back asks for
     * confirmation first. onCreateView resets it to false.
     */
    private boolean hasChanges;
    private ShiftView shiftView;
    private LinearLayout breaksLayout;

    public static ShiftDetailsFragment newInstance() {
        return new ShiftDetailsFragment();
    }

    /**
     * Builds the add-break handler. It needs both check-in and check-out, then chains two pickers,
     * the end picker opening only after a start is chosen. Both pickers get the shift's check-in
     * and check-out millis as their bounds. The break goes to saveBreak with a null first argument
     * as a "BREAK" entry, and rows and hasChanges update only when saveBreak returns true.
     */
    private View.OnClickListener createAddBreakListener() {
        return v -> {
            if (shift.getCheckInDate() != null && shift.getCheckOutDate() != null) {
                DateTimePickerFragment breakStart = new DateTimePickerFragment();
                breakStart.setEnabled(!AppUtils.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime()));
                breakStart.setMinDate(shiftView.getCheckInTime().getTimeInMillis());
                breakStart.setMaxDate(shiftView.getCheckOutTime().getTimeInMillis());
                breakStart.configure(
                        getString(R.string.time_sheet_details_dialog_picker_title_break_start),
                        shiftView.getCheckInTime(),
                        isHoursFormat(),
                        calStart -> {
                            DateTimePickerFragment breakEnd = new DateTimePickerFragment();
                            breakEnd.setEnabled(!AppUtils.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime()));
                            breakEnd.setMinDate(shiftView.getCheckInTime().getTimeInMillis());
                            breakEnd.setMaxDate(shiftView.getCheckOutTime().getTimeInMillis());
                            breakEnd.configure(
                                    getString(R.string.time_sheet_details_dialog_picker_title_break_finish),
                                    (Calendar) calStart.clone(),
                                    isHoursFormat(),
                                    calEnd -> {
                                        if (shift.saveBreak(null, calStart, calEnd, "BREAK")) {
                                            refreshBreaksList();
                                            hasChanges = true;
                                        }
                                    });
                            breakEnd.show(getChildFragmentManager(), "breakEndPicker");
                        });
                breakStart.show(getChildFragmentManager(), "breakStartPicker");
            } else {
                // Without both times a snackbar is shown instead and no picker opens.
                showSnackBar("", getString(R.string.time_sheet_toast_break_without_check), -1, R.color.primaryColor, null);
            }
        };
    }

    /**
     * Discards the work on this shift. In edit mode the snapshot is copied back and pushed to the
     * timesheet. In add mode the placeholder is removed with isCancelling true, which skips the
     * toast and leaves the edited flag alone. The shared session data is cleared before
     * navigating.
     */
    private void finishEditing() {
        if (isEditing) {
            shift.copyFrom(originalShift);
            timeSheet.updateShift(shift);
            refreshBreaksList();
        } else {
            deleteShift(shift, true);
        }
        SessionState.getInstance().clearData();
        // With arguments, the same bundle, carrying E_POS and E_TAB, goes back to the details
        // screen; without them the user lands on the timesheet list.
        Bundle destinationArgs = getArguments();
        if (destinationArgs != null) {
            destinationArgs.putLong("E_POS", destinationArgs.getLong("E_POS"));
            destinationArgs.putString("E_TAB", destinationArgs.getString("E_TAB"));
            mainActivity.showScreen(ScreenId.TIMESHEET_DETAILS, destinationArgs);
        } else {
            mainActivity.navigateTo(ScreenId.TIMESHEET);
        }
    }

    /**
     * Called after each accepted change: totals are recalculated and the timesheet is marked
     * edited on every call. Rows are rebuilt from scratch only when the shift has at least one
     * break.
     */
    private void refreshBreaksList() {
        timeSheet.recalculateTotals();
        timeSheet.setEdited(true);
        List<Break> breaks = shift.getBreaks();
        if (!breaks.isEmpty()) {
            breaksLayout.removeAllViews();
            for (Break breakItem : breaks) {
                View breakView = createBreakView(breakItem);
                breaksLayout.addView(breakView);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on a TimeSheet having been stored under "timeSheet" before this screen opens.
        timeSheet = (TimeSheet) SessionState.getInstance().getData().get("timeSheet");
        if (isEditing) {
            // E_SHIFT_POS indexes the timesheet's shift list; the copy kept in originalShift is
            // what a discard restores.
            shift = timeSheet.getShifts().get(getArguments().getInt("E_SHIFT_POS"));
            originalShift = shift.copy();
        } else {
            // A new shift gets an id of "-" plus the next count, e.g. with three shifts it becomes
            // "-4". It is added to the timesheet at once but disabled, so pickShiftTime skips the
            // overlap check and updateShift for it until the main button enables it.
            shift = new Shift(mainActivity, "-" + (timeSheet.getShifts().size() + 1), null, null, new ArrayList<>());
            timeSheet.addShift(shift);
            shift.setEnabled(false);
        }
        // Show the day and time of the shift
        shiftView.setCheckInTime(isHoursFormat(), shift.getCheckIn());
        shiftView.setCheckOutTime(isHoursFormat(), shift.getCheckOut());
        // Same row rebuild as refreshBreaksList, but without recalculating totals or marking the
        // timesheet edited.
        List<Break> breaks = shift.getBreaks();
        if (!breaks.isEmpty()) {
            breaksLayout.removeAllViews();
            for (Break breakItem : breaks) {
                View breakView = createBreakView(breakItem);
                breaksLayout.addView(breakView);
            }
        }
    }

    @Override
    protected void onBackPressed() {
        // With unsaved changes a non-cancelable dialog forces a choice; only Discard runs
        // finishEditing, and Cancel just closes it and stays here.
        if (hasChanges) {
            CustomAlertDialog dialogBuilder = new CustomAlertDialog(
                    mainActivity,
                    getString(R.string.time_sheet_alert_dialog_unsaved_changes_title),
                    getString(R.string.are_you_sure)
            );
            dialogBuilder.showPositiveButton(getString(R.string.discard)).setOnClickListener(v -> {
                dialog.dismiss();
                finishEditing();
            });
            dialogBuilder.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v -> dialog.dismiss());
            dialog = dialogBuilder.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (!isEditing) {
                timeSheet.removeShift(shift.getShiftId());
            }
            SessionState.getInstance().clearData();
            Bundle destinationArgs = getArguments();
            if (destinationArgs != null) {
                destinationArgs.putLong("E_POS", destinationArgs.getLong("E_POS"));
                destinationArgs.putString("E_TAB", destinationArgs.getString("E_TAB"));
                mainActivity.showScreen(ScreenId.TIMESHEET_DETAILS, destinationArgs);
            } else {
                mainActivity.navigateTo(ScreenId.TIMESHEET);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_time_sheet_details_shift, container, false);
        // getArguments() is dereferenced without a null check, so this screen must be opened with
        // an arguments bundle.
        isEditing = getArguments().getBoolean("E_IS_EDITING");
        Button backBtn = root.findViewById(R.id.timeSheetDetailsShiftBackButton);
        TextView shiftTitle = root.findViewById(R.id.timeSheetDetailsShiftTitle);
        ImageButton removeBtn = root.findViewById(R.id.timeSheetDetailsShiftRemoveButton);
        shiftView = root.findViewById(R.id.timeSheetDetailsShiftView);
        Button breakBtn = root.findViewById(R.id.timeSheetDetailsShiftAddBreakButton);
        breaksLayout = root.findViewById(R.id.timeSheetDetailsShiftBreaksList);
        Button mainBtn = root.findViewById(R.id.timeSheetDetailsShiftMainButton);

        backBtn.setOnClickListener(v -> onBackPressed());

        // Remove asks for confirmation first; on confirm deleteShift runs with isCancelling false,
        // which shows a toast and marks the timesheet edited.
        removeBtn.setOnClickListener(v -> {
            CustomAlertDialog dialogBuilder = new CustomAlertDialog(
                    mainActivity,
                    getString(R.string.are_you_sure),
                    getString(R.string.time_sheet_alert_dialog_remove_shift_text)
            );
            dialogBuilder.showPositiveButton(getString(R.string.remove)).setOnClickListener(v2 -> {
                hasChanges = true;
                deleteShift(shift, false);
                dialog.dismiss();
                // Back to the details screen, which MainActivity shows anew, told of the change.
                getArguments().putBoolean("isModified", true);
                mainActivity.showScreen(ScreenId.TIMESHEET_DETAILS, getArguments());
            });
            dialogBuilder.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v2 -> dialog.dismiss());
            dialog = dialogBuilder.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        });

        // The picker starts from the current check-in, else the check-out, else the timesheet's
        // start time.
        shiftView.setOnCheckInClickListener(() -> {
            Calendar refDate = shiftView.getCheckInTime();
            if (refDate == null) {
                refDate = shiftView.getCheckOutTime();
                if (refDate == null) {
                    refDate = timeSheet.getStartTime();
                }
            }
            pickShiftTime(refDate, true);
        });

        // Mirror of check-in: the current check-out, else the check-in, else the timesheet's end
        // time.
        shiftView.setOnCheckOutClickListener(() -> {
            Calendar refDate = shiftView.getCheckOutTime();
            if (refDate == null) {
                refDate = shiftView.getCheckInTime();
                if (refDate == null) {
                    refDate = timeSheet.getEndTime();
                }
            }
            pickShiftTime(refDate, false);
        });

        breakBtn.setOnClickListener(createAddBreakListener());

        // Commits only when check-in, check-out and a free slot all pass, checked in that order;
        // the first failure shows its warning and keeps the user here. On success the shift is
        // enabled, which turns on pickShiftTime's overlap check for it, and isModified passes on
        // whether the timesheet is marked edited.
        mainBtn.setOnClickListener(v -> {
            if (!shift.getCheckInString().isEmpty()) {
                if (!shift.getCheckOutString().isEmpty()) {
                    if (timeSheet.isSlotFree(shift)) {
                        shift.setEnabled(true);
                        timeSheet.updateShift(shift);
                        refreshBreaksList();
                        SessionState.getInstance().clearData();
                        Bundle destinationArgs = getArguments();
                        if (destinationArgs != null) {
                            destinationArgs.putLong("E_POS", destinationArgs.getLong("E_POS"));
                            destinationArgs.putString("E_TAB", destinationArgs.getString("E_TAB"));
                            destinationArgs.putBoolean("isModified", timeSheet.isEdited());
                            mainActivity.showScreen(ScreenId.TIMESHEET_DETAILS, destinationArgs);
                        } else {
                            mainActivity.navigateTo(ScreenId.TIMESHEET);
                        }
                    } else {
                        showWarning(getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                    }
                } else {
                    showWarning(getString(R.string.time_sheet_details_alert_dialog_empty_check_out));
                }
            } else {
                showWarning(getString(R.string.time_sheet_details_alert_dialog_empty_check_in));
            }
        });

        shiftTitle.setText(isEditing ? R.string.time_sheet_details_dialog_title_edit : R.string.time_sheet_details_dialog_title_add);
        mainBtn.setText(getString(isEditing ? R.string.save : R.string.add));
        // INVISIBLE hides the remove button in add mode but keeps its space in the layout.
        removeBtn.setVisibility(isEditing ? View.VISIBLE : View.INVISIBLE);
        hasChanges = false;
        return root;
    }

    /**
     * Unlike the confirmation dialogs, warnings are cancelable, so back or a tap outside also
     * closes them.
     */
    private void showWarning(String message) {
        CustomAlertDialog dialogBuilder = new CustomAlertDialog(
                mainActivity,
                getString(R.string.warning),
                message
        );
        dialogBuilder.showNeutralButton(getString(R.string.ok)).setOnClickListener(v -> dialog.dismiss());
        dialog = dialogBuilder.createDialog();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Inflates one row per break; tapping its start or end opens editBreak for that break. Remove
     * takes the break out of the shift and drops only this row, without rebuilding the list.
     */
    private View createBreakView(Break breakItem) {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View breakView = inflater.inflate(R.layout.timesheet_details_shift_break_view, null);
        ShiftView bView = breakView.findViewById(R.id.timeSheetDetailsShiftBreakLayout);
        Button removeBtn = breakView.findViewById(R.id.timeSheetDetailsShiftBreakRemoveButton);

        bView.setOnCheckInClickListener(() -> editBreak(breakItem, true));
        bView.setOnCheckOutClickListener(() -> editBreak(breakItem, false));

        removeBtn.setOnClickListener(v -> {
            if (shift.removeBreak(breakItem)) {
                hasChanges = true;
                breaksLayout.removeView(breakView);
            }
        });

        bView.setCheckInTime(isHoursFormat(), breakItem.getStart());
        bView.setCheckOutTime(isHoursFormat(), breakItem.getEnd());
        return breakView;
    }

    /**
     * Changes one end of an existing break and keeps the other. The bounds come from the shift's
     * stored check-in and check-out. A new start must be strictly before the break's end and a new
     * end strictly after its start; e.g. for a 12:00 to 12:30 break, a start of 12:40 is rejected
     * with a snackbar and the break stays as it was.
     */
    private void editBreak(Break breakItem, boolean isStart) {
        DateTimePickerFragment breakPicker = new DateTimePickerFragment();
        breakPicker.setEnabled(!AppUtils.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime()));
        breakPicker.setMinDate(shift.getCheckIn().getTimeInMillis());
        breakPicker.setMaxDate(shift.getCheckOut().getTimeInMillis());
        if (isStart) {
            Calendar startDate = (breakItem == null) ? shift.getCheckIn() : breakItem.getStart();
            breakPicker.configure(
                    getString(R.string.time_sheet_details_dialog_picker_title_break_start),
                    (Calendar) startDate.clone(),
                    isHoursFormat(),
                    date2 -> {
                        if (date2.before(breakItem.getEnd())) {
                            if (shift.saveBreak(breakItem, date2, breakItem.getEnd(), "BREAK")) {
                                hasChanges = true;
                                refreshBreaksList();
                            }
                        } else {
                            showSnackBar("", getString(R.string.time_sheet_toast_break_error), -1, R.color.Magenta, null);
                        }
                    }
            );
        } else {
            Calendar endDate = (breakItem == null) ? shift.getCheckOut() : breakItem.getEnd();
            breakPicker.configure(
                    getString(R.string.time_sheet_details_dialog_picker_title_break_finish),
                    (Calendar) endDate.clone(),
                    isHoursFormat(),
                    date -> {
                        if (date.after(breakItem.getStart())) {
                            if (shift.saveBreak(breakItem, breakItem.getStart(), date, "BREAK")) {
                                hasChanges = true;
                                refreshBreaksList();
                            }
                        } else {
                            showSnackBar("", getString(R.string.time_sheet_toast_break_error), -1, R.color.Magenta, null);
                        }
                    }
            );
        }
        breakPicker.show(getChildFragmentManager(), "breakEditor");
    }

    /**
     * On a successful removal totals are recalculated in either mode. Only a real delete
     * (isCancelling false) shows the success toast, marks the timesheet edited and sets
     * hasChanges. A failed removal shows the error toast even when cancelling.
     */
    private void deleteShift(Shift shiftToRemove, boolean isCancelling) {
        if (timeSheet.removeShift(shiftToRemove.getShiftId())) {
            if (!isCancelling) {
                Toast.makeText(getContext(), R.string.time_sheet_details_toast_remove_success, Toast.LENGTH_LONG).show();
                timeSheet.setEdited(true);
                hasChanges = true;
            }
            timeSheet.recalculateTotals();
        } else {
            Toast.makeText(getContext(), R.string.time_sheet_details_toast_remove_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a picked check-in or check-out when the shift accepts it. For an enabled shift that
     * then overlaps another, a warning is shown and the previous value from shiftDate is set back;
     * a disabled placeholder skips this check. Only accepted values update the view and set
     * hasChanges.
     */
    private void pickShiftTime(Calendar shiftDate, boolean isCheckIn) {
        String title = getString(
                isCheckIn
                        ? R.string.time_sheet_details_dialog_picker_title_check_in
                        : R.string.time_sheet_details_dialog_picker_title_check_out);
        DateTimePickerFragment picker = new DateTimePickerFragment();
        // The picker changes the Calendar it is given, so it gets a copy and shiftDate stays the
        // time to set back.
        picker.configure(title, (Calendar) shiftDate.clone(), isHoursFormat(), date -> {
            if (isCheckIn) {
                if (shift.setCheckIn(date.getTime())) {
                    if (shift.isEnabled() && !timeSheet.isSlotFree(shift)) {
                        showWarning(getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                        shift.setCheckIn(shiftDate.getTime());
                    } else {
                        if (shift.isEnabled()) {
                            timeSheet.updateShift(shift);
                        }
                        refreshBreaksList();
                        shiftView.setCheckInTime(isHoursFormat(), date);
                        hasChanges = true;
                    }
                }
            } else {
                if (shift.setCheckOut(date.getTime())) {
                    if (shift.isEnabled() && !timeSheet.isSlotFree(shift)) {
                        showWarning(getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                        shift.setCheckOut(shiftDate.getTime());
                    } else {
                        refreshBreaksList();
                        shiftView.setCheckOutTime(isHoursFormat(), date);
                        hasChanges = true;
                    }
                }
            }
        });
        picker.show(getChildFragmentManager(), "datePicker");
    }

    @Override
    public void onRefreshFailed() {
        // Not used here
    }
}
