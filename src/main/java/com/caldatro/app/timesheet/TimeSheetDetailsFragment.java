/*
 * Shows one timesheet's summary card and its list of shifts. The worker can add or edit shifts,
 * send the timesheet for approval or update it, and switch the screen into a sign-summary mode.
 * onCreateView picks the timesheet entity by the tab it was opened from and wraps it with the
 * worker API's shifts; updateViews then draws it. Adding or editing a shift hands the TimeSheet to
 * the shift screen through SessionState. Saving and loading the sign summary go through worker API
 * callbacks that branch on integer result codes. The signed and pendingSign flags decide the main
 * button's action and text, what back does, and whether onResume redraws.
 */
package com.caldatro.app.timesheet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.MainActivity;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.assignment.TimeSheet;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.monarch.workerapp.R;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSheetDetailsFragment extends BaseFragment {

    /**
     * Set once in onCreate by casting the host activity; screen navigation, dialogs, dp conversion
     * and display size all go through it.
     */
    private MainActivity activity;
    /**
     * One of "TIME_SHEET_APPROVED", "TIME_SHEET_PENDING" or any other value; it picks the lookup
     * method, several visibility rules and the tab index returned to the list screen.
     */
    private String tab;
    /**
     * Taken from the "E_POS" argument and passed both to the find*Timesheet lookups and back to
     * the shift screen.
     */
    private long timeSheetPosition;

    private ScrollView scrollView;
    private LinearLayout schemaBackground;
    private TextView jobText;
    private TextView companyText;
    private TextView readyText;
    private TextView calendarText;
    private TextView workedTimeText;
    private LinearLayout shiftsBackgroundLayout;
    private LinearLayout shiftsListLayout;
    private LinearLayout shiftListEmptyLayout;
    private View topShadow;

    private TimeSheet timeSheet;

    /**
     * Scroll offset seen by the previous scroll callback; comparing it with the current offset
     * gives the scroll direction.
     */
    private float lastScrollY;
    /**
     * Bottom edge of the summary card in pixels, measured once after the first layout; stays 0
     * until then.
     */
    private float summaryBottom;

    /**
     * True while the screen shows the sign summary instead of the editable shift list; set only by
     * a successful refreshTimeSheet and cleared by onBackPressed.
     */
    private boolean signed;
    /**
     * Set when the sign summary was requested through saveTimeSheet(true). Back then leaves the
     * screen instead of returning to the shift list.
     */
    private boolean pendingSign;
    /**
     * The "results" object of the sign-summary response; it is forwarded to the signature
     * activity, and is null after a parse failure.
     */
    private JSONObject signResponseJson;

    private TextView signText;
    private TextView title;
    private Button mainButton;
    private ImageButton moreInfoButton;
    private ImageButton addButton;
    /**
     * Shared by every alert this fragment shows: each builder reassigns it, and the button
     * listeners dismiss whatever it holds when tapped.
     */
    private AlertDialog dialog;

    /**
     * Kept so that onPause can cancel an in-flight sign-summary request.
     */
    private ApiRequestTask loadTask;
    private ApiRequestTask saveTask;

    @Override
    public void onRefreshFailed() {
    }

    /**
     * Takes no arguments; the caller must set arguments carrying "E_POS" and "E_TAB" before the
     * view is created, because onCreateView reads both.
     */
    public static TimeSheetDetailsFragment newInstance() {
        return new TimeSheetDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must exist and carry "E_TAB", since tab is dereferenced below without a null
        // check.
        View rootView = inflater.inflate(R.layout.fragment_time_sheet_details, container, false);

        Bundle arguments = getArguments();
        timeSheetPosition = arguments.getLong("E_POS");
        tab = arguments.getString("E_TAB");

        ImageButton backButton = rootView.findViewById(R.id.timeSheetDetailsBackButton);
        title = rootView.findViewById(R.id.timeSheetDetailsTitle);
        moreInfoButton = rootView.findViewById(R.id.timeSheetDetailsMoreInfoButton);
        schemaBackground = rootView.findViewById(R.id.timeSheetDetailsSchemaBackground);
        topShadow = rootView.findViewById(R.id.timeSheetDetailsTopShadow);
        scrollView = rootView.findViewById(R.id.timeSheetDetailsScrollView);

        jobText = rootView.findViewById(R.id.assignmentCardJob);
        companyText = rootView.findViewById(R.id.assignmentCardCompany);
        readyText = rootView.findViewById(R.id.assignmentCardReady);
        calendarText = rootView.findViewById(R.id.assignmentCardCalendar);
        workedTimeText = rootView.findViewById(R.id.assignmentCardWorkedTime);
        mainButton = rootView.findViewById(R.id.timeSheetDetailsMainButton);
        shiftsBackgroundLayout = rootView.findViewById(R.id.timeSheetDetailsShiftsBackground);
        signText = rootView.findViewById(R.id.timeSheetDetailsSignText);
        shiftListEmptyLayout = rootView.findViewById(R.id.timeSheetDetailsShiftListEmptyLayout);
        Button shiftListEmptyButton = rootView.findViewById(R.id.timeSheetDetailsShiftListEmptyButton);
        shiftsListLayout = rootView.findViewById(R.id.timeSheetDetailsShiftsList);
        addButton = rootView.findViewById(R.id.timeSheetDetailsAddButton);

        // The tab chooses the source list: approved uses findSentTimesheet, pending uses
        // findPendingTimesheet, and any other value uses findNewTimesheet.
        TimeSheet entity;
        if (tab.contentEquals("TIME_SHEET_APPROVED")) {
            entity = getWorkerApi().findSentTimesheet(timeSheetPosition);
        } else if (tab.contentEquals("TIME_SHEET_PENDING")) {
            entity = getWorkerApi().findPendingTimesheet(timeSheetPosition);
        } else {
            entity = getWorkerApi().findNewTimesheet(timeSheetPosition);
        }
        // The wrapper combines the found entity with the worker API's shifts; every later read and
        // edit on this screen goes through this object.
        timeSheet = new TimeSheet(entity, getWorkerApi().getShifts());

        // Resetting these means a recreated view starts with no scroll direction and no measured
        // summary until the first layout pass.
        lastScrollY = 0;
        summaryBottom = 0;

        backButton.setOnClickListener((v) -> onBackPressed());

        moreInfoButton.setOnClickListener(createMoreInfoListener());

        addButton.setOnClickListener(createAddShiftListener());

        mainButton.setOnClickListener(createMainButtonListener());

        // The "isModified" argument replaces the edited flag on every tap; when it is absent, the
        // flag keeps its value. Unsaved edits must be sent with `saveTimeSheet(true)` before the
        // sign summary is fetched.
        signText.setOnClickListener((v) -> {
            if (!timeSheet.hasShifts()) {
                showNoShiftsDialog();
            } else {
                Bundle args = getArguments();
                if (args != null) {
                    timeSheet.setEdited(args.getBoolean("isModified", timeSheet.isEdited()));
                }
                if (timeSheet.isEdited()) {
                    CustomAlertDialog dialogBuilder = new CustomAlertDialog(activity,
                            getString(R.string.you_have_unsaved_changes),
                            getString(R.string.time_sheet_alert_dialog_unsync_changes_text));

                    dialogBuilder.showPositiveButton(getString(R.string.send))
                            .setOnClickListener((v2) -> {
                                saveTimeSheet(true);
                                dialog.dismiss();
                            });

                    dialogBuilder.showNegativeButton(getString(R.string.cancel))
                            .setOnClickListener((v1) -> dialog.dismiss());

                    dialog = dialogBuilder.createDialog();
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    refreshTimeSheet();
                }
            }
        });

        shiftListEmptyButton.setOnClickListener(createAddShiftListener());

        jobText.setTextColor(AppUtils.getColorCompat(activity, R.color.white));
        companyText.setTextColor(AppUtils.getColorCompat(activity, R.color.neutralGrey));
        calendarText.setTextColor(AppUtils.getColorCompat(activity, R.color.white));
        workedTimeText.setTextColor(AppUtils.getColorCompat(activity, R.color.white));

        View viewButton = rootView.findViewById(R.id.assignmentCardViewButton);
        viewButton.setVisibility(View.GONE);

        // Runs before the visibility rules below so the card and list are filled even when buttons
        // end up hidden.
        updateViews();

        // Adding shifts is allowed only when isPaid() is true; INVISIBLE on the main button keeps
        // its space in the layout, unlike GONE.
        addButton.setVisibility(timeSheet.isPaid() ? View.VISIBLE : View.GONE);
        shiftListEmptyButton.setVisibility(timeSheet.isPaid() ? View.VISIBLE : View.GONE);
        mainButton.setVisibility(timeSheet.isPaid() && !timeSheet.isApproved() ? View.VISIBLE : View.INVISIBLE);
        // The sign link appears only on the pending or approved tab and only for a locked
        // timesheet; on any other tab it is GONE.
        int visibility = (tab.contentEquals("TIME_SHEET_PENDING")
                || tab.contentEquals("TIME_SHEET_APPROVED"))
                && timeSheet.isLocked() ? View.VISIBLE : View.GONE;
        signText.setVisibility(visibility);
        // A fresh view always starts in the normal shift-list mode.
        signed = false;
        pendingSign = false;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sizes are known only after layout, so the measurements wait for the first global layout
        // pass; removing the listener first makes the block run once.
        schemaBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                schemaBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                summaryBottom = schemaBackground.getY() + schemaBackground.getHeight();
                // Shows the top shadow when scrolling down to or past the summary's bottom, and
                // hides it when scrolling up to or above it. For example, with summaryBottom 400,
                // moving from 390 to 410 shows it, and moving from 410 to 395 hides it.
                listenToScroll(scrollView, () -> {
                    int scrollY = scrollView.getScrollY();
                    if (topShadow.getVisibility() == View.INVISIBLE
                            && scrollY >= summaryBottom && lastScrollY < scrollY) {
                        topShadow.setVisibility(View.VISIBLE);
                    }
                    if (topShadow.getVisibility() == View.VISIBLE
                            && scrollY <= summaryBottom && lastScrollY > scrollY) {
                        topShadow.setVisibility(View.INVISIBLE);
                    }
                    lastScrollY = scrollY;
                });

                // Places the main button at the measured height of the summary card, as taken
                // before the padding change below.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainButton.getLayoutParams();
                params.topMargin = schemaBackground.getHeight();
                mainButton.setLayoutParams(params);

                // Adds half the main button's height to the card's bottom padding. For a 48 px
                // button the card grows by 24 px.
                schemaBackground.setPadding(schemaBackground.getPaddingLeft(), schemaBackground.getPaddingTop(),
                        schemaBackground.getPaddingRight(), schemaBackground.getPaddingBottom() + (mainButton.getHeight() / 2));
            int pad10 = AppUtils.dpToPx(activity, 10);
                // When the timesheet is not approved, the shift list also gets half the button
                // height as extra top padding; otherwise it gets only the 10 dp.
                if (!timeSheet.isApproved()) {
                    shiftsBackgroundLayout.setPadding(pad10, pad10 + (mainButton.getHeight() / 2), pad10, 0);
                } else {
                    shiftsBackgroundLayout.setPadding(pad10, pad10, pad10, 0);
                }

                // Centers the empty-list message in the space left under the card. For example, a
                // 1920 px display and a 600 px card give a top margin of (1920 - 600) / 2 = 660.
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) shiftListEmptyLayout.getLayoutParams();
                layoutParams.topMargin = (size.y - schemaBackground.getHeight()) / 2;

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The list screen receives the tab index from getTimeSheetTab, so it reopens on the tab
        // this timesheet came from.
        Bundle bundle = new Bundle();
        bundle.putInt("timeSheetTab", getTimeSheetTab());
        // In sign mode, back leaves the screen only if the summary came from save-then-sign;
        // otherwise it restores the normal title, buttons and shift list without leaving.
        if (signed) {
            if (pendingSign) {
                activity.showScreen(ScreenId.TIMESHEET, bundle);
            } else {
                signed = false;
                title.setText(getString(R.string.time_sheet_details_title_text));
                moreInfoButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(timeSheet.isPaid() ? View.VISIBLE : View.GONE);
                mainButton.setVisibility(timeSheet.isPaid() && !timeSheet.isApproved() ? View.VISIBLE : View.INVISIBLE);
                mainButton.setText(getMainButtonText());
                signText.setVisibility((tab.contentEquals("TIME_SHEET_PENDING")
                        || tab.contentEquals("TIME_SHEET_APPROVED")) && timeSheet.isLocked() ? View.VISIBLE : View.GONE);
                updateViews();
            }
        } else {
            // Leaves at once only when nothing is edited and no "isModified" argument is true;
            // otherwise the discard dialog asks first, and only its positive button navigates
            // away.
            if (!timeSheet.isEdited() && (getArguments() == null || !getArguments().getBoolean("isModified"))) {
                activity.showScreen(ScreenId.TIMESHEET, bundle);
            } else {
                CustomAlertDialog builder = new CustomAlertDialog(activity,
                        getString(R.string.time_sheet_alert_dialog_unsaved_changes_title),
                        getString(R.string.time_sheet_alert_dialog_unsaved_changes_text));
                builder.showPositiveButton(getString(R.string.discard)).setOnClickListener((v) -> {
                    dialog.dismiss();
                    activity.showScreen(ScreenId.TIMESHEET, bundle);
                });
                builder.showNegativeButton(getString(R.string.cancel)).setOnClickListener((v) -> dialog.dismiss());
                dialog = builder.createDialog();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        // Cancelling both requests on pause stops their callbacks from acting on a screen that is
        // going away; the callbacks also check isAdded().
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (saveTask != null) {
            saveTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume so the activity state is reset before the base class resumes.
        resetActivityState();

        super.onResume();

        // In sign mode the redraw is skipped, since updateViews would replace the sign summary
        // with the shift list.
        if (!signed) {
            updateViews();
        }
    }

    public void showNoShiftsDialog() {
        CustomAlertDialog builder = new CustomAlertDialog(activity,
                getString(R.string.time_sheet_alert_dialog_no_shifts_title),
                getString(R.string.time_sheet_alert_dialog_no_shifts_text));

        // The neutral button dismisses through the shared dialog field, which is assigned just
        // below before the dialog is shown.
        builder.showNeutralButton(getString(R.string.ok)).setOnClickListener((v) -> dialog.dismiss());

        dialog = builder.createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Refills the card from the TimeSheet and rebuilds the shift list from scratch. The list is
     * cleared first, so repeated calls do not duplicate rows; with no shifts, only the empty-state
     * layout shows.
     */
    public void updateViews() {
        jobText.setText(timeSheet.getEmployeeName());
        companyText.setText(timeSheet.getDepartment());
        timeSheet.showStatus(readyText);
        calendarText.setText(timeSheet.getDateLabel());
        workedTimeText.setText(AppUtils.formatHoursMinutes(getContext(), timeSheet.getWorkHours()));
        workedTimeText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic20_stopwatch_thumbnail),
                null, null, null);

        mainButton.setText(getMainButtonText());

        shiftsListLayout.removeAllViews();

        if (timeSheet.hasShifts()) {
            shiftListEmptyLayout.setVisibility(View.GONE);
            for (int i = 0; i < timeSheet.getShifts().size(); i++) {
                // The loop index becomes the row's shift position, which the edit button passes as
                // "E_SHIFT_POS".
                View shiftView = createShiftView(timeSheet.getShifts().get(i), i);
                shiftsListLayout.addView(shiftView);
            }
        } else {
            shiftListEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the tab string to the list screen's tab index: "TIME_SHEET_PENDING" gives 1,
     * "TIME_SHEET_APPROVED" gives 2, and anything else, including null, gives 0.
     */
    private int getTimeSheetTab() {
        int timeSheetTab = 0;
        if ("TIME_SHEET_PENDING".equals(tab)) {
            timeSheetTab = 1;
        } else if ("TIME_SHEET_APPROVED".equals(tab)) {
            timeSheetTab = 2;
        }
        return timeSheetTab;
    }

    private View.OnClickListener createMainButtonListener() {
        // In sign mode the button opens the signature activity with the stored summary JSON and
        // request code 159. Otherwise an empty timesheet gets the no-shifts alert, and a timesheet
        // with shifts gets a confirmation whose positive button calls saveTimeSheet(false).
        return (view) -> {
            if (signed) {
                Intent intentOpenSignature = new Intent(activity, TimeSheetSignatureActivity.class);
                intentOpenSignature.putExtra("E_SIGN_RESPONSE_JSON", signResponseJson.toString());
                intentOpenSignature.putExtra("timeSheetTab", getTimeSheetTab());
                startActivityForResult(intentOpenSignature, 159);
            } else if (!timeSheet.hasShifts()) {
                showNoShiftsDialog();
            } else {
                String dialogTitle;
                String dialogText;
                String positiveText;
                // Both branches use the same title and positive label; only the explanatory text
                // differs between an unapproved timesheet on the approved tab and every other
                // case.
                if (tab.contentEquals("TIME_SHEET_APPROVED") && !timeSheet.isApproved()) {
                    dialogTitle = getString(R.string.are_you_sure);
                    dialogText = getString(R.string.time_sheet_alert_dialog_update_shift_text);
                    positiveText = getString(R.string.update);
                } else {
                    dialogTitle = getString(R.string.are_you_sure);
                    dialogText = getString(R.string.time_sheet_alert_dialog_save_shift_text);
                    positiveText = getString(R.string.update);
                }
                CustomAlertDialog builder = new CustomAlertDialog(activity, dialogTitle, dialogText);
                builder.showPositiveButton(positiveText).setOnClickListener((v) -> {
                    saveTimeSheet(false);
                    dialog.dismiss();
                });
                builder.showNegativeButton(getString(R.string.cancel)).setOnClickListener((v) -> dialog.dismiss());
                dialog = builder.createDialog();
                dialog.show();
            }
        };
    }

    /**
     * Sign mode always gives the sign label. Otherwise "update" is used only for an unapproved
     * timesheet on the approved tab, and any other case gets "send for approval".
     */
    private String getMainButtonText() {
        if (signed) {
            return getString(R.string.time_sheet_details_main_button_sign);
        } else {
            if (tab.contentEquals("TIME_SHEET_APPROVED") && !timeSheet.isApproved()) {
                return getString(R.string.update);
            } else {
                return getString(R.string.send_for_approval);
            }
        }
    }

    private View.OnClickListener createMoreInfoListener() {
        return (view) -> {
            // The full-screen dialog is local and is dismissed by its own back button, so it does
            // not touch the shared dialog field.
            Dialog dialog = new Dialog(activity, R.style.Dialog_FullScreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.timesheet_details_more_info_dialog);
            dialog.findViewById(R.id.timeSheetDetailsDialogBackButton).setOnClickListener((v) -> dialog.dismiss());
            // The second tick shows for a paid, unapproved timesheet; the sixth hides when locked;
            // the eighth hides when paid.
            dialog.findViewById(R.id.timeSheetDetailsDialogTickSecond).setVisibility(
                    timeSheet.isPaid() && !timeSheet.isApproved() ? View.VISIBLE : View.INVISIBLE);
            dialog.findViewById(R.id.timeSheetDetailsDialogTickSixth).setVisibility(
                    timeSheet.isLocked() ? View.INVISIBLE : View.VISIBLE);
            dialog.findViewById(R.id.timeSheetDetailsDialogTickEighth).setVisibility(
                    timeSheet.isPaid() ? View.INVISIBLE : View.VISIBLE);
            dialog.show();
            // The window is widened to match the parent only after show(), once the dialog's
            // window attributes are in place.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
        };
    }

    private View.OnClickListener createAddShiftListener() {
        return (v) -> {
            // The shift screen receives the live TimeSheet object through the SessionState
            // singleton under "timeSheet", not through the bundle.
            HashMap<Object, Object> sessionData = new HashMap<>();
            sessionData.put("timeSheet", timeSheet);
            SessionState.getInstance().setData(sessionData);

            Bundle args = new Bundle();
            // "E_IS_EDITING" false, and no "E_SHIFT_POS", tell the shift screen to create a new
            // shift.
            args.putBoolean("E_IS_EDITING", false);
            args.putLong("E_POS", timeSheetPosition);
            args.putString("E_TAB", tab);

            activity.showScreen(ScreenId.TIMESHEET_DETAILS_SHIFT, args);
        };
    }

    /**
     * Builds one sign-summary row from a JSON string with "checkin", "checkout" and "hours". Any
     * parse or field error is logged and reported, and the inflated view is returned with whatever
     * fields were set before the failure.
     */
    private View createSignSummaryItem(String signSummary) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.timesheet_details_sign_summary_item, null);
        try {
            JSONObject shiftObject = new JSONObject(signSummary);

            TextView day = view.findViewById(R.id.timeSheetDetailsSignSummaryItemDay);
            TextView schedule = view.findViewById(R.id.timeSheetDetailsSignSummaryItemSchedule);
            TextView time = view.findViewById(R.id.timeSheetDetailsSignSummaryItemTime);

            // Check-in and check-out must be in "yyyy-MM-dd HH:mm:ss" form; any other form throws
            // and falls into the catch.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Calendar checkIn = Calendar.getInstance();
            checkIn.setTime(df.parse(shiftObject.getString("checkin")));
            Calendar checkOut = Calendar.getInstance();
            checkOut.setTime(df.parse(shiftObject.getString("checkout")));

            // Calendar.DAY_OF_WEEK yields 1 for Sunday up to 7 for Saturday, and that value is
            // used directly as the array index.
            day.setText(getResources().getStringArray(R.array.apilib_days)[checkIn.get(Calendar.DAY_OF_WEEK)]);
            schedule.setText(AppUtils.formatTime(activity, checkIn.getTime()) +
                    " - " + AppUtils.formatTime(activity, checkOut.getTime()));
            // Hours are converted to minutes and back before formatting. For example, 7.5 hours
            // gives 450 minutes, and 7.5 is then passed to formatHoursMinutes.
            double shiftTime = shiftObject.getDouble("hours") * 60;
            time.setText(AppUtils.formatHoursMinutes(getContext(), shiftTime / 60));
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! Trying to get JSONObject from shifts arrayList",e);
            ErrorReporter.logException(e);
        }

        return view;
    }

    /**
     * Reads "results" and its "shiftSummary" array and appends one row per entry, each with a 20
     * dp bottom margin. On any failure it clears signResponseJson and calls onBackPressed. Because
     * signed is already true at that point, this either leaves the screen or restores the shift
     * list, depending on pendingSign.
     */
    private void populateSignSummary(String response, LinearLayout shiftList) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // Stored before the array is read, so the field is set even if "shiftSummary" is
            // missing; the catch below then clears it.
            signResponseJson = responseObject.getJSONObject("results");
            JSONArray shifts;
            JSONObject shiftItem;

            shifts = signResponseJson.getJSONArray("shiftSummary");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int pad20 = AppUtils.dpToPx(activity, 20);
            params.setMargins(0, 0, 0, pad20);

            for (int i = 0; i < shifts.length(); i++) {
                shiftItem = shifts.getJSONObject(i);
                View shiftView = createSignSummaryItem(shiftItem.toString());
                shiftList.addView(shiftView, params);
            }
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseTimeSheetSignSummary error", e);
            ErrorReporter.logException(e);
            signResponseJson = null;
            onBackPressed();
        }
    }

    /**
     * Builds one row for the editable shift list; index is the shift's position in
     * timeSheet.getShifts().
     */
    private View createShiftView(TimeSheet.Shift shift, final int index) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.timesheet_details_shift_summary_view, null);
        TextView date = view.findViewById(R.id.timeSheetDetailsShiftSummaryDate);
        TextView workedTime = view.findViewById(R.id.timeSheetDetailsShiftSummaryWorkedTime);

        ImageButton editButton = view.findViewById(R.id.timeSheetDetailsShiftSummaryEditButton);
        TextView checkInTime = view.findViewById(R.id.timeSheetDetailsShiftSummaryCheckInTime);
        TextView breaks = view.findViewById(R.id.timeSheetDetailsShiftSummaryBreaks);
        TextView checkOutTime = view.findViewById(R.id.timeSheetDetailsShiftSummaryCheckOutTime);
        TextView checkOutDate = view.findViewById(R.id.timeSheetDetailsShiftSummaryCheckOutOvernight);

        date.setText(AppUtils.formatLongDate(shift.getCheckIn()));
        workedTime.setText(AppUtils.formatHoursMinutes(getContext(), shift.getWorkHours()));
        checkInTime.setText(AppUtils.formatTime(getContext(), shift.getCheckInDate()));
        checkOutTime.setText(AppUtils.formatTime(getContext(), shift.getCheckOutDate()));
        checkOutDate.setText(AppUtils.formatOnDate(shift.getCheckOut()));

        // Show the overnight check-out date only when the shift ends on a different day
        checkOutDate.setVisibility(shift.getCheckIn() != null
                && shift.getCheckOut() != null
                && shift.getCheckIn().get(Calendar.DAY_OF_YEAR) != shift.getCheckOut().get(Calendar.DAY_OF_YEAR)
                ? View.VISIBLE : View.GONE);

        List<TimeSheet.Break> breakList = shift.getBreaks();
        // Each break becomes a "start - end" line ending in a newline, and the final newline is
        // removed. Two breaks give "12:00 - 12:30\n15:00 - 15:15", and an empty list gives an
        // empty string.
        StringBuilder sb = new StringBuilder("");
        if (!breakList.isEmpty()) {
            for (TimeSheet.Break breakItem : breakList) {
                sb.append(AppUtils.formatTime(getContext(), breakItem.getStart().getTime())).append(" - ")
                        .append(AppUtils.formatTime(getContext(), breakItem.getEnd().getTime())).append("\n");
            }
            String breakText = sb.toString();
            breaks.setText(breakText.substring(0, breakText.length() - 1));
        } else {
            breaks.setText("");
        }

        // Editing passes the row index as "E_SHIFT_POS" with "E_IS_EDITING" true, and again hands
        // over the TimeSheet through SessionState.
        editButton.setOnClickListener((v) -> {
            HashMap<Object, Object> sessionData = new HashMap<>();
            sessionData.put("timeSheet", timeSheet);
            SessionState.getInstance().setData(sessionData);

            Bundle args = new Bundle();
            args.putBoolean("E_IS_EDITING", true);
            args.putInt("E_SHIFT_POS", index);
            args.putLong("E_POS", timeSheetPosition);
            args.putString("E_TAB", tab);

            activity.showScreen(ScreenId.TIMESHEET_DETAILS_SHIFT, args);
        });

        // INVISIBLE keeps the row layout the same when editing is not allowed for an unpaid
        // timesheet.
        editButton.setVisibility(timeSheet.isPaid() ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    /**
     * Sends the whole timesheet as form parameters. isEditing true means the save came from the
     * sign link's unsaved-changes dialog, so a success goes on to load the sign summary; false
     * means a plain save that returns to the list screen.
     */
    private void saveTimeSheet(final boolean isEditing) {
        // Called before the request is sent; resetActivityState in the callback is its
        // counterpart.
        refreshContent();

        saveTask = getWorkerApi().requestCustomAction(timeSheet.toFormParams(), (code, response) -> {
            // Result handling is skipped once the fragment is detached, but resetActivityState
            // below still runs.
            if(isAdded()) {
                switch (code) {
                    // request succeeded
                    case 3:
                        if (isEditing) {
                            refreshTimeSheet();
                            // Marks the upcoming sign summary as reached through save, so back
                            // from it returns to the list screen instead of the shift list.
                            pendingSign = true;
                        } else {
                            showSnackBar("", getString(R.string.snack_bar_time_sheet_updated),
                                    -1, R.color.Green, null);
                            Bundle bundle = new Bundle();
                            bundle.putInt("timeSheetTab", getTimeSheetTab());
                            activity.showScreen(ScreenId.TIMESHEET, bundle);
                        }
                        break;
                    // no connection
                    case 2:
                        showSnackBar(getString(R.string.error),
                                getString(R.string.connection_error),
                                -1, R.color.red, null);
                        break;
                    // app upgrade required
                    case 4:
                        openUpgradeRequired();
                        break;
                    // invalid grant
                    case 1:
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                        break;
                    // server reported an error
                    case -1:
                        // A response containing the "errorData" marker is shown in a dialog with
                        // the marker stripped; any other error text goes to a snackbar.
                        if (response.contains("errorData")) {
                            String message = response.replace("errorData", "");
                            CustomAlertDialog builder = new CustomAlertDialog(activity,
                                    getString(R.string.snack_bar_server_response_error_title), message);
                            builder.showNeutralButton(getString(R.string.ok)).setOnClickListener((v) -> dialog.dismiss());
                            dialog = builder.createDialog();
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                                -1, R.color.red, null);
                    }
                    break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                        Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                        showSnackBar(getString(R.string.error), response,
                                -1, R.color.red, null);
                }
            }
            resetActivityState();
        });
    }

    /**
     * Requests the sign summary for this timesheet's ref id and agency id. Code 3 switches the
     * screen into sign mode, replaces the shift list with the parsed summary and shows an
     * explanatory alert; the other codes show errors, force an upgrade or log out.
     */
    private void refreshTimeSheet() {
        refreshContent();
        loadTask = getWorkerApi().requestTimesheetRemoval(timeSheet.getTimesheetRefId(), timeSheet.getAgencyId(),
                (int code, String response) -> {
                    if(isAdded()) {
                        switch (code) {
                            // request succeeded
                            case 3:
                                // The flag is set before parsing, so the back call made by
                                // populateSignSummary on failure already sees sign mode.
                                signed = true;
                                // In sign mode the title shows the timesheet's notes instead of
                                // the details title.
                                title.setText(timeSheet.getNotes());
                                moreInfoButton.setVisibility(View.INVISIBLE);
                                addButton.setVisibility(View.GONE);
                                mainButton.setVisibility(View.VISIBLE);
                                mainButton.setText(getMainButtonText());
                                signText.setVisibility(View.GONE);
                                shiftsListLayout.removeAllViews();
                                View summaryView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                        .inflate(R.layout.timesheet_details_sign_summary, null);
                                LinearLayout signSummaryList = summaryView.findViewById(R.id.timeSheetDetailsSignSummaryList);
                                populateSignSummary(response, signSummaryList);
                                // A null result means parsing failed and back navigation has
                                // already happened, so the summary view and the alert are skipped.
                                if (signResponseJson == null) {
                                    break;
                                }
                                shiftsListLayout.addView(summaryView);

                                CustomAlertDialog builder = new CustomAlertDialog(activity,
                                        getString(R.string.time_sheet_details_alert_dialog_summary_title),
                                        getString(R.string.time_sheet_details_alert_dialog_summary_text));
                                builder.showNeutralButton(getString(R.string.ok))
                                        .setOnClickListener((v) -> dialog.dismiss());
                                dialog = builder.createDialog();
                                dialog.setCancelable(false);
                                dialog.show();

                                break;
                            // no connection
                            case 2:
                                showSnackBar(getString(R.string.error),
                                        getString(R.string.connection_error),
                                        -1, R.color.red, null);
                                break;
                            // app upgrade required
                            case 4:
                                openUpgradeRequired();
                                break;
                            // invalid grant
                            case 1:
                                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                logout();
                                break;
                            // server reported an error
                            case -1:
                                Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                                showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                                        response, -1, R.color.red, null);
                                break;
                            default:
                                Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                                Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                                showSnackBar(getString(R.string.error), response,
                                        -1, R.color.red, null);
                        }
                    }

                    // Runs whether or not the fragment is still added, balancing the
                    // refreshContent call made before the request.
                    resetActivityState();
                });
    }
}
