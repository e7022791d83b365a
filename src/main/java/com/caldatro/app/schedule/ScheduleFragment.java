/*
 * Shows a month calendar of the worker's availability and assigned shifts, and lets the worker
 * turn a day's availability on or off, edit its hours and save the result. On resume, fetchShifts
 * requests the visible month; when it returns code 3 it chains into fetchAssignments, which loads
 * the assignments and the schedule into the calendar, while a save through syncAvailability
 * refetches the same way on success. The calendar's modified flag is shared by all the handlers:
 * it decides whether the save button shows, and navigateTo and shift taps ask to discard edits
 * through showDiscardDialog while it is set. Requests held in shiftsTask and assignmentsTask are
 * cancelled in onPause.
 */
package com.caldatro.app.schedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.HttpTask;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.jobs2.NewJobFragment;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Views are bound in onCreateView and used by listeners that live as long as the view, so the
 * listeners assume onCreateView has already run.
 */
public class ScheduleFragment extends BaseFragment {
    private Button saveButton;
    private LinearLayout tutorialBubble, dayAvailableLayout, availableTimesLayout, busyLayout,
            busyList;
    private Switch availableSwitch;
    private TextView helpText;
    private NewCustomCalendar calendar;
    private MainActivity mainActivity;
    /**
     * Guards the availability touch handler against running again while it is still handling a
     * gesture; it is set at the start of handling, cleared at the end, and cleared again in
     * onResume.
     */
    private boolean  switchInProgress;
    /**
     * Holds the most recently shown discard dialog so that its button handlers can dismiss it;
     * each new dialog overwrites the field.
     */
    private AlertDialog dialog;
    /**
     * Kept so that onPause can cancel the shifts request if it is still running.
     */
    private HttpTask shiftsTask;
    /**
     * Holds either the report request or the availability save, whichever started last, so that
     * onPause can cancel it.
     */
    private ApiRequestTask assignmentsTask;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

   /**
    * Goes through navigateTo rather than adding the fragment directly, so unsaved calendar edits
    * prompt a discard dialog first.
    */
   private final View.OnClickListener publicJobsClickListener = clicked -> {
       navigateTo(new ScheduleJobFragment(), "SCHEDULE_JOBS");
    };

    private void setupAvailabilitySwitch() {
        // The listener returns true for every touch event, which consumes the touch, so the switch
        // never toggles itself; its checked state changes only through the explicit setChecked
        // calls below.
        availableSwitch.setOnTouchListener((clicked, event) -> {
            // Only the finger-up event acts, so each tap is handled once rather than once per move
            // event.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !switchInProgress) {
                switchInProgress = true;
                Switch switchView = (Switch) clicked;
                // Without synced availability the switch is left as it is and only a warning is
                // shown.
                if (calendar.hasAvailability()) {
                    // An unchecked switch means the day is being turned on: weekday defaults are
                    // applied to the current day, and the switch is checked only if that succeeds.
                    if (!switchView.isChecked()) {
                        try {
                            calendar.applyWeekdayDefaults();
                            switchView.setChecked(true);
                        } catch (Exception e) {
                            Log.e(ErrorReporter.getStepTag(), "Error!", e);
                            showSnackBar(getString(R.string.error), getString(R.string.this_action_could_not_be_done),
                                    -1, R.color.yellow, null);
                        }
                        availableTimesLayout.setVisibility(View.VISIBLE);
                        helpText.setVisibility(View.VISIBLE);
                    } else {
                        // Turning a day off clears its slots and hides the time editor and help
                        // text.
                        calendar.clearCurrentDay();
                        availableTimesLayout.setVisibility(View.GONE);
                        helpText.setVisibility(View.GONE);
                        switchView.setChecked(false);
                    }
                } else {
                    showSnackBar(getString(R.string.error), getString(R.string.availability_is_not_sync),
                            -1, R.color.yellow, null);
                }
                switchInProgress = false;
            }
            return true;
        });
    }

    private void setupCalendarListeners() {
        // Runs whenever the selected day changes and rebuilds the lower panel for that day.
        calendar.setOnDayChangeListener(day -> {
            // A day with exceptions shows the busy panel in place of the availability controls.
            if (day.hasExceptions()) {
                dayAvailableLayout.setVisibility(View.GONE);
                busyLayout.setVisibility(View.VISIBLE);
                // Clearing the list first keeps shifts from a previously selected day from piling
                // up, because addShiftView only appends.
                busyList.removeAllViews();
                for (AssignmentInfo assignment : day.getExceptions())
                    addShiftView(assignment);
            } else {
                dayAvailableLayout.setVisibility(View.VISIBLE);
                busyLayout.setVisibility(View.GONE);
                // The switch mirrors whether the day already has slots, and the time editor is
                // shown only when it does.
                if (day.hasSlots()) {
                    availableSwitch.setChecked(true);
                    availableTimesLayout.setVisibility(View.VISIBLE);
                    helpText.setVisibility(View.VISIBLE);
                } else {
                    availableSwitch.setChecked(false);
                    availableTimesLayout.setVisibility(View.GONE);
                    helpText.setVisibility(View.GONE);
                }
            }
            // INVISIBLE rather than GONE keeps the button's space in the layout while there are no
            // edits to save.
            saveButton.setVisibility(calendar.isModified() ? View.VISIBLE : View.INVISIBLE);
        });

        // A null date routes the month move through the discard dialog, and the move happens only
        // after the user confirms; a non-null date starts a fetch for the month now shown.
        calendar.setOnMonthChangeListener((date, next) -> {
            if (date == null) {
                showDiscardDialog(() -> {
                    if (next) {
                        calendar.nextMonth();
                    } else {
                        calendar.previousMonth();
                    }
                });
            } else {
                fetchShifts();
            }
        });
    }

    /**
     * Clears existing slots before adding events, so a repeated fetch replaces the month's
     * assignments instead of adding them twice.
     */
    private void addAssignmentsToCalendar() {
        calendar.clearSlots();
        List<AssignmentInfo> assignments = getWorkerApi().loadState();
        if (!assignments.isEmpty()) {
            getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Has assignments!");
            for (AssignmentInfo assignment : assignments)
                calendar.addEvent(assignment);
        }
    }

    /**
     * The range runs from AppUtils.formatLongDateCalendarStart to AppUtils.endOfMonth of the
     * calendar's current date. On code 3 it calls fetchAssignments without resetting the activity
     * state, so the loading state from refreshContent lasts through both requests; every other
     * code resets it here.
     */
    private void fetchShifts() {
        refreshContent();
        Calendar currentDate = calendar.getCurrentDate();
        Calendar startDate = AppUtils.formatLongDateCalendarStart(currentDate);
        Calendar endDate = AppUtils.endOfMonth(currentDate);
        shiftsTask = getWorkerApi().requestDateRange(startDate.getTime(), endDate.getTime(), (code, message) -> {
            // Fragment.getString needs an attached context, so a callback that arrives after the
            // fragment is detached is ignored entirely.
            if (isAdded()) {
                switch (code) {
                    case 3:
                        fetchAssignments();
                        break;
                    case 4:
                        openUpgradeRequired();
                        resetActivityState();
                        break;
                    case 2:
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                                -1, R.color.red, null);
                        calendar.reset();
                        resetActivityState();
                        break;
                    // Code 1 is handled as an invalid grant: a long toast is shown and the user is
                    // logged out.
                    case 1:
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                        resetActivityState();
                        break;
                    // Any other code shows the server's message and resets the calendar.
                    default:
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), message,
                                -1, R.color.red, null);
                        calendar.reset();
                        resetActivityState();
                        break;
                }
            }
        });
    }

    /**
     * Second stage of the load. Unlike fetchShifts, it resets the activity state once after the
     * switch for every code, but only while the fragment is still added.
     */
    private void fetchAssignments() {
        refreshContent();
        Calendar currentDate = calendar.getCurrentDate();
        Calendar startDate = AppUtils.formatLongDateCalendarStart(currentDate);
        Calendar endDate = AppUtils.endOfMonth(currentDate);
        assignmentsTask = getWorkerApi().requestReport(startDate.getTime(), endDate.getTime(),
                (code, message) -> {
                    if (isAdded()) {
                        switch (code) {
                            case 3:
                                // Assignments are added before the schedule is applied. If
                                // setAvailability throws, the assignments stay on the calendar and
                                // only a warning is shown.
                                addAssignmentsToCalendar();
                                try {
                                    calendar.setAvailability(getWorkerApi().getSchedule());
                                } catch (Exception e) {
                                    Log.e(ErrorReporter.getStepTag(), "Error!", e);
                                    showSnackBar(getString(R.string.this_action_could_not_be_done),
                                            getString(R.string.try_again_or_contact_with_support),
                                            -1, R.color.yellow, null);
                                }
                                break;
                            case 4:
                                openUpgradeRequired();
                                break;
                            case 2:
                                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                calendar.reset();
                                break;
                            case 1:
                                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                logout();
                                break;
                            default:
                                showSnackBar(getString(R.string.snack_bar_server_response_error_title), message, -1, R.color.red, null);
                                calendar.reset();
                                break;
                        }
                        resetActivityState();
                    }
                });
    }

    /**
     * Sends the calendar's availability as JSON. Here resetActivityState runs before the isAdded
     * check, so the loading state is cleared even when the fragment is no longer attached.
     */
    private void syncAvailability() {
        refreshContent();
        JSONObject availabilityJSON = calendar.getAvailabilityJSON();
        // The save request is stored in assignmentsTask, so onPause cancels it like a fetch.
        assignmentsTask = getWorkerApi().requestAvailability(availabilityJSON, (code, message) -> {
            resetActivityState();
            if (isAdded()) {
                switch (code) {
                    // On success the save button is hidden, and the calendar is refreshed and
                    // reloaded through fetchShifts.
                    case 3:
                        saveButton.setVisibility(View.INVISIBLE);
                        calendar.refresh();
                        fetchShifts();
                        break;
                    case 4:
                        openUpgradeRequired();
                        break;
                    case 2:
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                        break;
                    case 1:
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                        break;
                    // Code -1 is logged as a response status error and shows the server message
                    // under the server-error title, while other unknown codes log both the code
                    // and the response.
                    case -1:
                        Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), message,
                                -1, R.color.red, null);
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                        Log.e(ErrorReporter.getStepTag(), "::response: " + message);
                        showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tutorial bubble shows until the got-it button stores false under the same preference
        // key; the preference defaults to true.
        tutorialBubble.setVisibility(getPrefs().getBoolean("PREFS_TUTORIAL_AVAILABILITY", true) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onBackPressed() {
        exitOnBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is needed because the toolbar, screen and calendar hand-off calls below are
        // only on MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_schedule, container, false);
        ImageButton recurringHoursButton = view.findViewById(R.id.scheduleRecurringHoursButton);
        ImageButton publicJobsButton = view.findViewById(R.id.schedulePublicJobsButton);
        ImageButton addNewShiftButton = view.findViewById(R.id.scheduleAddNewShiftButton);
        tutorialBubble = view.findViewById(R.id.scheduleRecurringHoursBubble);
        ImageButton gotItButton = view.findViewById(R.id.scheduleRecurringHoursBubbleButton);
        calendar = view.findViewById(R.id.scheduleNewCalendar);
        dayAvailableLayout = view.findViewById(R.id.scheduleDayAvailableLayout);
        availableSwitch = view.findViewById(R.id.scheduleDayAvailableSwitch);
        availableTimesLayout = view.findViewById(R.id.scheduleDayAvailableTimesLayout);
        helpText = view.findViewById(R.id.scheduleDayAvailableHelpText);
        busyLayout = view.findViewById(R.id.scheduleDayBusyLayout);
        busyList = view.findViewById(R.id.scheduleDayBusyList);
        saveButton = view.findViewById(R.id.scheduleSaveButton);

        // Starts the calendar on the current date.
        calendar.setDate(Calendar.getInstance(), false);

        recurringHoursButton.setOnClickListener(clicked -> {
            // Recurring hours needs synced availability. The selected date is passed as E_TIME in
            // epoch milliseconds, and the toolbar is hidden for the child screen.
            if (calendar.hasAvailability()) {
                mainActivity.setScreen(ScreenId.SCHEDULE_RECURRING_HOURS);
                Fragment fragment = new RecurringHoursFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("E_TIME", calendar.getCurrentDate().getTimeInMillis());
                fragment.setArguments(bundle);
                navigateTo((BaseFragment) fragment, "SCHEDULE_RECURRING_HOURS");
                mainActivity.setToolbarVisibility(View.GONE);
            } else {
                showSnackBar(getString(R.string.availability_is_not_sync),
                        getString(R.string.sync_your_availability_before_doing_any_other_action),
                        -1, R.color.yellow, null);
            }
        });
        publicJobsButton.setOnClickListener(publicJobsClickListener);
        // Passes this fragment's tag as E_PARENT_TAG to the new-shift screen, which is opened
        // through navigateTo so that edits can be discarded first.
        addNewShiftButton.setOnClickListener(clicked -> {
            NewJobFragment fragment = new NewJobFragment();
            Bundle bundle = new Bundle();
            bundle.putString("E_PARENT_TAG", getTag());
            fragment.setArguments(bundle);
            navigateTo(fragment, "DASHBOARD_NEW_JOB");
            mainActivity.setToolbarVisibility(View.GONE);
        });
        // Hides the bubble now and stores the preference so that onActivityCreated keeps it hidden
        // on later visits.
        gotItButton.setOnClickListener(clicked -> {
            tutorialBubble.setVisibility(View.GONE);
            getPrefs().edit().putBoolean("PREFS_TUTORIAL_AVAILABILITY", false).apply();
        });

        setupCalendarListeners();
        setupAvailabilitySwitch();

        // Opens the exception-hours editor for the selected day only when setDay accepts that day;
        // the calendar is handed to the activity before the fragment is added.
        availableTimesLayout.setOnClickListener(clicked -> {
            ScheduleExceptionHoursFragment exceptionFragment = new ScheduleExceptionHoursFragment();
            if (exceptionFragment.setDay(calendar.getCurrentDay())) {
                mainActivity.setCalendar(calendar);
                mainActivity.setToolbarVisibility(View.GONE);
                addFragment(exceptionFragment, "SCHEDULE_EXCEPTION_HOURS");
            } else {
                showSnackBar(getString(R.string.this_action_could_not_be_done),
                        getString(R.string.try_again_or_contact_with_support),
                        -1, R.color.red, null);
            }
        });
        saveButton.setOnClickListener(clicked -> {
            syncAvailability();
        });

        return view;
    }

    @Override
    public void onPause() {
        // Both requests are cancelled with interruption allowed, and the activity state is reset
        // so that no loading state survives the pause.
        if (shiftsTask != null) {
            shiftsTask.cancel(true);
        }
        if (assignmentsTask != null) {
            assignmentsTask.cancel(true);
        }

        resetActivityState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // There are three cases: a changed time zone rebuilds the fragment; an unmodified calendar
        // reloads from the server; a modified calendar keeps its edits, only redraws, and shows
        // the save button.
        if (calendar.isTimeZoneChanged()) {
            Toast.makeText(getActivity(), "Timezone has changed", Toast.LENGTH_SHORT).show();
            resetFragment();
        } else if (!calendar.isModified()) {
            calendar.refresh();
            fetchShifts();
        } else {
            calendar.refreshView();
            saveButton.setVisibility(View.VISIBLE);
        }

        switchInProgress = false;
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Removing the previous listener first keeps repeated resumes from registering one
            // more listener each time.
            if (backStackListener != null) {
                fragmentManager.removeOnBackStackChangedListener(backStackListener);
            }
            backStackListener = () -> {
                List<Fragment> fragments = fragmentManager.getFragments();
                // Acts only when the first fragment in the manager carries the SCHEDULE tag, and
                // then brings the save button back if edits remain after a child screen is popped.
                if (!fragments.isEmpty() && ScreenId.SCHEDULE.name().equals(fragments.get(0).getTag())) {
                    if (calendar.isModified()) {
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }
            };
            fragmentManager.addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the back-stack listener, because it refers to views that are being
        // destroyed.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && backStackListener != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Child screens opened from here hide the toolbar, so it is shown again each time this
        // fragment starts.
        mainActivity.setToolbarVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshFailed() {
    }

    /**
     * Inflates one shift row with no parent, so its layout params come from busyList when the row
     * is added.
     */
    private void addShiftView(AssignmentInfo assignment) {
        View shiftView = LayoutInflater.from(getContext()).inflate(R.layout.new_schedule_shift_view, null);
        TextView startTime = shiftView.findViewById(R.id.scheduleShiftViewStartTime);
        TextView endTime = shiftView.findViewById(R.id.scheduleShiftViewEndTime);
        TextView job = shiftView.findViewById(R.id.scheduleShiftViewJob);
        TextView company = shiftView.findViewById(R.id.scheduleShiftViewCompany);
        startTime.setText(AppUtils.formatTime(getContext(), assignment.getStartTime()));
        endTime.setText(AppUtils.formatTime(getContext(), assignment.getEndTime()));
        job.setText(assignment.getSubtitle());
        company.setText(assignment.getNotes());
        shiftView.setOnClickListener(clicked -> {
            Bundle bundle = new Bundle();
            // The assignment's title is passed as E_ASSIGNMENT_ID, and the shift start in epoch
            // milliseconds as E_SHIFT_DATE.
            bundle.putString("E_ASSIGNMENT_ID", assignment.getTitle());
            bundle.putLong("E_SHIFT_DATE", assignment.getStartTime().getTimeInMillis());
            // With unsaved edits, the shift details open only after the user confirms discarding
            // them.
            if (calendar.isModified()) {
                showDiscardDialog(() -> {
                    mainActivity.showScreen(ScreenId.SCHEDULE_SHIFT_DETAILS, bundle);
                });
            } else {
                mainActivity.showScreen(ScreenId.SCHEDULE_SHIFT_DETAILS, bundle);
            }
        });
        busyList.addView(shiftView);
    }

    /**
     * Action to run after the user confirms discarding unsaved calendar edits.
     */
    public interface DiscardListener {
        void onDiscard();
    }

    /**
     * Adds the fragment at once when nothing is modified; otherwise it asks first and adds the
     * fragment only on discard.
     */
    private void navigateTo(BaseFragment fragment, String tag) {
        if (calendar.isModified()) {
            showDiscardDialog(() -> addFragment(fragment, tag));
        } else {
            addFragment(fragment, tag);
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Discard clears the modified
     * flag before running the action, so isModified checks made by that action see no edits;
     * Cancel leaves the flag and the edits untouched. The dialog is stored in the field before it
     * is shown so that both handlers can dismiss it.
     */
    private void showDiscardDialog(DiscardListener listener) {
        CustomAlertDialog alertDialog = new CustomAlertDialog(mainActivity, getString(R.string.error),
                getString(R.string.you_have_unsaved_changes));
        alertDialog.showPositiveButton(getString(R.string.discard)).setOnClickListener(clicked -> {
            calendar.setModified(false);
            listener.onDiscard();
            dialog.dismiss();
        });
        alertDialog.showNegativeButton(getString(R.string.cancel)).setOnClickListener(clicked -> {
            dialog.dismiss();
        });
        dialog = alertDialog.createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }
}
