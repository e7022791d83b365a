/*
 * Collects the shifts for a job and submits them through the worker API. They are sent either
 * against an existing assignment picked in JobPickerFragment, which reports back through
 * openScreen, or for a new job described by position, agency and email. The switch decides which
 * form is shown and sent. Shifts are built in a dialog whose time pickers and CustomCalendar fill
 * the shared fromTime, toTime and shiftCalendar fields. The main button validates the active form,
 * sends the shifts as JSON and leaves on success; leaving with a selection or listed shifts first
 * asks to discard them.
 */
package com.caldatro.app.jobs2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.CustomCalendar;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.TimePickerDialogFragment;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewJobFragment extends BaseFragment {

    private TextView assignmentName, assignmentCompany, assignmentPayRate;
    /**
     * Times picked in the open shift dialog. Only their hour and minute are used, and both must be
     * set before a shift can be confirmed.
     */
    private Calendar fromTime, toTime;
    /**
     * Shifts in the order they were added; an edit changes a shift's start and end in place, so
     * positions only shift when a row is removed.
     */
    private ArrayList<Shift> shifts;
    /**
     * shiftConfirmButton belongs to the most recently opened shift dialog and is replaced each
     * time one opens.
     */
    private Button shiftConfirmButton, existJobButton;
    private CustomCalendar shiftCalendar;
    private LinearLayout shiftsList, existJobCard;
    private Switch existJobSwitch;
    /**
     * Shared by every alert this fragment shows; each dismiss listener dismisses whatever dialog
     * is stored here at tap time, which is the last one created.
     */
    private AlertDialog dialog;
    private MainActivity activity;
    /**
     * The existing assignment chosen in the picker; null in new-job mode, after the switch is
     * turned off and after a successful submission.
     */
    private AssignmentInfo assignment;
    private String parentTag;
    /**
     * True while at least one shift row is listed. refreshShiftViews recomputes it and a
     * successful submission clears it; together with assignment, it decides whether leaving asks
     * for confirmation.
     */
    private boolean hasChanges;
    private ApiRequestTask apiTask;

    public static NewJobFragment newInstance(){
        return new NewJobFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the fragment's lifetime as the context for dialogs and the inflater, and for
        // toolbar control.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_job, container, false);

        TextView backButton = v.findViewById(R.id.newJobBackButton);
        existJobSwitch = v.findViewById(R.id.newJobExistJobSwitch);
        final TextView existJobDescription = v.findViewById(R.id.newJobExistJobDescription);
        final TextView labelPosition = v.findViewById(R.id.newJobLabelPosition);

        final LinearLayout defaultLayout = v.findViewById(R.id.newJobDefaultLayout);
        final EditText position = v.findViewById(R.id.newJobPosition);
        final EditText agency = v.findViewById(R.id.newJobAgency);
        final EditText email = v.findViewById(R.id.newJobEmail);

        final LinearLayout existJobLayout = v.findViewById(R.id.newJobExistJobLayout);
        // The card uses the same view ids as the picker's row layout, so the three texts below are
        // looked up inside it.
        existJobCard = (LinearLayout) v.findViewById(R.id.newJobExistJobCard);
        existJobButton = (Button) v.findViewById(R.id.newJobExistJobButton);

        assignmentName = existJobCard.findViewById(R.id.resumedAssignmentName);
        assignmentCompany = existJobCard.findViewById(R.id.resumedAssignmentCompany);
        assignmentPayRate = existJobCard.findViewById(R.id.resumedAssignmentPayRate);

        Button addShiftButton = v.findViewById(R.id.newJobAddShiftButton);
        shiftsList = v.findViewById(R.id.newJobShiftsList);
        Button mainButton = v.findViewById(R.id.newJobMainButton);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments Bundle; E_PARENT_TAG is the tag passed to removeFragment on leaving.
        parentTag = getArguments().getString("E_PARENT_TAG");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        existJobSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked shows the existing-job area with the pick button and hides the card
                // until openScreen fills it. Unchecked drops any picked assignment and shows the
                // new-job fields.
                if(isChecked){
                    labelPosition.setVisibility(View.INVISIBLE);
                    existJobDescription.setVisibility(View.VISIBLE);
                    defaultLayout.setVisibility(View.GONE);
                    existJobLayout.setVisibility(View.VISIBLE);
                    existJobButton.setVisibility(View.VISIBLE);
                    existJobCard.setVisibility(View.GONE);
                }else{
                    assignment = null;
                    labelPosition.setVisibility(View.VISIBLE);
                    existJobDescription.setVisibility(View.GONE);
                    defaultLayout.setVisibility(View.VISIBLE);
                    existJobLayout.setVisibility(View.GONE);
                }
            }
        });
        
        // Card and button get separate listeners with the same behaviour, so tapping a filled card
        // reopens the picker with that job marked.
        existJobCard.setOnClickListener(createJobPickerListener());
        existJobButton.setOnClickListener(createJobPickerListener());

        addShiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShiftDialog(null);
            }
        });

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate assignment data.
                if(existJobSwitch.isChecked()){
                    // Existing-job mode needs a picked assignment and at least one shift; the
                    // first missing item is reported as a warning and nothing is sent.
                    if(assignment != null){
                        if(!shifts.isEmpty()){
                            try {
                                // Enters the loading state before the request. In this mode only
                                // the assignment's getTitle value identifies the job, and the
                                // three new-job values are sent as null. Every path out of the
                                // callback, and the JSON catch, calls resetActivityState.
                                refreshContent();

                                //Launch Create Event request
                                apiTask =  getWorkerApi().requestShiftSubmission(
                                        assignment.getTitle(),
                                        null,
                                        null,
                                        null,
                                        TimeZone.getDefault().getID(),
                                        buildShiftsJson(),
                                        (status, response) -> {
                                            // UI work is skipped if the fragment was detached
                                            // before the response arrived; resetActivityState
                                            // still runs.
                                            if(isAdded()){
                                                switch(status){
                                                    // hasChanges and assignment are cleared before
                                                    // onBackPressed so that leaving does not show the
                                                    // discard prompt.
                                                    case 3:
                                                        showSnackBar("", getString(R.string.snack_bar_agency_notified), -1, R.color.primaryColor, null);
                                                        hasChanges = false;
                                                        assignment = null;
                                                        onBackPressed();
                                                        break;
                                                    case 1:
                                                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                                        logout();
                                                        break;
                                                    case 2:
                                                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                                        break;
                                                    case -1:
                                                        Log.e(ErrorReporter.getStepTag(), response);
                                                        showError(response);
                                                        break;
                                                    case 4:
                                                        openUpgradeRequired();
                                                        break;
                                                    default:
                                                        Log.e(ErrorReporter.getStepTag(), "::code: " + status);
                                                        Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                                                        showError(response);
                                                        break;
                                                }
                                            }
                                            resetActivityState();
                                        });
                            } catch (JSONException e) {
                                // Raised by buildShiftsJson while the arguments are being built,
                                // before anything is sent; the loading state is reset here because
                                // no callback will run.
                                Log.e(ErrorReporter.getStepTag(), "JSONException", e);
                                ErrorReporter.logException(e);
                                showError(getString(R.string.tbapilib_error_server_response));
                                resetActivityState();
                            }
                        }else{
                            showWarning(getString(R.string.you_must_add_at_least_one_shift));
                        }
                    }else{
                        showWarning(getString(R.string.you_must_pick_an_existing_assignment));
                    }
                }else{

                    // New-job mode checks position, agency and email in that order, then shifts.
                    // For example, a filled position with an empty agency warns only about the
                    // agency name. Text is not trimmed, so a field holding only spaces counts as
                    // filled.
                    String p = position.getText().toString();
                    String a = agency.getText().toString();
                    String e = email.getText().toString();

                    if(!p.isEmpty()){
                        if(!a.isEmpty()){
                            if(!e.isEmpty()){
                                if(!shifts.isEmpty()){
                                    try {
                                        // Here the job id is null and the three typed values are
                                        // sent instead. The device's default time-zone id and the
                                        // shift JSON are sent as in the other branch.
                                        refreshContent();

                                        //Launch Create Event request
                                        apiTask =  getWorkerApi().requestShiftSubmission(
                                                null,
                                                p,
                                                a,
                                                e,
                                                TimeZone.getDefault().getID(),
                                                buildShiftsJson(),
                                                (status, response) -> {
                                                    if(isAdded()){
                                                        switch(status){
                                                            // Success is handled as in the existing-job branch:
                                                            // state is cleared so onBackPressed leaves without
                                                            // prompting.
                                                            case 3:
                                                                showSnackBar("", getString(R.string.snack_bar_agency_notified), -1, R.color.primaryColor, null);
                                                                hasChanges = false;
                                                                assignment = null;
                                                                onBackPressed();
                                                                break;
                                                            case 1:
                                                                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                                                logout();
                                                                break;
                                                            case 2:
                                                                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                                                break;
                                                            case -1:
                                                                Log.e(ErrorReporter.getStepTag(), response);
                                                                showError(response);
                                                                break;
                                                            case 4:
                                                                openUpgradeRequired();
                                                                break;
                                                            default:
                                                                Log.e(ErrorReporter.getStepTag(), "::code: " + status);
                                                                Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                                                                showError(response);
                                                                break;
                                                        }
                                                    }
                                                    resetActivityState();
                                                });
                                    } catch (JSONException ex) {
                                        Log.e(ErrorReporter.getStepTag(), "JSONException", ex);
                                        ErrorReporter.logException(ex);
                                        showError(getString(R.string.tbapilib_error_server_response));
                                        resetActivityState();
                                    }
                                }else{
                                    showWarning(getString(R.string.you_must_add_at_least_one_shift));
                                }
                            }else{
                                showWarning(getString(R.string.you_must_insert_the_agency_email));
                            }
                        }else{
                            showWarning(getString(R.string.you_must_insert_the_agency_name));
                        }
                    }else{
                        showWarning(getString(R.string.you_must_insert_a_job_position));
                    }
                }
            }
        });

        // Created before the view is returned, so it exists before any listener above can fire.
        shifts = new ArrayList<>();

        hasChanges = false;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Puts the screen in existing-job mode when the activity is created; the switch listener
        // runs only if this changes the checked state.
        existJobSwitch.setChecked(true);
    }

    @Override
    protected void onBackPressed() {

        // Prompts only when something would be lost: a picked assignment or listed shifts.
        if(assignment != null || hasChanges){

            CustomAlertDialog dialog2 = new CustomAlertDialog(activity, getString(R.string.you_have_unsaved_changes), getString(R.string.do_you_want_to_discard_them));
            dialog2.showPositiveButton(getString(R.string.discard)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared dialog field holds this prompt, because it is assigned just below
                    // before being shown.
                    dialog.dismiss();

                    removeFragment(parentTag);
                    activity.setToolbarVisibility(View.VISIBLE);
                }
            });

            dialog2.showNegativeButton(getString(R.string.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog = dialog2.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        }else{

            // With nothing to lose, the fragment is removed by its parent tag straight away and
            // the toolbar is shown again.
            removeFragment(parentTag);
            activity.setToolbarVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Cancels any submission still running when the screen is paused.
        if(apiTask != null)
            apiTask.cancel(true);

        super.onPause();
    }

    @Override
    public void onRefreshFailed() {

    }

    /**
     * Marks the shift as ending the next day when the finish time of day is earlier than the
     * start. For example, 22:00 (1320 minutes) to 06:00 (360) sets it, while 09:00 to 17:00 clears
     * it. With either time unset, the flag is cleared.
     */
    private void updateDayAfter() {
        if(fromTime != null && toTime != null)
            shiftCalendar.setDayAfter(toTime.get(Calendar.HOUR_OF_DAY) * 60 + toTime.get(Calendar.MINUTE)
                    < fromTime.get(Calendar.HOUR_OF_DAY) * 60 + fromTime.get(Calendar.MINUTE));
        else
            shiftCalendar.setDayAfter(false);
    }

    /**
     * Builds one JSON object per shift, in list order, with start and end formatted by
     * AppUtils.formatDateTime. put can throw JSONException, which both submit branches catch.
     */
    private ArrayList<JSONObject> buildShiftsJson() throws JSONException {
        ArrayList<JSONObject> shitsJson = new ArrayList<>();
        for (Shift shift : shifts){
            JSONObject jsonShift = new JSONObject();
            jsonShift.put("start", AppUtils.formatDateTime(shift.getStart().getTime()));
            jsonShift.put("end", AppUtils.formatDateTime(shift.getEnd().getTime()));
            shitsJson.add(jsonShift);
        }

        return shitsJson;
    }

    private View.OnClickListener createJobPickerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // E_JOB_ID carries the current assignment's getTitle value so the picker marks
                // that row; without a selection no arguments are set, and the picker uses its
                // empty default.
                Fragment dialog = new JobPickerFragment();

                if(assignment != null){
                    Bundle args = new Bundle();
                    args.putString("E_JOB_ID", assignment.getTitle());
                    dialog.setArguments(args);
                }

                addFragment(dialog, "DASHBOARD_JOB_PICKER");
            }
        };
    }

    /**
     * A modal warning with a single OK button. It is not cancelable, so OK is the only way to
     * close it.
     */
    private void showWarning(String message) {
        CustomAlertDialog dialog2 = new CustomAlertDialog(activity,  getString(R.string.warning), message);
        dialog2.showNeutralButton(getString(R.string.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = dialog2.createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same modal pattern as showWarning, built through AppUtils with the error title.
     */
    private void showError(String errorMessage) {
        dialog = AppUtils.createSingleButtonDialog(activity, getString(R.string.error), errorMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }).createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Opens the add/edit dialog: shift is null to add a shift, or a listed shift to edit it in
     * place. Each call replaces shiftCalendar, shiftConfirmButton, fromTime and toTime, which the
     * pickers and the confirm button below read.
     */
    private void showShiftDialog(final Shift shift) {
        final Dialog shiftDialog = new Dialog(activity);
        shiftDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shiftDialog.setContentView(R.layout.dashboard_dialog_shift);

        shiftCalendar = (CustomCalendar) shiftDialog.findViewById(R.id.addJobShiftDialogCalendar);
        RelativeLayout fromLayout = shiftDialog.findViewById(R.id.addJobShiftDialogLayoutFrom);
        final TextView from = (TextView) shiftDialog.findViewById(R.id.addJobShiftDialogFrom);
        RelativeLayout toLayout = shiftDialog.findViewById(R.id.addJobShiftDialogLayoutTo);
        final TextView to = (TextView) shiftDialog.findViewById(R.id.addJobShiftDialogTo);
        Button cancelButton = (Button) shiftDialog.findViewById(R.id.addJobShiftDialogCancelButton);
        shiftConfirmButton = (Button) shiftDialog.findViewById(R.id.addJobShiftDialogConfirmButton);

        // For an edit the shift's current times are used, so both are set and confirm can be
        // enabled at once; for an add both start unset.
        fromTime = shift != null ? shift.start : null;
        toTime = shift != null ? shift.end : null;

        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialogFragment frag = new TimePickerDialogFragment();
                frag.configure(
                        getContext(),
                        1,
                        getString(R.string.set_the_shift_start_time),
                        fromTime, time -> {

                            // Each pick stores the time, re-checks confirm, shows the time and
                            // recomputes the next-day flag, in that order.
                            fromTime = time;
                            updateConfirmState(fromTime, toTime);

                            from.setText(AppUtils.formatTime(activity, time.getTime()));
                            updateDayAfter();
                        });
                frag.show(getChildFragmentManager(), "fromPicker");
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialogFragment frag = new TimePickerDialogFragment();
                frag.configure(
                        getContext(),
                        1,
                        getString(R.string.set_the_shift_finish_time),
                        toTime, time -> {

                            toTime = time;
                            updateConfirmState(fromTime, toTime);

                            to.setText(AppUtils.formatTime(activity, time.getTime()));
                            updateDayAfter();
                        });
                frag.show(getChildFragmentManager(), "toPicker");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftDialog.dismiss();
            }
        });

        shiftConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both times must be set; otherwise the tap does nothing.
                if(fromTime != null && toTime != null){

                    if(shiftCalendar != null){
                        // Start and end are copies of the calendar's selected date with only hour
                        // and minute replaced; copying leaves the calendar's own date untouched.
                        Calendar start = (Calendar) shiftCalendar.getCurrentDate().clone();
                        Calendar end = (Calendar) shiftCalendar.getCurrentDate().clone();

                        start.set(Calendar.HOUR_OF_DAY, fromTime.get(Calendar.HOUR_OF_DAY));
                        start.set(Calendar.MINUTE, fromTime.get(Calendar.MINUTE));

                        end.set(Calendar.HOUR_OF_DAY, toTime.get(Calendar.HOUR_OF_DAY));
                        end.set(Calendar.MINUTE, toTime.get(Calendar.MINUTE));

                        // An overnight shift ends on the following day. For example, the 5th from
                        // 22:00 to 06:00 becomes 22:00 on the 5th to 06:00 on the 6th.
                        if(shiftCalendar.isDayAfter())
                            end.add(Calendar.DAY_OF_MONTH, 1);


                        // Check if new shift conflicts with another
                        boolean conflict = false;
                        // The shift being edited is skipped by reference. Because start is always
                        // before end here, the test reduces to end not before the other's start
                        // and start not after the other's end, so shifts that only touch also
                        // conflict. For example, 09:00 to 17:00 conflicts with 17:00 to 20:00 but
                        // not with 18:00 to 20:00.
                        for (Shift sh : shifts){
                            if(sh != shift){
                                if(!start.before(sh.getStart()) || !end.before(sh.getStart())){
                                    if(!start.after(sh.getEnd()) || !end.after(sh.getEnd())){
                                        conflict = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if(!conflict){
                            // An edit updates the listed shift in place and an add appends; the
                            // rows are redrawn either way.
                            if(shift != null){
                                shift.setStart(start);
                                shift.setEnd(end);
                                shift.setOvernight(shiftCalendar.isDayAfter());
                            }else{
                                shifts.add(new Shift(start, end, shiftCalendar.isDayAfter()));
                            }

                            refreshShiftViews();
                            shiftDialog.dismiss();
                        }else{

                            // On a conflict the shift dialog stays open so the times can be
                            // changed.
                            CustomAlertDialog dialog2 = new CustomAlertDialog(activity, getString(R.string.warning), getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                            dialog2.showNeutralButton(getString(R.string.ok)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog = dialog2.createDialog();
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                }
            }
        });

        // Must run after the confirm listener is set, because setting a click listener makes a
        // view clickable again.
        updateConfirmState(fromTime, toTime);

        // For an edit, the calendar moves to the shift's start date with its overnight flag, and
        // the labels show the existing times.
        if(shift != null){
            shiftCalendar.showDate(shift.getStart(), shift.getOvernight());
            from.setText(AppUtils.formatTime(getContext(), shift.getStart()));
            to.setText(AppUtils.formatTime(getContext(), shift.getEnd()));
        }

        shiftDialog.show();

        // Height is set to 80 percent of the activity's content view, for example 1600 px for a
        // 2000 px content area.
        Window window = shiftDialog.getWindow();
        View view = activity.getWindow().findViewById(android.R.id.content);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (view.getHeight() * 0.8));
    }

    /**
     * Rebuilds every row from the list, so each row's captured index matches its position.
     * hasChanges ends true only if at least one row was added.
     */
    private void refreshShiftViews() {

        shiftsList.removeAllViews();
        hasChanges = false;

        for (int i = 0; i < shifts.size(); i++){
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.new_job_shift_view, null);

            final Shift shift = shifts.get(i);
            final int index = i;

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.addJobShiftViewLayout);
            TextView text = (TextView) view.findViewById(R.id.addJobShiftViewText);
            ImageButton removeButton = (ImageButton) view.findViewById(R.id.addJobShiftViewRemoveButton);

            text.setText(shift.toString());
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShiftDialog(shift);
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing by the captured index works because the full rebuild below follows
                    // every removal.
                    shifts.remove(index);
                    refreshShiftViews();
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Rows are spaced 20 dp apart by a top margin.
            params.setMargins(0, AppUtils.dpToPx(activity, 20), 0, 0);
            shiftsList.addView(view, params);
            hasChanges = true;
        }
    }

    /**
     * Called by JobPickerFragment. With an assignment, it stores it, shows the card with its
     * subtitle, notes and getPayRateLabel, and hides the pick button and the card's divider. With
     * null, it clears the selection and shows the pick button again.
     */
    protected void openScreen(AssignmentInfo assignment){

        if(assignment != null){

            this.assignment = assignment;

            existJobButton.setVisibility(View.GONE);
            existJobCard.setVisibility(View.VISIBLE);

            assignmentName.setText(assignment.getSubtitle());
            assignmentCompany.setText(assignment.getNotes());
            assignmentPayRate.setText(assignment.getPayRateLabel());

            existJobCard.findViewById(R.id.resumedAssignmentFooter).setVisibility(View.INVISIBLE);
        }else{

            this.assignment = null;
            existJobButton.setVisibility(View.VISIBLE);
            existJobCard.setVisibility(View.GONE);
            existJobCard.findViewById(R.id.resumedAssignmentFooter).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Confirm is enabled only when both times are set and differ in hour or minute, as
     * updateDayAfter compares them.
     */
    private void updateConfirmState(Calendar from, Calendar to) {
        setConfirmEnabled(from != null && to != null && (from.get(Calendar.HOUR_OF_DAY) != to.get(Calendar.HOUR_OF_DAY)
                || from.get(Calendar.MINUTE) != to.get(Calendar.MINUTE)));
    }

    /**
     * setClickable decides whether taps are handled, and the text turns grey while disabled.
     */
    private void setConfirmEnabled(boolean enabled) {
        shiftConfirmButton.setClickable(enabled);
        int colorType = enabled ? R.color.primaryColor : R.color.passiveGrey;
        shiftConfirmButton.setTextColor(androidx.core.content.ContextCompat.getColor(activity, colorType));
    }



    /**
     * One shift with full start and end date-times and whether the end falls on the next day; the
     * flag restores the calendar's next-day state when editing.
     */
    private class Shift {
        private Calendar start, end;
        private boolean overnight;

        public Shift(Calendar start, Calendar end, boolean overnight) {
            this.start = start;
            this.end = end;
            this.overnight = overnight;
        }

        public Boolean getOvernight() {
            return overnight;
        }

        @Override
        public String toString() {
            // Only the start's date appears, so an overnight shift reads as its start date
            // followed by, for example, 22:00 - 06:00.
            return DateFormatter.formatCalendar(start, "yyyy-MM-dd") + ", " +
                    DateFormatter.formatCalendar(start, "HH:mm") + " - " + DateFormatter.formatCalendar(end, "HH:mm");
        }

        public Calendar getStart() {
            return start;
        }

        public Calendar getEnd() {
            return end;
        }

        public void setOvernight(Boolean overnight) {
            this.overnight = overnight;
        }

        public void setEnd(Calendar end) {
            this.end = end;
        }

        public void setStart(Calendar start) {
            this.start = start;
        }
    }

}
