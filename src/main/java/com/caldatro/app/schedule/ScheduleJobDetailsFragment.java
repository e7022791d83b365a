/*
 * Shows the details of one schedule entry in a header card and a grid of weekly shifts. The
 * fragment tag decides whether the entry is a job posting, which has an apply button, or an
 * existing job application. onCreateView looks up and styles the views. onActivityCreated fills
 * them from the WorkerApi entry at the E_POSITION argument, builds the week rows and applies fonts
 * to them. A one-time layout listener then places the apply button and starts a scroll listener
 * that toggles the top shadow. For postings, the apply button confirms in a dialog, sends the
 * request and reacts to the numeric result code.
 */
package com.caldatro.app.schedule;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.assignment.Assignment;
import com.caldatro.app.api.assignment.AssignmentDetails;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.List;

public class ScheduleJobDetailsFragment extends BaseFragment {


    private TextView jobText, companyText, payRateText, readyText, calendarText, workedTimeText, descriptionText;
    private LinearLayout schemaBackground, workScheduleLayout, whiteBackground;
    private ScrollView scrollView;
    private View topShadow;
    private Button mainButton;
    /**
     * Scroll position seen by the previous scroll callback; comparing against it tells the scroll
     * direction.
     */
    private float lastScrollY;
    /**
     * Scroll Y at which the header's bottom edge leaves view; the layout listener sets it from the
     * header's Y plus its height.
     */
    private float scrollThreshold;
    /**
     * Confirmation dialog for applying; its button listeners dismiss it through this field, so it
     * must be assigned before either button can be pressed.
     */
    private AlertDialog dialog;
    /**
     * Host activity cached in onCreateView; it supplies colors and dp conversion, and is cast to
     * MainActivity for the last known location.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_job_details, container, false);
        this.activity = getActivity();

        ImageButton backButton = v.findViewById(R.id.scheduleJobDetailsBackButton);
        topShadow = v.findViewById(R.id.scheduleJobDetailsTopShadow);
        scrollView = v.findViewById(R.id.scheduleJobDetailsScrollView);
        jobText = v.findViewById(R.id.assignmentCardJob);
        companyText = v.findViewById(R.id.assignmentCardCompany);
        payRateText = v.findViewById(R.id.assignmentCardPayRate);
        readyText = v.findViewById(R.id.assignmentCardReady);
        calendarText = v.findViewById(R.id.assignmentCardCalendar);
        workedTimeText = v.findViewById(R.id.assignmentCardWorkedTime);
        schemaBackground = v.findViewById(R.id.scheduleJobDetailsSchemaBackground);
        mainButton = v.findViewById(R.id.scheduleJobDetailsMainButton);
        whiteBackground = v.findViewById(R.id.scheduleJobDetailsWhiteBackground);
        descriptionText = v.findViewById(R.id.scheduleJobDetailsDescription);
        workScheduleLayout = v.findViewById(R.id.scheduleJobDetailsWorkSchedule);

        //Set white text color
        jobText.setTextColor(ContextCompat.getColor(activity, R.color.white));
        calendarText.setTextColor(ContextCompat.getColor(activity, R.color.white));
        workedTimeText.setTextColor(ContextCompat.getColor(activity, R.color.white));

        workedTimeText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic20_distance_to), null, null, null);

        // Hides the card's own view button, since this screen already shows the full details.
        v.findViewById(R.id.assignmentCardViewButton).setVisibility(View.GONE);

        backButton.setOnClickListener(v1 -> onBackPressed());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener removes itself on its first call, so the placement and padding below run
        // once; repeating them would add half the button height to the header padding on every
        // layout pass.
        schemaBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                schemaBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // getTag must be non-null, so the fragment has to be added with a tag; only
                // SCHEDULE_JOBS_DETAILS_SEARCH selects the posting view with the apply button.
                if (getTag().contentEquals("SCHEDULE_JOBS_DETAILS_SEARCH")) {
                    // Place the main button on the lower edge of the header
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mainButton.getLayoutParams();
                    // Heights exist only after layout, which is why this runs in the listener.
                    // Example: a 200px header and a 48px button give a 200px top margin, 24px more
                    // header bottom padding, and a white-area top padding of 24px plus 10dp.
                    rlp.topMargin = schemaBackground.getHeight();
                    mainButton.setLayoutParams(rlp);

                    schemaBackground.setPadding(schemaBackground.getPaddingLeft(), schemaBackground.getPaddingTop(), schemaBackground.getPaddingRight(), schemaBackground.getPaddingBottom() + mainButton.getHeight() / 2);

                    int padding = AppUtils.dpToPx(activity, 10);
                    whiteBackground.setPadding(padding, mainButton.getHeight() / 2 + padding, padding, 0);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    mainButton.setVisibility(View.INVISIBLE);
                }

                // Overwrites the zero set at the end of onActivityCreated, which returns before
                // this listener first runs.
                scrollThreshold = schemaBackground.getY() + schemaBackground.getHeight();

                // Show the top shadow once the header has been scrolled past
                listenToScroll(scrollView, () -> {

                    float scroll = scrollView.getScrollY();

                    // Shows the shadow only while moving down past the threshold and hides it only
                    // while moving up above it. Example: with a threshold of 300, a move from 290
                    // to 310 shows it and a move from 310 to 280 hides it. The second check cannot
                    // undo the first in the same call, because one needs a downward move and the
                    // other an upward one.
                    if (topShadow.getVisibility() == View.INVISIBLE) {
                        if (scroll >= scrollThreshold && lastScrollY < scroll)
                            topShadow.setVisibility(View.VISIBLE);
                    }

                    if (topShadow.getVisibility() == View.VISIBLE) {
                        if (scroll <= scrollThreshold && lastScrollY > scroll)
                            topShadow.setVisibility(View.INVISIBLE);
                    }

                    // Stored last so that the next callback compares against this position.
                    lastScrollY = scroll;
                });
            }
        });


        // Binding runs synchronously here, before the layout listener fires, so applyTypefaces
        // below finds the week rows that binding adds.
        if (getTag().contentEquals("SCHEDULE_JOBS_DETAILS_SEARCH")) {
            bindJobDetails();
        } else {
            bindSingleAssignment();
        }

        lastScrollY = 0;
        scrollThreshold = 0;

        applyTypefaces(workScheduleLayout);
    }

    @Override
    protected void onBackPressed() {
        // Passes the SCHEDULE_JOBS tag to removeFragment; the same call closes the screen after a
        // successful apply and after a failed application load.
        removeFragment("SCHEDULE_JOBS");
    }

    private void bindJobDetails() {

        // E_POSITION indexes the job list held by the WorkerApi.
        final Assignment assignment = getWorkerApi().getJobPosting(getArguments().getInt("E_POSITION"));

        // The distance line requires the host to be a MainActivity for the cast and measures from
        // its last known location.
        jobText.setText(assignment.getCurrency());
        companyText.setText(assignment.getCode());
        payRateText.setText(assignment.getPayRateText());
        assignment.bindStatus(readyText);
        calendarText.setText(assignment.getDateRangeText());
        workedTimeText.setText(AppUtils.formatDistance(getActivity(), ((MainActivity) activity).getLastLocation(), assignment.getLocation()));
        descriptionText.setText(assignment.getDescription());

        addWeekViews(assignment.getShifts());

        // A click only builds and shows the dialog; nothing is sent until the positive button is
        // pressed.
        mainButton.setOnClickListener(v -> {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(activity, getString(R.string.are_you_sure), getString(R.string.schedule_alert_dialog_apply_text));
            alertDialog.showNegativeButton(getString(R.string.cancel)).setOnClickListener(v1 -> dialog.dismiss());
            alertDialog.showPositiveButton(getString(R.string.apply)).setOnClickListener(v12 -> {

                // The dialog is closed before the request goes out; the outcome arrives later in
                // the callback.
                refreshContent();
                dialog.dismiss();

                getWorkerApi().requestJobByGlobalId(assignment.getTitle(), (code, response) -> {
                    // Code 3 is the success path and closes this screen, 1 logs the user out, 2
                    // reports a connection error, and -1 and unknown codes show the server's
                    // response text.
                    switch (code) {
                        case -1:
                            Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);

                            break;

                        case 1:
                            showToast(getString(R.string.invalid_grant), 1);
                            logout();
                            break;

                        case 2:
                            showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                            break;

                        case 3:
                            showSnackBar(getString(R.string.action_completed), getString(R.string.snack_bar_action_apply_completed), -1, R.color.Green, null);
                            removeFragment("SCHEDULE_JOBS");
                            break;

                        case 4:
                            openUpgradeRequired();
                            break;

                        default:
                            Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + code);
                            Log.e(ErrorReporter.getStepTag(), "Unexpected response: " + response);
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                            break;
                    }

                    // Runs after every code, including success and logout.
                    resetActivityState();
                });
            });

            // Assigned after both listeners are attached but before show, so the field is set by
            // the time either button can be clicked. Because the dialog is not cancelable, only
            // those two buttons close it.
            dialog = alertDialog.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    private void bindSingleAssignment() {
        try {
            // Any exception thrown while loading or binding the application lands in the catch
            // below, which logs it, shows a yellow notice and leaves the screen.
            AssignmentDetails assignmentDetails = getWorkerApi().getJobApplication(getArguments().getInt("E_POSITION"));

            jobText.setText(assignmentDetails.getJobTitle());
            companyText.setText(assignmentDetails.getEmployer());
            payRateText.setText(assignmentDetails.formatPayRate());
            assignmentDetails.applyStatusStyle(readyText);
            calendarText.setText(assignmentDetails.formatDateRange());
            workedTimeText.setText(AppUtils.formatDistance(getActivity(), ((MainActivity) activity).getLastLocation(), assignmentDetails.getLocation()));
            descriptionText.setText(assignmentDetails.getDescription());

            addWeekViews(assignmentDetails.getWeeks());


        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! Application unavailable", e);
            showSnackBar("", getString(R.string.this_application_seems_to_be_unavailable), -1, R.color.yellow, null);
            onBackPressed();
        }
    }

    /**
     * Fills workScheduleLayout either with a single placeholder text or with rows of two week
     * views each.
     */
    private void addWeekViews(List<Assignment.WeekSchedule> weekSchedules) {
        // The placeholder text set here is what applyTypefaces matches to pick the light font.
        if (weekSchedules.isEmpty()) {
            TextView temp = new TextView(getContext());
            temp.setText(getString(R.string.schedule_work_schedule_empty));
            TextViewCompat.setTextAppearance(temp, R.style.DeepGreyDescription);
            workScheduleLayout.addView(temp);
        } else {
            // Weeks are laid out two per row
            LinearLayout current = new LinearLayout(getContext());
            current.setOrientation(LinearLayout.HORIZONTAL);

            for (Assignment.WeekSchedule weekSchedule : weekSchedules) {
                // Inflated without a parent, so the layout params passed to addView below decide
                // the view's size in its row.
                View weekLayout = LayoutInflater.from(getContext()).inflate(R.layout.schedule_job_details_week, null);

                TextView weekTitle = weekLayout.findViewById(R.id.scheduleJobDetailsWeekTitle);
                TextView weekMonday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekMonday);
                TextView weekTuesday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekTuesday);
                TextView weekWednesday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekWednesday);
                TextView weekThursday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekThursday);
                TextView weekFriday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekFriday);
                TextView weekSaturday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekSaturday);
                TextView weekSunday = weekLayout.findViewById(R.id.scheduleJobDetailsWeekSunday);

                weekTitle.setText(weekSchedule.describeRange());

                // Read for each week and defaults to the 24-hour format when the preference is
                // unset.
                boolean use24 = getPrefs().getBoolean("PREFS_SET_HOURS_FORMAT", true);

                weekSchedule.bindMonday(weekMonday, use24);
                weekSchedule.bindTuesday(weekTuesday, use24);
                weekSchedule.bindWednesday(weekWednesday, use24);
                weekSchedule.bindThursday(weekThursday, use24);
                weekSchedule.bindFriday(weekFriday, use24);
                weekSchedule.bindSaturday(weekSaturday, use24);
                weekSchedule.bindSunday(weekSunday, use24);

                // Two weeks at 0.45 plus a 0.1 spacer bring the weights to 1.0, so a full row
                // splits its width 45/10/45.
                LinearLayout.LayoutParams weekLayoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.45f);

                // Example: five weeks give rows (1,2) and (3,4) inside the loop, and week 5 alone
                // is added after it.
                if (current.getChildCount() == 0) { //Left week
                    current.addView(weekLayout, weekLayoutParams);
                } else { //Right week

                    LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);

                    current.addView(new View(getContext()), sep);
                    current.addView(weekLayout, weekLayoutParams);

                    workScheduleLayout.addView(current);
                    // A fresh row starts only after a completed pair has been added, so no row
                    // ever holds more than two weeks.
                    current = new LinearLayout(getContext());
                }
            }

            // Adds a trailing row holding one week, which happens when the count is odd; otherwise
            // current is empty and is dropped.
            if (current.getChildCount() != 0) workScheduleLayout.addView(current);
        }
    }

    /**
     * Recurses only into nested LinearLayouts, so text inside other ViewGroup types keeps its
     * font. Below API 26, Resources.getFont is unavailable and every TextView keeps its default
     * typeface.
     */
    private void applyTypefaces(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = ((TextView) view);
                // The empty-schedule placeholder gets the light font; all other text gets the
                // regular one.
                if (textView.getText().toString().contentEquals(getString(R.string.schedule_work_schedule_empty))) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        textView.setTypeface(getResources().getFont(R.font.roboto_light));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 26) {
                        textView.setTypeface(getResources().getFont(R.font.roboto_regular));
                    }
                }
            } else if (view instanceof LinearLayout) {
                applyTypefaces((LinearLayout) view);
            }
        }
    }

    /**
     * Overrides the base hook with no action, so a failed refresh leaves the shown details
     * unchanged.
     */
    @Override
    public void onRefreshFailed() {

    }
}
