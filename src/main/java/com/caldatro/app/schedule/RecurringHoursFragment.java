/*
 * Lets the user edit a weekly recurring availability pattern and submit it for the month of the
 * date passed in the arguments. loadDays copies the stored schedule into the days array, one entry
 * per weekday row. The nested adapter draws each row as a group with a switch, plus one child
 * listing that day's slots. Every edit changes days and sets hasUnsavedChanges. Apply turns days
 * and the schedule's extra slots into one JSON request. Each edit path first checks sameTimeZone,
 * which onResume recomputes from date; onCreateView must therefore have set date before the first
 * onResume.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.WeeklyAvailability;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.TimePickerDialogFragment;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecurringHoursFragment extends BaseFragment {

    private MainActivity activity;
    private ExpandableListView hoursList;
    private Button cancelButton;
    private Button applyButton;
    /**
     * Built in onCreateView from the "E_TIME" argument, read as epoch millis (a missing key reads
     * as 0). Its month gives the request's start and end dates, and its time zone is the one
     * compared in onResume.
     */
    private Calendar date;
    private AlertDialog dialog;
    /**
     * Set to true by every edit. While true, onResume keeps the edited days instead of reloading
     * them. Apply sends a request only when it is true, and back asks before discarding.
     */
    private boolean hasUnsavedChanges;
    // false when the device time zone differs from the one of the shown date
    private boolean sameTimeZone;
    /**
     * Eight entries to match the adapter's eight groups. Index 0 is never filled because group 0
     * is the header; indices 1 to 7 are the weekday rows in display order.
     */
    private CustomCalendarDay[] days;
    /**
     * A clone of the API schedule. Its calendar supplies the week start and sourceDate, and its
     * extra slots are sent as exceptions.
     */
    private WeeklyAvailability schedule;

    public static RecurringHoursFragment newInstance() {
        return new RecurringHoursFragment();
    }

    /**
     * Shown instead of any edit or save once the zones differ. It leaves for the schedule screen,
     * so the user never stays on this screen with a stale zone.
     */
    private void showTimeZoneChanged() {
        showSnackBar(getString(R.string.the_timezone_was_changed),
                getString(R.string.check_your_changes_for_new_timezone_before_saving),
                -1, R.color.yellow, null);
        activity.navigateTo(ScreenId.SCHEDULE);
        activity.setToolbarVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds days from a fresh clone of the stored schedule, so any edits still held in days are
     * dropped. When firstDayOfWeek is 1, delta is 0 and rows 1..7 read getDay(1..7). Otherwise
     * delta is 1: rows 1..6 read getDay(2..7), and row 7 reads getDay(7 - 6) = getDay(1). A row
     * whose date is null is left null.
     */
    private void loadDays() {
        days = new CustomCalendarDay[8];
        schedule = getWorkerApi().getSchedule().clone();
        int delta = schedule.getCustomCalendar().getFirstDayOfWeek() == 1 ? 0 : 1;
        for (int i = 1; i < days.length; i++) {
            // when the week starts on Monday the last row wraps back to Sunday
            if ((i == 7) && (delta == 1)) {
                delta = -6;
            }
            Calendar day = schedule.getDay(i + delta).getDate();
            if (day != null) {
                days[i] = new CustomCalendarDay(getContext(), day);
                List<WeeklyAvailability.TimeSlot> slots = schedule.getDay(i + delta).getSlots();
                // A day with stored slots has its default slots cleared and receives clones, so
                // later edits in days never touch schedule. It is then flagged, which shows its
                // switch on and its group expanded. A day without slots is filled with
                // fillWholeDay instead.
                if (!slots.isEmpty()) {
                    days[i].getSlots().clear();

                    for (WeeklyAvailability.TimeSlot slot : slots) {
                        days[i].addSlot(slot.clone());
                    }
                    days[i].setFreeDay(true);
                } else
                    days[i].fillWholeDay();
            }
        }
    }

    /**
     * Only the slot lists of the split days decide the output; the per-day switch flag is not read
     * here. Each day becomes an array of start/end times formatted as UTC. An empty day becomes
     * one 00:00:00 to 00:00:00 entry, so every weekday key is always present.
     */
    private JSONObject buildRepeatPattern() throws Exception {
        CustomCalendarDay[] splittedShifts = AppUtils.splitShiftsByDay(activity, days);

        JSONObject repeatPattern = new JSONObject();

        for (int i = 1; i < splittedShifts.length; i++) {
            JSONArray weekDayArray = new JSONArray();

            CustomCalendarDay currentDay = splittedShifts[i];
            if (!currentDay.getSlots().isEmpty()) {
                for (WeeklyAvailability.TimeSlot s : currentDay.getSlots()) {
                    JSONObject slotJson = new JSONObject();
                    slotJson.put("start", AppUtils.formatTimeUtc(s.getStart()));
                    slotJson.put("end", AppUtils.formatTimeUtc(s.getEnd()));
                    weekDayArray.put(slotJson);
                }
            } else {
                JSONObject slotJson = new JSONObject();
                slotJson.put("start", "00:00:00");
                slotJson.put("end", "00:00:00");
                weekDayArray.put(slotJson);
            }
            // The key is the label at index DAY_OF_WEEK (1..7) of the same array getGroupView uses
            // for row titles, lowercased with Locale.ROOT so the device locale cannot change the
            // casing. If two split days share a weekday, the later put replaces the earlier one.
            String key = getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[currentDay.getDate().get(Calendar.DAY_OF_WEEK)].toLowerCase(Locale.ROOT);
            repeatPattern.put(key, weekDayArray);
        }
        return repeatPattern;
    }

    /**
     * Apply runs in this order: the zone check, then the change check (no changes just navigates
     * back), then refreshContent, then the request. The request holds the month bounds of date,
     * the repeat pattern, sourceDate, the device zone ID and the extra slots as exceptions.
     */
    private void setClickListeners() {
        cancelButton.setOnClickListener(v -> onBackPressed());
        applyButton.setOnClickListener(v -> {
            if (sameTimeZone) {
                if (hasUnsavedChanges) {
                    refreshContent();
                    try {
                        JSONObject reqJson = new JSONObject();
                        reqJson.put("startDate", AppUtils.formatStartOfMonthIso(date));
                        reqJson.put("endDate", AppUtils.formatEndOfMonthIso(date));
                        reqJson.put("repeatPattern", buildRepeatPattern());
                        reqJson.put("sourceDate", AppUtils.formatIsoUtc(schedule.getCustomCalendar()));
                        reqJson.put("timezone", TimeZone.getDefault().getID());
                        JSONArray requestShifts = new JSONArray();
                        for (WeeklyAvailability.TimeSlot extraSlot : schedule.getExtraSlots()) {
                            JSONObject slotJson = new JSONObject();
                            slotJson.put("start", AppUtils.formatIsoUtc(extraSlot.getStart()));
                            slotJson.put("end", AppUtils.formatIsoUtc(extraSlot.getEnd()));
                            slotJson.put("available", extraSlot.isAvailable());
                            requestShifts.put(slotJson);
                        }
                        reqJson.put("exceptions", requestShifts);
                        // resetActivityState runs first for every result code, and also in the
                        // catch below, so it happens whether the request succeeds, fails or is
                        // never built. Only code 3 navigates back to the schedule screen. Code 1
                        // logs out, code 4 opens the upgrade screen, and the other codes show or
                        // log the response text.
                        getWorkerApi().requestAvailability(reqJson, (code, str) -> {
                            resetActivityState();
                            switch (code) {
                                case 2:
                                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                    break;
                                case -1:
                                    Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), str, -1, R.color.red, null);
                                    break;
                                case 1:
                                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                    logout();
                                    break;
                                case 4:
                                    openUpgradeRequired();
                                    break;
                                case 3:
                                    activity.navigateTo(ScreenId.SCHEDULE);
                                    activity.setToolbarVisibility(View.VISIBLE);
                                    break;
                                default:
                                    Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                                    Log.e(ErrorReporter.getStepTag(), "::response: " + str);
                                    showSnackBar(getString(R.string.error), str, -1, R.color.red, null);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(ErrorReporter.getStepTag(), "JSON formed error!", e);
                        resetActivityState();
                    }
                } else {
                    activity.navigateTo(ScreenId.SCHEDULE);
                    activity.setToolbarVisibility(View.VISIBLE);
                }
            } else {
                showTimeZoneChanged();
            }
        });
    }

    /**
     * Resets the edit flag and fills days once. onResume reloads them again unless edits exist by
     * then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();

        hasUnsavedChanges = false;
        loadDays();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. Without unsaved edits, days is rebuilt from the stored
        // availability, and the adapter is recreated around it.
        if (!hasUnsavedChanges) {
            loadDays();
        }
        RecurringHoursAdapter adapter = new RecurringHoursAdapter();
        hoursList.setAdapter(adapter);
        // Returning true consumes group clicks, so tapping a row header never collapses or expands
        // it. Expansion changes only through the switch or getGroupView.
        hoursList.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        // date is created with the default zone in onCreateView, so this turns false only when the
        // device zone changes afterwards. Zones are compared by display name, so two zone IDs with
        // the same display name count as the same.
        sameTimeZone = Calendar.getInstance().getTimeZone().getDisplayName().contentEquals(date.getTimeZone().getDisplayName());
    }

    /**
     * Does nothing unless isSessionActive() returns false. Otherwise it follows the same
     * zone-first, then unsaved-changes order as apply.
     */
    @Override
    protected void onBackPressed() {
        if (!isSessionActive()) {
            if (sameTimeZone) {
                if (hasUnsavedChanges) {
                    CustomAlertDialog unsavedDataAlertDialog = new CustomAlertDialog(activity,
                            getString(R.string.time_sheet_alert_dialog_unsaved_changes_title), getString(R.string.do_you_want_to_discard_them));

                    // Both button listeners use the dialog field, which is assigned below before
                    // show(), so it is set by the time either is clicked. Making the dialog
                    // non-cancelable leaves these two buttons as the only ways to close it.
                    unsavedDataAlertDialog.showPositiveButton(getString(R.string.discard)).setOnClickListener(v -> {
                        dialog.dismiss();
                        activity.navigateTo(ScreenId.SCHEDULE);
                        activity.setToolbarVisibility(View.VISIBLE);
                    });
                    unsavedDataAlertDialog.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v -> dialog.dismiss());

                    dialog = unsavedDataAlertDialog.createDialog();
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    activity.navigateTo(ScreenId.SCHEDULE);
                    activity.setToolbarVisibility(View.VISIBLE);
                }
            } else {
                showTimeZoneChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_recurring_hours, container, false);
        cancelButton = v.findViewById(R.id.cancelButton);
        hoursList = v.findViewById(R.id.recurringHoursPatternLayout);
        applyButton = v.findViewById(R.id.recurringHoursApplyButton);
        date = Calendar.getInstance();
        date.setTimeInMillis(getArguments().getLong("E_TIME"));
        Log.d(ErrorReporter.getStepTag(), "CURRENTDATE: " + date.toString());
        setClickListeners();
        return v;
    }

    @Override
    public void onRefreshFailed() {
    }

    /**
     * Defines eight groups: group 0 is the header, and groups 1..7 map to days by the same index.
     * Each day group has exactly one child, a container holding all of its slots. convertView is
     * ignored, so every call inflates a new view. registerDataSetObserver does nothing, so changes
     * are redrawn through invalidateViews in refreshList rather than data-set notifications.
     */
    private class RecurringHoursAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            if (groupPosition == 0) {
                v = inflater.inflate(R.layout.recurring_hours_header_view, null);
            } else {
                v = inflater.inflate(R.layout.recurring_hours_group_view, null);
                View groupTopBar = v.findViewById(R.id.recurringHoursGroupTopBar);

                TextView dayOfWeek = v.findViewById(R.id.recurringHoursGroupDayOfWeek);
                Switch daySwitch = v.findViewById(R.id.recurringHoursGroupSwitch);

                // The top bar shows on the first day row, or when the row above is expanded. For
                // example, group 3 under a collapsed group 2 gets an invisible bar.
                groupTopBar.setVisibility(groupPosition != 1 && !hoursList.isGroupExpanded(groupPosition - 1) ? View.INVISIBLE : View.VISIBLE);

                dayOfWeek.setText(getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[days[groupPosition].getDate().get(Calendar.DAY_OF_WEEK)]);
                // Consumes every touch so the Switch never toggles itself. On ACTION_UP the code
                // flips it by hand: an unchecked switch sets the flag true, turns checked and
                // expands the group; a checked one does the reverse. Each flip marks unsaved
                // changes.
                daySwitch.setOnTouchListener((view, motionEvent) -> {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        Switch s = (Switch) view;
                        if (sameTimeZone) {
                            days[groupPosition].setFreeDay(!s.isChecked());
                            if (!s.isChecked()) {
                                s.setChecked(true);
                                hoursList.expandGroup(groupPosition);
                            } else {
                                s.setChecked(false);
                                hoursList.collapseGroup(groupPosition);
                            }
                            hasUnsavedChanges = true;
                        } else {
                            showTimeZoneChanged();
                        }
                    }
                    return true;
                });
                // Re-syncs the switch from the flag on every rebuild. Checked rows are expanded
                // here, but unchecked rows are only collapsed by the touch listener.
                daySwitch.setChecked(days[groupPosition].isFreeDay());
                if (daySwitch.isChecked()) {
                    hoursList.expandGroup(groupPosition);
                }
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.recurring_hours_child_view, null);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            List<WeeklyAvailability.TimeSlot> slots = days[groupPosition].getSlots();
            if (!slots.isEmpty()) {
                for (int i = 0; i < slots.size(); i++) {
                    WeeklyAvailability.TimeSlot slot = slots.get(i);
                    TimeSlotView slotView = new TimeSlotView(getContext());
                    slotView.setTextFrom(AppUtils.formatTime(getContext(), slot.getStart()));
                    slotView.setTextTo(AppUtils.formatTime(getContext(), slot.getEnd()));
                    final int idx = i;
                    slotView.setFromLayoutOnClickListener(clicked -> {
                        if (sameTimeZone) {
                            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
                            timePickerDialogFragment.configure(activity, 1, getString(R.string.recurring_hours_add_slot_dialog_from), slot.getStart(), calendar -> {
                                // The end's seconds are zeroed before the strict comparison.
                                // Picking 09:00 against an end of 09:00:30 therefore compares with
                                // 09:00:00 and is rejected, instead of passing as earlier. The
                                // change is kept only if moveSlotStart also accepts it.
                                Calendar end = slot.getEnd();
                                end.set(Calendar.SECOND, 0);
                                if (calendar.before(end) && days[groupPosition].moveSlotStart(idx, calendar)) {
                                    refreshList();
                                } else {
                                    showSnackBar("", getString(R.string.recurring_hours_add_slot_error), -1, R.color.yellow, null);
                                }
                                timePickerDialogFragment.dismiss();
                            });
                            timePickerDialogFragment.show(getChildFragmentManager(), "fromPicker");
                        } else {
                            showTimeZoneChanged();
                        }
                    });
                    slotView.setToLayoutOnClickListener(clicked -> {
                        if (sameTimeZone) {
                            TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
                            timePickerDialogFragment.configure(activity, 1, getString(R.string.recurring_hours_add_slot_dialog_to), slot.getEnd(), calendar -> {
                                // Mirrors the start picker: the start's seconds are zeroed, the
                                // picked end must be strictly after it, and extendSlotEnd must
                                // accept the change before the list is refreshed.
                                Calendar start = slot.getStart();
                                start.set(Calendar.SECOND, 0);
                                if (calendar.after(start) && days[groupPosition].extendSlotEnd(idx, calendar)) {
                                    refreshList();
                                } else {
                                    showSnackBar("", getString(R.string.recurring_hours_add_slot_error), -1, R.color.yellow, null);
                                }
                                timePickerDialogFragment.dismiss();
                            });
                            timePickerDialogFragment.show(getChildFragmentManager(), "toPicker");
                        } else {
                            showTimeZoneChanged();
                        }
                    });
                    // The remove listener is null when the day has one slot, so removal is wired
                    // only when at least two slots exist.
                    slotView.setRemoveButtonOnClickListener(slots.size() == 1 ? null : clicked -> {
                        if (sameTimeZone) {
                            days[groupPosition].removeSlot(idx);
                            refreshList();
                        } else {
                            showTimeZoneChanged();
                        }
                    });
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params.setMargins(0, AppUtils.dpToPx(activity, 10), 0, 0);
                    v.addView(slotView, params);
                }
                View buttonView = inflater.inflate(R.layout.recurring_hours_add_slot_button, null);
                Button addSlotButton = buttonView.findViewById(R.id.recurringHoursAddSlotButton);
                addSlotButton.setOnClickListener(clicked -> {
                    if (sameTimeZone) {
                        addSlot(groupPosition);
                    } else {
                        showTimeZoneChanged();
                    }
                });
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.setMargins(0, AppUtils.dpToPx(activity, 20), 0, AppUtils.dpToPx(activity, 10));
                v.addView(buttonView, params);
            }
            return v;
        }

        /**
         * Opens a "from" picker, and its callback opens a "to" picker. Only the second choice
         * builds the slot, after which both pickers are dismissed. A fully covered day gets a
         * warning instead. Any exception from building or adding the slot is caught and logged,
         * and a rejected slot shows the add-slot error.
         */
        private void addSlot(int groupPosition) {
            if (!days[groupPosition].isFullyCovered()) {
                TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
                timePickerDialogFragment.configure(activity, 1, getString(R.string.recurring_hours_add_slot_dialog_from), days[groupPosition].getDate(), calendar -> {
                    TimePickerDialogFragment _timePickerDialogFragment = new TimePickerDialogFragment();
                    _timePickerDialogFragment.configure(activity, 1, getString(R.string.recurring_hours_add_slot_dialog_to), days[groupPosition].getDate(), calendar1 -> {
                        try {
                            WeeklyAvailability.TimeSlot slot = new WeeklyAvailability.TimeSlot(calendar, calendar1, true);
                            if (days[groupPosition].addSlot(slot)) {
                                refreshList();
                            } else {
                                showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                                        -1, R.color.yellow, null);
                            }
                        } catch (Exception e) {
                            Log.e(ErrorReporter.getStepTag(), "Error! Adding new slot time", e);
                        }
                        timePickerDialogFragment.dismiss();
                        _timePickerDialogFragment.dismiss();
                    });
                    _timePickerDialogFragment.show(getChildFragmentManager(), "toPicker");
                });
                timePickerDialogFragment.show(getChildFragmentManager(), "fromPicker");
            } else {
                showSnackBar(getString(R.string.recurring_hours_add_slot_error_free_day_title),
                        getString(R.string.recurring_hours_add_slot_error_free_day_text),
                        -1, R.color.yellow, null);
            }
        }

        /**
         * Called after each accepted slot change. It redraws the visible rows, which rebuild from
         * days, and marks the screen as edited.
         */
        private void refreshList() {
            hoursList.invalidateViews();
            hasUnsavedChanges = true;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            // Returns 0 for every group, alongside hasStableIds() returning false.
            return 0;
        }

        @Override
        public boolean isEmpty() {
            // Always false, so the list never treats this adapter as empty.
            return false;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getGroupCount() {
            // The header group plus seven weekday rows, matching the length of days.
            return 8;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A single child per group: the container built in getChildView that holds every slot
            // of the day.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are never selectable; their inner views handle the clicks.
            return false;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }
    }
}
