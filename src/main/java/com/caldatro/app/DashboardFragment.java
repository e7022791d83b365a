/*
 * Runs the worker's home screen: a rotating main button that checks in, checks out or switches
 * availability, a one-group expandable list that shows the current shift with a map, and a queue
 * of offline checks. onResume and a 60-second timer call refreshShifts. It first drains queued
 * checks through syncOfflineChecks, then fetches the current job, matches it against the stored
 * assignment and lets updateShiftHeader pick the button state from the assignment's action. A
 * check goes live only with a connection and an empty queue; otherwise it is stored as an
 * OfflineCheck row and applied locally by applySyncedCheck. The assignment, shiftTime,
 * timeCaptureEnabled, syncing and pending-task fields are shared by all these asynchronous
 * callbacks.
 */
package com.caldatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.ResultCallback;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.intercom.IntercomHelper;
import com.caldatro.app.jobs2.NewJobFragment;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.TouchInterceptMapFragment;
import com.caldatro.monarch.workerapp.R;

import data.model.Assignment;
import data.model.OfflineCheck;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Shows the current shift and allows workers to check in/out and change status.
 */
public class DashboardFragment extends BaseFragment {

    //Layout
    private ExpandableListView shiftList;
    private LinearLayout shiftInfoLayout;
    private TextView shiftInfoHeader;
    private TextView shiftInfoText;
    private ImageView mainButtonBackground;
    private ProgressBar shiftProgress;
    private ImageButton mainButton;
    private RelativeLayout mainButtonLayout;
    private RelativeLayout mainButtonTextLayout;
    private TextView mainButtonHeader;
    private TextView mainButtonAction;
    private ImageView mainButtonStatusIcon;
    private ProgressBar mainButtonProgress;
    private ImageButton addStatusButton;
    private RelativeLayout syncLayout;
    private ProgressBar syncProgress;
    private TextView syncText;
    private LinearLayout offlineModeBubble;
    private LinearLayout checkUnavailable;
    private TextView offlineModeText;

    /**
     * The single adapter behind shiftList. It reads the shared assignment field directly, so a
     * change to assignment reaches the list only after notifyDataSetChanged, which
     * updateShiftHeader and applySyncedCheck call.
     */
    private ShiftAdapter adapter;
    private Animation rotateAnimation;
    /**
     * groupExpanded follows the list's expand and collapse listeners and makes
     * applyTimeCaptureVisibility return early while true. syncing is set for the whole run of
     * syncOfflineChecks and stays true when a sync stops early. cameraPending makes the next
     * onResume skip its refresh once, because coming back from the camera resumes the fragment.
     */
    private boolean groupExpanded, syncing, cameraPending;
    /**
     * One dialog slot shared by the location settings dialog and the warning dialog. Each of them
     * dismisses whatever is showing before replacing it, and the same reference is handed to
     * IntercomHelper.
     */
    private AlertDialog locationDialog;
    /**
     * Holds only the most recent worker API request. Every new request overwrites it, so onPause
     * can cancel only the latest one.
     */
    private ApiRequestTask pendingCall;
    /**
     * The same holds for database tasks: only the latest load is kept here for onPause to cancel.
     */
    private AsyncTask pendingDbTask;
    /**
     * A one-shot 60-second countdown whose ticks are ignored. restartRefreshTimer starts it over
     * after every header redraw and local check, so the automatic refresh fires 60 seconds after
     * the last one.
     */
    private CountDownTimer refreshTimer;
    /**
     * Set in onCreate by casting the host activity, so the host has to be a MainActivity.
     * Location, dialogs, toolbar and resources all go through it.
     */
    private MainActivity mainActivity;
    /**
     * The time the header was last drawn for: server time after an online refresh, or device time
     * minus PREFS_TIME_OFFSET after a database reload. The main button measures the three-hour
     * window from it, and showCheckOutState measures shift progress from it.
     */
    private Calendar shiftTime;
    /**
     * The shift shown on screen and read by the adapter. refreshShifts, reloadAssignment, the full
     * reload in setOfflineMode and the no-shift branch of updateShiftHeader replace it;
     * applySyncedCheck changes it in place.
     */
    private AssignmentInfo assignment;
    /**
     * Set when the child view's map fragment reports ready. refreshMapFragment does nothing until
     * then, and the directions handler and the marker both draw on it.
     */
    private GoogleMap map;
    /**
     * Set from the server's timeCaptureEnabled field during an online refresh, or from the
     * assignment's isCanceled() after a database load or a local check. While false,
     * setMainButtonText and startMainButtonAnimation return without touching the button.
     */
    private boolean timeCaptureEnabled;

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void reloadContent() {
    }

    @Override
    protected void onBackPressed() {
        exitOnBackPress();
    }

    /**
     * Check-in state: resume background with the rotation, grey text prompting a check in and an
     * empty progress ring. It is used when the shift starts within three hours and is not late,
     * and after a working check out that ends before the shift end time.
     */
    private void showCheckInState() {
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_resume);
        startMainButtonAnimation();
        setMainButtonText(R.string.dashboard_main_button_header_to,
                R.string.dashboard_main_button_check_in_text, R.style.GreyIndicator, R.style.GreyTitle);
        shiftProgress.setProgress(0);
    }

    /**
     * Shows the "unavailable" state for worker.
     */
    private void showUnavailableState() {
        // Stores the unavailable flag in the worker API. The main button later passes
        // isWorkerAvailable to fetchAssignmentStatus, so this flag decides which availability
        // request is sent next.
        getWorkerApi().setWorkerAvailable(false);

        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_unavailable);
        startMainButtonAnimation();
        setMainButtonText(R.string.dashboard_main_button_header_be,
                R.string.dashboard_main_button_unavailable_text, R.style.GreyIndicator, R.style.GreyTitle);
        shiftProgress.setProgress(0);
    }

    /**
     * Builds the refresh timer and the rotation animation after onCreate has stored mainActivity.
     * The first onResume refresh reaches updateShiftHeader, which restarts this timer, so the
     * timer has to exist by then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //refresh timer
        refreshTimer = new CountDownTimer(60 * 1000, 1000) {
            // Only the end of the countdown matters, so the ticks do nothing.
            public void onTick(long millisUntilFinished) {}

            // Refreshes without refreshContent and without keeping the confirmed flag. When the
            // shift is unchanged, its confirmation is therefore taken from the stored database
            // row.
            public void onFinish() {
                getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Refresh!");
                refreshShifts(false, false);
            }
        };

        // One animation object serves every start of the main button rotation. Before starting it
        // again, applyTimeCaptureVisibility checks whether the view's current animation has
        // started.
        rotateAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.rotation_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step uses this reference for location, dialogs, settings and the toolbar.
        // The cast fails with ClassCastException when the host is another activity type.
        mainActivity = (MainActivity) getActivity();
        // A blank assignment, so the listeners and the adapter have an object to read before the
        // first refresh replaces it.
        assignment = new AssignmentInfo(getContext());
        // Device time until updateShiftHeader replaces it with the time of the first redraw.
        shiftTime = Calendar.getInstance();
        cameraPending = false;
        syncing = false;
    }

    /**
     * Inflates the dashboard, looks up every view and wires the list, button and dialog listeners.
     * The screen's state only arrives later, from the refresh that onResume starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Initialize layout elements
        shiftList = fragmentView.findViewById(R.id.dashboardShiftExpandableView);
        shiftInfoLayout = fragmentView.findViewById(R.id.dashboardShiftInfoLayout);
        shiftInfoHeader = fragmentView.findViewById(R.id.dashboardShiftInfoHeader);
        shiftInfoText = fragmentView.findViewById(R.id.dashboardShiftInfoText);
        mainButtonBackground = fragmentView.findViewById(R.id.dashboardMainButtonBackground);
        shiftProgress = fragmentView.findViewById(R.id.dashboardShiftProgressBar);
        mainButton = fragmentView.findViewById(R.id.dashboardMainButton);
        mainButtonLayout = fragmentView.findViewById(R.id.dashboardMainButtonLayout);
        mainButtonTextLayout = fragmentView.findViewById(R.id.dashboardMainButtonTextLayout);
        mainButtonHeader = fragmentView.findViewById(R.id.dashboardMainButtonTextLayoutHeader);
        mainButtonAction = fragmentView.findViewById(R.id.dashboardMainButtonTextLayoutAction);
        mainButtonStatusIcon = fragmentView.findViewById(R.id.dashboardMainButtonStatusIcon);
        mainButtonProgress = fragmentView.findViewById(R.id.dashboardMainButtonProgressBar);
        addStatusButton = fragmentView.findViewById(R.id.dashboardAddStatusButton);
        Button addShiftButton = fragmentView.findViewById(R.id.dashboardAddShiftButton);
        Button intercomChatButton = fragmentView.findViewById(R.id.dashboardIntercomChatButton);
        syncLayout = fragmentView.findViewById(R.id.dashboardSyncLayout);
        syncProgress = fragmentView.findViewById(R.id.dashboardSyncProgress);
        syncText = fragmentView.findViewById(R.id.dashboardSyncText);
        offlineModeBubble = fragmentView.findViewById(R.id.dashboardOfflineModeBubble);
        checkUnavailable = fragmentView.findViewById(R.id.dashboardCheckUnavailable);
        offlineModeText = fragmentView.findViewById(R.id.dashboardOfflineModeText);
        final ImageButton hideOfflineBubbleButton = fragmentView.findViewById(R.id.dashboardOfflineModeBubbleButton);

        // The list starts collapsed, so the controls stay visible until the expand listener fires.
        groupExpanded = false;
        // The adapter reports one group only while the assignment exists and hasNoAction() is
        // false.
        adapter = new ShiftAdapter();
        shiftList.setAdapter(adapter);
        // Hide the dashboard controls while the shift group is expanded.
        shiftList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Stop rotation of the circle if still running.
                Animation animation = mainButtonBackground.getAnimation();
                // Clears the rotation only when an animation is attached and has started;
                // otherwise there is nothing to stop.
                boolean isAnimRunning = animation != null && animation.hasStarted();
                if (isAnimRunning)
                    mainButtonBackground.clearAnimation();

                // Every control around the list is made invisible rather than gone, so its space
                // is kept and the expanded shift details fill the rest.
                shiftInfoLayout.setVisibility(View.INVISIBLE);
                mainButtonBackground.setVisibility(View.INVISIBLE);
                shiftProgress.setVisibility(View.INVISIBLE);
                mainButton.setVisibility(View.INVISIBLE);
                mainButtonLayout.setVisibility(View.INVISIBLE);
                addStatusButton.setVisibility(View.INVISIBLE);
                setOfflineBubbleVisibility(View.INVISIBLE);
                setSyncVisibility(View.INVISIBLE);
                addShiftButton.setVisibility(View.INVISIBLE);
                intercomChatButton.setVisibility(View.INVISIBLE);
                checkUnavailable.setVisibility(View.INVISIBLE);
                // Set last, so applyTimeCaptureVisibility, which returns early while this is true,
                // stays off until the group collapses.
                groupExpanded = true;
            }
        });
        // Restore the dashboard controls when the shift group is collapsed.
        shiftList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Only these two buttons come back directly. The other controls return through
                // setOfflineMode and applyTimeCaptureVisibility below, and the status button
                // returns on the next header redraw.
                addShiftButton.setVisibility(View.VISIBLE);
                intercomChatButton.setVisibility(View.VISIBLE);
                // Removes the map fragment that getChildView added, once a map has loaded. A new
                // fragment is built the next time the child view is bound.
                adapter.refreshMapFragment();
                // Cleared before applyTimeCaptureVisibility runs, because that method returns
                // without restoring anything while the flag is true.
                groupExpanded = false;
                // Re-applies the stored offline mode without a reload, defaulting to 1 (online).
                // This restores the offline bubble or the sync bar as they were before expanding.
                setOfflineMode(getPrefs().getInt("PREFS_OFFLINE_MODE", 1), false);
                // Restores the main button controls, the rotation and the unavailable notice from
                // the time capture flag.
                applyTimeCaptureVisibility(timeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Adjusts the main button text size to its pressed state
        mainButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Pressed state picks the smaller pressed dimensions; otherwise the normal
                // indicator and title sizes are used. The dimensions are converted from pixels to
                // sp because setTextSize takes sp values.
                if(view.isPressed()) {
                    mainButtonHeader.setTextSize(AppUtils.pxToSp(mainActivity,
                            getResources().getDimension(R.dimen.font_size_pressed)));
                    mainButtonAction.setTextSize(AppUtils.pxToSp(mainActivity,
                            getResources().getDimension(R.dimen.descriptions)));
                } else {
                    mainButtonHeader.setTextSize(AppUtils.pxToSp(mainActivity,
                            getResources().getDimension(R.dimen.indicators)));
                    mainButtonAction.setTextSize(AppUtils.pxToSp(mainActivity,
                            getResources().getDimension(R.dimen.titles)));
                }
                // Returning false lets the button's own touch handling go on, so the click
                // listener below still fires.
                return false;
            }
        });

        // Clicking on main button initiates the shift check in/out logic.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshContent();
                // Choice by action. For CHECKIN, a start at least 10,800,000 ms (3 h) away
                // switches availability instead, a started shift asks for a photo first, and
                // otherwise a WORKING check in goes out at once. Example: start 14:00 with
                // shiftTime 10:30 is 3.5 h away, so the availability request is sent.
                String action = assignment.getAction();
                if (action.contentEquals("CHECKIN")) {
                    // More than three hours before the shift start
                    if (assignment.getStartTime().getTimeInMillis() - shiftTime.getTimeInMillis() >= 10800000L)
                        fetchAssignmentStatus(getWorkerApi().isWorkerAvailable());
                    else if (assignment.isStarted())
                        takeCheckPhoto();
                    else
                        checkInWithPhoto("WORKING", null);
                } else if (action.contentEquals("CHECKOUT")) {
                    // For CHECKOUT, any code other than WORKING, such as BREAK, is ended at once
                    // with that same code. A working shift that isFinished needs a photo;
                    // otherwise a WORKING check out goes without one. Any other action switches
                    // availability.
                    if (!assignment.getCode().contentEquals("WORKING"))
                        checkOutWithPhoto(assignment.getCode(), null);
                    else if (assignment.isFinished())
                        takeCheckPhoto();
                    else
                        checkOutWithPhoto("WORKING", null);
                } else
                    fetchAssignmentStatus(getWorkerApi().isWorkerAvailable());
            }
        });

        // Add shift button opens the new job screen.
        addShiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this fragment's tag as E_PARENT_TAG, adds the new job screen under its
                // own tag and hides the toolbar while that screen is shown.
                Fragment fragment = new NewJobFragment();
                Bundle args = new Bundle();
                args.putString("E_PARENT_TAG", getTag());
                fragment.setArguments(args);
                addFragment(fragment, "DASHBOARD_NEW_JOB");
                mainActivity.setToolbarVisibility(View.GONE);
            }
        });
        // Status view on add button click
        addStatusButton.setOnClickListener((view) -> {
            // The pressed image stays while the dialog is open; the dismiss listener below puts
            // the unpressed image back.
            addStatusButton.setImageResource(R.drawable.ic20_dashboard_add_status_pressed);
            addStatusButton.setColorFilter(ContextCompat.getColor(mainActivity, R.color.secondaryColor));

            // A fresh dialog is built on each click. Each of its three rows sends a check in with
            // a non-working code and then dismisses the dialog.
            final Dialog dialog = new Dialog(mainActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dashboard_dialog_status);

            final LinearLayout breakLayout =
                    dialog.findViewById(R.id.dashboardStatusDialogBreakLayout);
            final LinearLayout standByLayout =
                    dialog.findViewById(R.id.dashboardStatusDialogStandByLayout);
            final LinearLayout travelLayout =
                    dialog.findViewById(R.id.dashboardStatusDialogTravelLayout);
            dialog.setOnDismissListener((d) -> {
                addStatusButton.setImageResource(R.drawable.ic20_dashboard_add_status_unpressed);
                addStatusButton.setColorFilter(ContextCompat.getColor(mainActivity,
                        R.color.secondaryColor));
            });

            final ImageView onABreakIcon = dialog.findViewById(R.id.on_a_break_icon);
            final ImageView standbyIcon = dialog.findViewById(R.id.stand_by_icon);
            final ImageView travellingIcon = dialog.findViewById(R.id.travelling_icon);

            final TextView breakText = dialog.findViewById(R.id.dashboardStatusDialogBreakText);
            final TextView standByText = dialog.findViewById(R.id.dashboardStatusDialogStandByText);
            final TextView travelText = dialog.findViewById(R.id.dashboardStatusDialogTravelText);

            // Break sends a check in with code BREAK and no photo. On the offline path,
            // applySyncedCheck turns that into action CHECKOUT with code BREAK, so the pause text
            // and the break icon show.
            breakLayout.setOnClickListener((v) -> {
                refreshContent();
                checkInWithPhoto("BREAK", null);
                dialog.dismiss();
            });
            // Inverts the row colours while pressed. Down and up return false so the click still
            // reaches the row; any other action, such as a move, is logged and consumed.
            breakLayout.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onABreakIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white));
                        breakLayout.setBackgroundColor(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        breakText.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
                        return false;

                    case MotionEvent.ACTION_UP:
                        onABreakIcon.setColorFilter(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        breakLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white));
                        breakText.setTextColor(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                        return false;

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected action: " + event.getAction());
                        return true;
                }
            });
            // Stand-by sends code ONCALL, which showCheckOutState maps to the stand-by icon.
            standByLayout.setOnClickListener((v) -> {
                refreshContent();
                checkInWithPhoto("ONCALL", null);
                dialog.dismiss();
            });
            // Same press colouring and event handling as the break row.
            standByLayout.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        standbyIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white));
                        standByLayout.setBackgroundColor(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        standByText.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
                        return false;

                    case MotionEvent.ACTION_UP:
                        standbyIcon.setColorFilter(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        standByLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white));
                        standByText.setTextColor(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                        return false;

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected action: " + event.getAction());
                        return true;
                }
            });
            // Travel sends code TRAVELLING, which showCheckOutState maps to the travel icon.
            travelLayout.setOnClickListener((v) -> {
                refreshContent();
                checkInWithPhoto("TRAVELLING", null);
                dialog.dismiss();
            });
            // Same press colouring and event handling as the break row.
            travelLayout.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        travellingIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.white));
                        travelLayout.setBackgroundColor(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        travelText.setTextColor(ContextCompat.getColor(mainActivity, R.color.white));
                        return false;

                    case MotionEvent.ACTION_UP:
                        travellingIcon.setColorFilter(ContextCompat.getColor(mainActivity,
                                R.color.secondaryColor));
                        travelLayout.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white));
                        travelText.setTextColor(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                        return false;

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected action: " + event.getAction());
                        return true;
                }
            });

            dialog.show();
            Display display = mainActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(new DisplayMetrics());
            // Full screen width and a fixed height of 120 dp.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(mainActivity, 120));

            int[] location = new int[2];
            addStatusButton.getLocationOnScreen(location);
            WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
            dialogParams.gravity = Gravity.BOTTOM;
            Point size = new Point();
            display.getSize(size);
            // With BOTTOM gravity, y is the gap between the dialog and the bottom edge, so the
            // dialog ends 20 dp above the button's top. Example: screen height 1920 px, button top
            // at 1600 px and 20 dp as 60 px give y = 380.
            dialogParams.y = size.y - location[1] + AppUtils.dpToPx(mainActivity, 20);
            dialog.getWindow().setAttributes(dialogParams);
        });

        //Load intercom chat when button clicked
        intercomChatButton.setOnClickListener((view) -> new IntercomHelper(mainActivity,
                locationDialog).showDialog());
        //Hide offline helper bubble
        hideOfflineBubbleButton.setOnClickListener((view) -> {
            // The bubble hides only if the preference commit succeeds. setOfflineMode then keeps
            // it hidden in offline mode until refreshShifts sets PREFS_TUTORIAL_OFFLINE back to
            // true after an online refresh.
            if (getPrefs().edit().putBoolean("PREFS_TUTORIAL_OFFLINE", false).commit())
                setOfflineBubbleVisibility(View.INVISIBLE);
        });

        return fragmentView;
    }

    @Override
    public void onPause() {
        // Cancels only the latest request and database task, since each new one overwrites these
        // fields. Server callbacks also check isAdded before touching views.
        if (pendingCall != null)
            pendingCall.cancel(true);
        if (pendingDbTask != null)
            pendingDbTask.cancel(true);

        // Collapses the single group and removes the map fragment, so the list reopens collapsed.
        if (adapter != null) {
            shiftList.collapseGroup(0);
            adapter.refreshMapFragment();
        }
        // Stops the periodic refresh while paused; onResume starts a new cycle through
        // refreshShifts.
        refreshTimer.cancel();
        resetActivityState();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        // Only request code 82 leads back into the photo step; results for any other code are only
        // logged.
        if (requestCode == 82) {
            // An empty result array counts as a denial, as does any first result other than
            // granted.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                takeCheckPhoto();
            } else {
                showSnackBar("", getString(R.string.snack_bar_camera_permission_required),
                        Snackbar.LENGTH_SHORT, R.color.red, null);
                resetActivityState();
            }
        } else
            Log.e(ErrorReporter.getStepTag(), "Req code: " + requestCode + " ::permission: " + Arrays.toString(permissions));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the camera resumes the fragment. The flag set by takeCheckPhoto skips
        // that one refresh and clears itself; every other resume refreshes with refreshContent and
        // without keeping the confirmed flag.
        if (!cameraPending) {
            //refresh content
            refreshShifts(true, false);
        } else
            cameraPending = false;
    }

    /**
     * Location settings allow user to navigate to settings screen, so he can grant permission.
     */
    private void showLocationSettingsDialog() {
        // Replaces whatever dialog holds the shared slot, including a warning dialog.
        if (locationDialog != null && locationDialog.isShowing())
            locationDialog.dismiss();

        // Opens this app's details page in system settings, where the location permission can be
        // granted.
        View.OnClickListener settingsListener = (v) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        };
        View.OnClickListener noThanksListener =
                (v) -> locationDialog.dismiss();

        locationDialog = AppUtils.createTwoButtonDialog(mainActivity,
                getString(R.string.enable_location_access),
                getString(R.string.need_enable_location_permission),
                getString(R.string.settings), getString(R.string.no_thanks),
                settingsListener, noThanksListener).createDialog();
        // Not cancelable, so only its two buttons act on it.
        locationDialog.setCancelable(false);
        locationDialog.show();
    }

    /**
     * Restores the main controls after an offline sync has stopped, then hands on to the listener of
     * the check that waited for the sync.
     */
    private void resetAfterSync(OnSyncFinishedListener onSyncFinishedListener) {
        // Runs when a sync stops early. Offline mode 0 with a full reload reloads the assignment
        // from the database and redraws the header. syncing is left true, and the waiting listener
        // reads it to queue its own check instead of sending it.
        resetActivityState();
        mainButtonProgress.setVisibility(View.INVISIBLE);
        setOfflineMode(0, true);
        mainButton.setEnabled(true);
        addStatusButton.setEnabled(true);
        restartRefreshTimer();
        if (onSyncFinishedListener != null)
            onSyncFinishedListener.onSyncFinished();
    }

    /**
     * Checks if fine location permission is present
     * @return true if is granted
     */
    private boolean hasFineLocationPermission() {
        // Read at send time and stored as a string in each check and log row.
        return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles error from server in reference to invalid grant(refresh token)
     */
    private void showInvalidGrantError() {
        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
        logout();
    }

    /**
     * Shows the "available" state for worker.
     */
    private void showAvailableState() {
        // Stores the available flag, which the main button later passes to fetchAssignmentStatus.
        getWorkerApi().setWorkerAvailable(true);

        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_available);
        startMainButtonAnimation();
        setMainButtonText(R.string.dashboard_main_button_header_be,
                R.string.dashboard_main_button_available_text, R.style.PrimaryColorIndicator, R.style.PrimaryColorTitle);
        shiftProgress.setProgress(0);
    }

    /**
     * Check-out state; the background, texts and icon follow the assignment's status code.
     */
    private void showCheckOutState() {
        String code = assignment.getCode();

        if (code.contentEquals("WORKING")) {
            mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_out);
            setMainButtonText(R.string.dashboard_main_button_header_to,
                    R.string.dashboard_main_button_check_out_text, R.style.GreenIndicator, R.style.GreenTitle);
            mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_working_thumbnail);
        } else {
            // Any code other than WORKING is treated as a paused status: resume background with
            // the pause text. Codes other than the three below keep whatever icon was set before.
            mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_resume);
            setMainButtonText(R.string.dashboard_main_button_header_to,
                    R.string.dashboard_main_button_pause_text, R.style.GreenIndicator, R.style.GreenTitle);
            if (code.contentEquals("BREAK"))
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_break_thumbnail);
            else if (code.contentEquals("ONCALL"))
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_stand_by_thumbnail);
            else if (code.contentEquals("TRAVELLING"))
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_travel_thumbnail);
        }

        // The progress value is scaled by 100 and the ring shows the remainder. Example: 0.25
        // becomes 25, so the ring is set to 75. The rotation starts only at exactly 1.0 and is
        // cleared at any other value.
        float shiftProgressFloat = assignment.getProgress(shiftTime);
        int shiftProgressInt = (int) (shiftProgressFloat * 100);
        shiftProgress.setProgress(100 - shiftProgressInt);
        if (shiftProgressFloat == 1.0f)
            startMainButtonAnimation();
        else
            mainButtonBackground.clearAnimation();
    }

    /**
     * Late state: the late background with the rotation, grey check-in text and the working icon.
     */
    private void showLateState() {
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_late);
        startMainButtonAnimation();
        setMainButtonText(R.string.dashboard_main_button_header_to,
                R.string.dashboard_main_button_check_in_text, R.style.GreyIndicator, R.style.GreyTitle);
        mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_working_thumbnail);
        shiftProgress.setProgress(0);
    }

    /**
     * Handles the response of the worker availability check.
     * @param isWorkerAvailableCall - shows the unavailable state when the server is unreachable
     * @param resultStatus - result code
     * @param message - server response
     */
    private void handleCheckInResponse(boolean isWorkerAvailableCall, int resultStatus, String message) {
        // Handles the availability answers requested by updateShiftHeader; the flag is true only
        // on the no-shift path. Returns before any view work once the fragment is detached.
        if (!isAdded()) return;

        switch (resultStatus) {
            // Statuses -1 and 2 switch to offline mode 0 without a reload, and only the no-shift
            // call also shows the unavailable state.
            case -1:
            case 2:
                setOfflineMode(0, false);
                if (isWorkerAvailableCall)
                    showUnavailableState();
                break;

            case 1:
                showInvalidGrantError();
                break;

            // Status 3 switches to online mode and reads the boolean results field. Any parse
            // failure is logged, reported and counted as unavailable.
            case 3:
                setOfflineMode(1, false);
                boolean result;

                try {
                    JSONObject obj = new JSONObject(message);
                    result = obj.getBoolean("results");
                } catch (Exception e) {
                    Log.e(ErrorReporter.getStepTag(), "Error! Parsing json from isWorkerAvailable", e);
                    ErrorReporter.logException(e);
                    result = false;
                }

                if(result)
                    showAvailableState();
                else
                    showUnavailableState();
                break;

            case 4:
                openUpgradeRequired();
                break;

            default:
                Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + resultStatus);
                Log.e(ErrorReporter.getStepTag(), "Unexpected response: " + message);
                showSnackBar(getString(R.string.error), getString(R.string.bad_response), Snackbar.LENGTH_SHORT,
                        R.color.red, null);
        }
    }

    /**
     * Checks in with the current time and last known location.
     */
    private void checkInWithPhoto(String status, Bitmap bitmap) {
        // Uses the current device time and the last known location. The live request passes null
        // where synced checks pass their stored time, and only the offline save subtracts
        // PREFS_TIME_OFFSET from this time.
        checkInRecord(new Date(System.currentTimeMillis()), mainActivity.getLastLocation(), status,
                bitmap);
    }

    /**
     * Switch between offline modes for user
     * @param mode - offline mode: 0 offline, 1 online, 2 synchronizing
     * @param fullReload - refresh flag
     */
    private void setOfflineMode(int mode, boolean fullReload) {
        // Committed at once, so the collapse listener and later calls read the new mode.
        getPrefs().edit().putInt("PREFS_OFFLINE_MODE", mode).commit();
        switch (mode) {
            // Offline: the bubble shows unless PREFS_TUTORIAL_OFFLINE was turned off (it defaults
            // to shown), and the sync bar is hidden.
            case 0:
                setOfflineBubbleVisibility(!getPrefs().getBoolean("PREFS_TUTORIAL_OFFLINE", true) ?
                        View.INVISIBLE : View.VISIBLE);
                setSyncVisibility(View.INVISIBLE);
                break;

            case 1:
                setOfflineBubbleVisibility(View.INVISIBLE);
                setSyncVisibility(View.INVISIBLE);
                break;

            // Synchronizing: the sync bar shows in place of the bubble.
            case 2: {
                setOfflineBubbleVisibility(View.INVISIBLE);
                setSyncVisibility(View.VISIBLE);
                break;
            }
            default:
                Log.e(ErrorReporter.getStepTag(), "Unsupported offline mode: " + mode);
        }

        // With fullReload, the assignment is reloaded from the database and the header is redrawn
        // with device time minus PREFS_TIME_OFFSET. Example: device 10:05:00 with an offset of
        // 300,000 ms draws the header for 10:00:00.
        if (fullReload)
            pendingDbTask =
                    getNetworkHelper().loadAssignments((ok, result) -> {
                        Calendar now = Calendar.getInstance();
                        now.setTimeInMillis(System.currentTimeMillis()
                                - getPrefs().getLong("PREFS_TIME_OFFSET", 0));
                        if (ok) {
                            // After a database load, the time capture flag is taken from the
                            // stored assignment's isCanceled(), the same way applySyncedCheck does
                            // it.
                            assignment = AppUtils.toAssignmentInfo((Assignment) result);
                            timeCaptureEnabled = assignment.isCanceled();
                        } else {
                            // On failure the current assignment is kept but set to NO_ACTION, so
                            // the redraw below falls into updateShiftHeader's no-shift branch.
                            Log.e(ErrorReporter.getStepTag(), "DB Error! current assignment could not be loaded");
                            if (assignment != null)
                                assignment.setAction("NO_ACTION");
                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                    getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                                    R.color.yellow, null);
                        }
                        // Redraws on both outcomes.
                        updateShiftHeader(now);
                    });
    }

    /**
     * A single-button warning; unlike the location settings dialog it can be cancelled.
     */
    private void showWarningDialog(final String message) {
        if (locationDialog != null && locationDialog.isShowing())
            locationDialog.dismiss();

        View.OnClickListener cancelListener =
                (v) -> locationDialog.dismiss();
        locationDialog = AppUtils.createSingleButtonDialog(
                getActivity(),
                getString(R.string.warning),
                message,
                cancelListener).createDialog();
        locationDialog.setCancelable(true);
        locationDialog.show();
    }

    /**
     * Checks out the worker.
     */
    private void checkOutRecord(Date time, final Location location, final String status,
                                final Bitmap pic) {
        // The live path needs a connection and an empty offline queue. Without a connection, the
        // check goes straight into the queue with its original time.
        if (AppUtils.isNetworkConnected(mainActivity))
            getNetworkHelper().loadOfflineChecks((ok, result) -> {
                if (ok) {
                    List<OfflineCheck> checks = (List<OfflineCheck>) result;
                    if (checks.isEmpty()) {
                        // Built once and reused for the request; the log row below carries no
                        // picture.
                        final byte[] pictureBytes = pic != null ? AppUtils.toJpegBytes(pic) : null;
                        final String locationAccuracy =
                                location == null ? "0" : String.valueOf(location.getAccuracy());
                        final boolean locationPermission = hasFineLocationPermission();

                        // Permission is captured once, so the log row records the same value that
                        // was sent.
                        pendingCall = getWorkerApi()
                                .requestStatusUpdate(assignment.getTitle(), location, status, null, pictureBytes,
                                        locationAccuracy, locationPermission,
                                        (resultStatus, message) -> {
                                            // When detached, only the activity state is reset;
                                            // nothing is logged or shown.
                                            if (!isAdded()) {
                                                resetActivityState();
                                                return;
                                            }

                                            // The ONLINE log row is written first, and the server
                                            // result is handled only inside its callback. A failed
                                            // log write shows the soft-error snackbar and skips
                                            // the switch.
                                            getNetworkHelper().saveLog(
                                                    new OfflineCheck(assignment.getTitle(),
                                                            assignment.getSubtitle(),
                                                            "CHECKOUT",
                                                            status, time, location, locationAccuracy,
                                                            null, String.valueOf(locationPermission),
                                                            timeCaptureEnabled),
                                                    "ONLINE", message,
                                                    (ok1, result1) -> {
                                                        if (ok1) {
                                                            //check response code
                                                            switch (resultStatus) {
                                                                case -1:
                                                                case 2:
                                                                    // Statuses -1 and 2 switch to offline mode and queue
                                                                    // this same check with its original time, so the
                                                                    // next sync sends it.
                                                                    setOfflineMode(0, false);
                                                                    saveOfflineCheckOut(status, pic, time, location);
                                                                    getWorkerApi().logDebug(ErrorReporter.getStepTag(), message);
                                                                    break;

                                                                case 1:
                                                                    showInvalidGrantError();
                                                                    break;

                                                                case 4:
                                                                    openUpgradeRequired();
                                                                    break;

                                                                case 3:
                                                                    // Status 3: the snackbar shows only for a WORKING
                                                                    // check out outside a sync, a missing location adds
                                                                    // a warning, and the reload keeps the confirmed
                                                                    // flag.
                                                                    if (!syncing
                                                                            && status.contentEquals(
                                                                            "WORKING"))
                                                                        showSnackBar(getString(
                                                                                R.string.snack_bar_agency_notified),
                                                                                getString(R.string.snack_bar_check_out_completed),
                                                                                Snackbar.LENGTH_SHORT,
                                                                                R.color.Magenta, null);

                                                                    if (location == null)
                                                                        showWarningDialog(getString(R.string.agency_cannot_verify_location));
                                                                    //reload
                                                                    refreshShifts(true, true);
                                                                    break;

                                                                default:
                                                                    Log.e(ErrorReporter.getStepTag(),
                                                                            "Unexpected code: "
                                                                                    + resultStatus);
                                                                    Log.e(ErrorReporter.getStepTag(),
                                                                            "Unexpected response: "
                                                                                    + message);
                                                                    showSnackBar(getString(R.string.error),
                                                                            getString(R.string.bad_response),
                                                                            Snackbar.LENGTH_SHORT, R.color.red,
                                                                            null);
                                                            }
                                                        } else
                                                            //soft error
                                                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                                                    getString(R.string.snack_bar_db_error_online_check_out),
                                                                    Snackbar.LENGTH_SHORT, R.color.red, null);
                                                    });
                                            // Runs as soon as the log write has started, without
                                            // waiting for its callback.
                                            resetActivityState();
                                        });
                    } else
                        // A sync that stops early leaves syncing on: this check then waits in the
                        // offline queue behind the others.
                        syncOfflineChecks(checks, 1, () -> {
                            // Runs after the queue sync. If the sync stopped early (syncing still
                            // true), this check is queued behind the others; otherwise it is
                            // retried through checkOutWithPhoto, which takes a new device time and
                            // the last location instead of the original ones.
                            if (syncing)
                                saveOfflineCheckOut(status, pic, time, location);
                            else
                                checkOutWithPhoto(status, pic);
                        });
                } else {
                    //fatal error
                    Log.e(ErrorReporter.getStepTag(), "DB Error! Check action could not get checks");
                    // The queue could not be read, so nothing is sent or queued.
                    showSnackBar(getString(R.string.snack_bar_db_error_title),
                            getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                            R.color.red, null);
                }
            });
        else
            saveOfflineCheckOut(status, pic, time, location);
    }

    /**
     * Handles the response of an availability change request.
     * @param isWorkerAvailableCall - true when the worker was available before the request
     * @param resultStatus -result code
     * @param message - server response
     */
    private void handleCheckOutResponse(boolean isWorkerAvailableCall, int resultStatus, String message) {
        // Handles the result of fetchAssignmentStatus; the flag holds the availability from before
        // the request.
        if (isAdded()) {
            switch (resultStatus) {
                case -1:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            message, Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    break;

                case 1:
                    showInvalidGrantError();
                    break;

                // Status 2 switches to offline with a full database reload, then shows the server
                // message.
                case 2:
                    setOfflineMode(0, true);
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            message, Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    break;

                // Status 3 flips availability and switches to online mode. Example: available
                // before the request gives the unavailable state; unavailable before gives the
                // notified snackbar and the available state.
                case 3:
                    if (isWorkerAvailableCall) {
                        setOfflineMode(1, false);
                        showUnavailableState();
                    } else {
                        showSnackBar(getString(R.string.snack_bar_agency_notified),
                                getString(R.string.snack_bar_availability_text), Snackbar.LENGTH_SHORT,
                                R.color.primaryColor, null);
                        setOfflineMode(1, false);
                        showAvailableState();
                    }
                    break;

                case 4:
                    openUpgradeRequired();
                    break;

                default:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            message, Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + resultStatus);
                    Log.e(ErrorReporter.getStepTag(), "Unexpected response: " + message);
            }
        }

        // Reset even when the fragment is detached.
        resetActivityState();
    }

    /**
     * Saves a pending check out in database
     * @param status - current code
     * @param pic - photo
     */
    private void saveOfflineCheckOut(String status, Bitmap pic, Date time, Location location) {
        // Queues a check out locally; saveOfflineCheckIn repeats these steps with CHECKIN.
        getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Offline check out");
        resetActivityState();
        byte[] pictureBytes = pic != null ? AppUtils.toJpegBytes(pic) : null;
        // Shifts device time to server time by the stored offset. Example: a check at device
        // 10:07:00 with an offset of 300,000 ms is stored as 10:02:00, and that stored time is
        // what a later sync sends.
        Date offsetDate = new Date(time.getTime() - getPrefs().getLong("PREFS_TIME_OFFSET", 0));
        final String locationAccuracy =
                location == null ? "0" : String.valueOf(location.getAccuracy());
        // The queued row keeps the JPEG bytes; the log row below has none.
        OfflineCheck check =
                new OfflineCheck(assignment.getTitle(), assignment.getSubtitle(), "CHECKOUT",
                        status, offsetDate, location, locationAccuracy, pictureBytes,
                        String.valueOf(hasFineLocationPermission()), timeCaptureEnabled);

        //insert data to offline table, then proceed with adding to tracking table
        getNetworkHelper().saveOfflineCheck(check, (ok, result) -> {
            // The OFFLINE log row records whether the queue insert succeeded; a failed log write
            // only shows a snackbar.
            String offlineCheckStatus = ok ? "SUCCESS" : "DATABASE_ERROR";
            getNetworkHelper().saveLog(new OfflineCheck(assignment.getTitle(),
                            assignment.getSubtitle(),
                            "CHECKOUT",
                            status,
                            offsetDate,
                            location,
                            locationAccuracy,
                            null,
                            String.valueOf(hasFineLocationPermission()),
                            timeCaptureEnabled),
                    "OFFLINE", offlineCheckStatus, (ok1, result1) -> {
                        if (!ok1) //soft error
                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                    getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                                    R.color.yellow, null);
                    });
            // Called right after the log write starts, without waiting for it. A failed insert
            // reloads the screen instead of applying the check.
            onOfflineSaved(ok, check, offsetDate);
        });
    }

    /**
     * Checks out for the active assignment.
     *
     * @param code   Status code of the check out
     * @param bitmap Picture.
     */
    private void checkOutWithPhoto(String code, Bitmap bitmap) {
        // Uses the current device time and the last known location, like checkInWithPhoto.
        checkOutRecord(new Date(System.currentTimeMillis()), mainActivity.getLastLocation(), code,
                bitmap);
    }

    /**
     * Checks in the worker.
     */
    private void checkInRecord(final Date time, final Location location, final String status,
                               final Bitmap pic) {
        // Same flow as checkOutRecord, with the CHECKIN log action, the logged request variant and
        // the check-in snackbar text.
        if (AppUtils.isNetworkConnected(mainActivity))
            getNetworkHelper().loadOfflineChecks((ok, result) -> {
                if (ok) {
                    List<OfflineCheck> checks = (List<OfflineCheck>) result;
                    if (checks.isEmpty()) {
                        final byte[] pictureBytes = pic != null ? AppUtils.toJpegBytes(pic) : null;
                        final String locationAccuracy =
                                location == null ? "0" : String.valueOf(location.getAccuracy());

                        // Check ins use requestStatusUpdateLogged and check outs
                        // requestStatusUpdate; syncOfflineChecks makes the same choice for queued
                        // rows.
                        pendingCall = getWorkerApi()
                                .requestStatusUpdateLogged(assignment.getTitle(), location, status, null, pictureBytes,
                                        locationAccuracy, hasFineLocationPermission(),
                                        (resultStatus, message) -> {
                                            if (!isAdded()) {
                                                resetActivityState();
                                                return;
                                            }

                                            getNetworkHelper().saveLog(
                                                    new OfflineCheck(assignment.getTitle(),
                                                            assignment.getSubtitle(),
                                                            "CHECKIN",
                                                            status, time, location, locationAccuracy,
                                                            null, String.valueOf(hasFineLocationPermission()),
                                                            timeCaptureEnabled),
                                                    "ONLINE", message,
                                                    (ok1, result1) -> {
                                                        if (ok1) {
                                                            //check response code
                                                            switch (resultStatus) {
                                                                case -1:
                                                                case 2:
                                                                    setOfflineMode(0, false);
                                                                    // Statuses -1 and 2 queue the check in with its
                                                                    // original time.
                                                                    saveOfflineCheckIn(status, pic, time, location);
                                                                    getWorkerApi().logDebug(ErrorReporter.getStepTag(), message);
                                                                    break;

                                                                case 1:
                                                                    showInvalidGrantError();
                                                                    break;

                                                                case 4:
                                                                    openUpgradeRequired();
                                                                    break;

                                                                case 3:
                                                                    if (!syncing && status.contentEquals("WORKING"))
                                                                        showSnackBar(getString(R.string.snack_bar_agency_notified),
                                                                                getString(R.string.snack_bar_check_in_completed),
                                                                                Snackbar.LENGTH_SHORT, R.color.Magenta,
                                                                                null);

                                                                    if (location == null)
                                                                        showWarningDialog(getString(R.string.agency_cannot_verify_location));
                                                                    //reload
                                                                    refreshShifts(true, true);
                                                                    break;

                                                                default:
                                                                    Log.e(ErrorReporter.getStepTag(),
                                                                            "Unexpected code: "
                                                                                    + resultStatus);
                                                                    Log.e(ErrorReporter.getStepTag(),
                                                                            "Unexpected response: "
                                                                                    + message);
                                                                    showSnackBar(getString(R.string.error),
                                                                            getString(R.string.bad_response),
                                                                            Snackbar.LENGTH_SHORT, R.color.red,
                                                                            null);
                                                            }
                                                        } else//soft error
                                                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                                                    getString(R.string.snack_bar_db_error_online_check_in),
                                                                    Snackbar.LENGTH_SHORT, R.color.red, null);
                                                    });
                                            resetActivityState();
                                        });
                    } else
                        // A sync that stops early leaves syncing on: this check then waits in the
                        // offline queue behind the others.
                        syncOfflineChecks(checks, 1, () -> {
                            // The same choice as the check out listener: queue the check if the
                            // sync stopped early, otherwise retry with a fresh time and location.
                            if (syncing)
                                saveOfflineCheckIn(status, pic, time, location);
                            else
                                checkInWithPhoto(status, pic);
                        });
                } else //fatal error
                    showSnackBar(getString(R.string.snack_bar_db_error_title),
                            getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                            R.color.red, null);
            });
        else
            saveOfflineCheckIn(status, pic, time, location);
    }

    /**
     * Shows/hides offline bubble
     * @param visibility - visibility state
     */
    private void setOfflineBubbleVisibility(final int visibility) {
        offlineModeBubble.setVisibility(visibility);
        offlineModeText.setVisibility(visibility);
    }

    /**
     * The worker API's current assignment replaces the local one. The confirmed flag is carried
     * over explicitly, then the copy is written to the database.
     */
    private void reloadAssignment(final boolean isConfirmed) {
        // Takes the worker API's current job and overrides its confirmed state with the value
        // passed in.
        assignment = getWorkerApi().getCurrentJob();
        // Set previous assignment state to current one.
        assignment.setConfirmed(isConfirmed);
        // Insert assignment to db.
        getNetworkHelper().saveAssignment(AppUtils.toExternalJob(assignment), (ok, result) -> {
            // A failed write starts another refresh without refreshContent.
            if (!ok) {
                // Fatal error.
                Log.e(ErrorReporter.getStepTag(), "DB Error! Current assignment could not be updated");
                refreshShifts(false, false);
            }
        });
    }

    /**
     * keepRefreshFlag runs refreshContent first. keepConfirmedFlag keeps an unchanged shift
     * confirmed; it is used after a live check succeeds and after a sync that had no listener
     * finishes.
     */
    private void refreshShifts(final boolean keepRefreshFlag, final boolean keepConfirmedFlag) {
        if (keepRefreshFlag)
            refreshContent();

        // The queue comes first: queued checks are synced before any server refresh, and a failed
        // queue read counts as an empty queue.
        pendingDbTask = getNetworkHelper().loadOfflineChecks((ok3, result) -> {
            List<OfflineCheck> checks = ok3 ? (List<OfflineCheck>) result : new ArrayList<>();
            // With queued checks, no server refresh runs now. The sync starts without a listener,
            // so when the queue empties it calls refreshShifts(true, true).
            if (checks.isEmpty())
                pendingCall = getWorkerApi().requestCode25((resultStatus, message) -> {
                    // Nothing is touched once the fragment is detached.
                    if (!isAdded())
                        return;

                    // Only status 3 continues past the switch; every other status returns. -1 and
                    // 2 reset first, and 2 also reloads offline.
                    switch (resultStatus) {
                        case -1:
                            Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                                    getString(R.string.snack_bar_login_error_message), Snackbar.LENGTH_SHORT,
                                    R.color.yellow, null);
                            resetActivityState();
                            return;

                        case 1:
                            // Refresh token invalid - logout and call intro activity.
                            showInvalidGrantError();
                            return;

                        case 2:
                            setOfflineMode(0, true);
                            resetActivityState();
                            return;

                        case 4:
                            openUpgradeRequired();
                            return;

                        default:
                            Log.e(ErrorReporter.getStepTag(),
                                    "Unexpected code: " + resultStatus);
                            Log.e(ErrorReporter.getStepTag(),
                                    "Unexpected response: " + message);
                            showSnackBar(getString(R.string.error), getString(R.string.bad_response),
                                    Snackbar.LENGTH_SHORT, R.color.red, null);
                            return;

                        case 3:
                            break;
                    }

                    // Status 3 carries a JSON array whose first element describes the assignment.
                    // timeCaptureEnabled becomes true when that field is the string 1 or is
                    // missing, and false for any other value.
                    JsonObject assignmentObject =
                            AppUtils.parseJsonArray(message).get(0).getAsJsonObject();
                    // Update time capture flags.
                    if (assignmentObject.has("timeCaptureEnabled"))
                        timeCaptureEnabled = "1".equals(assignmentObject.has(
                                "timeCaptureEnabled") ? assignmentObject.get("timeCaptureEnabled")
                                .getAsString() : "");
                    else
                        timeCaptureEnabled = true;
                    // The string copy stored here is what applyTimeCaptureVisibility reads for
                    // control visibility.
                    AppUtils.putStringPref(getPrefs(), "timeCaptureEnabled", String
                            .valueOf(timeCaptureEnabled));
                    applyTimeCaptureVisibility(timeCaptureEnabled ? View.VISIBLE :
                            View.INVISIBLE);
                    // The settings dialog opens only while fine location is not granted and the
                    // server sets isShowingLocationAlert to 1.
                    if (!hasFineLocationPermission() && assignmentObject.has(
                            "isShowingLocationAlert") && assignmentObject.get("isShowingLocationAlert")
                            .getAsInt() == 1)
                        showLocationSettingsDialog();
                    // Online mode without a reload, since the database load below redraws. The
                    // offset is then stored as device minus server time; device 10:05:00 and
                    // server 10:00:00 give 300,000 ms, which offline saves subtract. The tutorial
                    // bubble is turned back on.
                    setOfflineMode(1, false);

                    //update time difference between device and server and enable helper bubble
                    getPrefs().edit().putLong("PREFS_TIME_OFFSET",
                            System.currentTimeMillis() - getWorkerApi().getServerTime().getTimeInMillis())
                            .putBoolean("PREFS_TUTORIAL_OFFLINE", true).commit();

                    // Checks whether the stored assignment is still the worker API's current job.
                    pendingDbTask = getNetworkHelper().loadAssignments((ok2, result2) -> {
                        if (ok2) {
                            AssignmentInfo current = getWorkerApi().getCurrentJob();

                            // No stored row, or a current job without a title or start time:
                            // reload unconfirmed.
                            if (result2 == null || current.getTitle() == null ||
                                    current.getStartTime() == null)
                                reloadAssignment(false);
                            else { //check if current assignment refreshed
                                AssignmentInfo newAssignment = AppUtils.toAssignmentInfo((Assignment) result2);

                                // A different title or start time means a new shift, so
                                // confirmation resets. Example: stored 09:00 and current 10:00
                                // reload unconfirmed; both at 09:00 with the same title keep
                                // confirmation, forced true by keepConfirmedFlag or taken from the
                                // stored row.
                                if (newAssignment.getTitle() == null ||
                                        newAssignment.getStartTime() == null ||
                                        !newAssignment.getTitle().contentEquals(
                                                current.getTitle()) ||
                                        !newAssignment.getStartTime().getTime().equals(
                                                current.getStartTime().getTime()))
                                    reloadAssignment(false);
                                else {
                                    if (keepConfirmedFlag)
                                        reloadAssignment(true);
                                    else
                                        reloadAssignment(newAssignment.isConfirmed());
                                }
                            }
                            // The header uses the worker API's server time, not the device
                            // clock.
                            updateShiftHeader(getWorkerApi().getServerTime());
                        } else {
                            //fatal error
                            Log.e(ErrorReporter.getStepTag(),
                                    "DB Error! current assignment could not be loaded");
                            // On a database failure the assignment is set to NO_ACTION, so the
                            // header shows no shifts.
                            assignment.setAction("NO_ACTION");
                            updateShiftHeader(getWorkerApi().getServerTime());
                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                    getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                                    R.color.yellow, null);
                        }
                    });
                    // Runs once the database load has started, before its callback.
                    resetActivityState();
                });
            else
                syncOfflineChecks(checks, 1, null);
        });
    }

    /**
     * Saves a pending check in in database
     */
    private void saveOfflineCheckIn(String status, Bitmap pic, Date time, Location location) {
        // Same steps as saveOfflineCheckOut with CHECKIN: offset time, a queued row with the
        // picture, an OFFLINE log row without it, then onOfflineSaved.
        getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Offline check in");
        resetActivityState();
        byte[] pictureBytes = pic != null ? AppUtils.toJpegBytes(pic) : null;
        Date offsetDate = new Date(time.getTime() - getPrefs().getLong("PREFS_TIME_OFFSET", 0));
        final String locationAccuracy =
                location == null ? "0" : String.valueOf(location.getAccuracy());
        OfflineCheck check =
                new OfflineCheck(assignment.getTitle(), assignment.getSubtitle(), "CHECKIN",
                        status, offsetDate, location, locationAccuracy, pictureBytes,
                        String.valueOf(hasFineLocationPermission()), timeCaptureEnabled);

        //insert data to offline table, then proceed with adding to tracking table
        getNetworkHelper().saveOfflineCheck(check, (ok, result) -> {
            String offlineCheckStatus = ok ? "SUCCESS" : "DATABASE_ERROR";
            getNetworkHelper().saveLog(new OfflineCheck(assignment.getTitle(),
                            assignment.getSubtitle(),
                            "CHECKIN",
                            status,
                            offsetDate,
                            location,
                            locationAccuracy,
                            null,
                            String.valueOf(hasFineLocationPermission()),
                            timeCaptureEnabled),
                    "OFFLINE", offlineCheckStatus, (ok1, result1) -> {
                        if (!ok1) {
                            showSnackBar(getString(R.string.snack_bar_db_error_title),
                                    getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                                    R.color.yellow, null);
                        }
                    });
            onOfflineSaved(ok, check, offsetDate);
        });
    }

    /**
     * Redraws the header and main button for the given time: server time after an online refresh,
     * or offset device time after a database reload.
     */
    private void updateShiftHeader(Calendar dbCalendar) {
        shiftTime = dbCalendar;
        // Every redraw restarts the 60-second countdown.
        restartRefreshTimer();
        // Removes the map fragment before notifying the adapter; getChildView adds a new one if
        // the child is showing.
        adapter.refreshMapFragment();
        adapter.notifyDataSetChanged();

        String action = assignment.getAction();
        // True while the device clock has not reached the end time. A CHECKIN assignment past its
        // end therefore falls into the no-shift branch.
        boolean isAssignmentFinished = Calendar.getInstance().before(assignment.getEndTime());

        // Example with start 14:00: at 10:30, 3.5 h ahead, the countdown shows and availability is
        // requested. At 14:20 unconfirmed, the late state shows 20 minutes since start. At 12:00,
        // or at 14:20 when confirmed, the check-in state shows.
        if (action.contentEquals("CHECKIN") && isAssignmentFinished) {
            // More than three hours before the shift start
            if (assignment.getStartTime().getTimeInMillis() - dbCalendar.getTimeInMillis() >= 10800000L) {
                shiftInfoHeader.setText(getString(R.string.dashboard_header_next_shift));
                shiftInfoText.setText(assignment.formatTimeUntilStart(dbCalendar));
                shiftInfoText.setTextColor(AppUtils.getColorCompat(mainActivity, R.color.DeepGrey));

                // The false flag keeps the unavailable state from showing on -1 or 2, since a
                // shift is still ahead.
                pendingCall =
                        getWorkerApi().requestCode18((offlineMode, reason) -> handleCheckInResponse(false, offlineMode, reason));
            } else if (dbCalendar.getTime().after(assignment.getStartTime().getTime()) && !assignment.isConfirmed()) {
                shiftInfoHeader.setText(getString(R.string.dashboard_header_late));
                shiftInfoText.setText(assignment.formatTimeSinceStart(dbCalendar));
                shiftInfoText.setTextColor(AppUtils.getColorCompat(mainActivity, R.color.red));
                showLateState();
            } else {
                shiftInfoHeader.setText(getString(R.string.dashboard_header_next_shift));
                shiftInfoText.setText(assignment.formatTimeUntilStart(dbCalendar));
                shiftInfoText.setTextColor(AppUtils.getColorCompat(mainActivity, R.color.DeepGrey));

                showCheckInState();
            }
        } else if (action.contentEquals("CHECKOUT")) {
            // After the end time the header says the shift has ended, with no countdown; the
            // button still shows the check-out state.
            if (dbCalendar.getTime().after(assignment.getEndTime().getTime())) {
                shiftInfoHeader.setText(getString(R.string.dashboard_header_ended_shift));
                shiftInfoText.setText("");
            } else {
                shiftInfoHeader.setText(getString(R.string.dashboard_header_ending_shift));
                shiftInfoText.setText(assignment.formatTimeUntilEnd(dbCalendar));
            }
            shiftInfoText.setTextColor(AppUtils.getColorCompat(mainActivity, R.color.DeepGrey));
            showCheckOutState();
        } else {
            // No usable action: a blank assignment replaces the current one, and availability is
            // requested with the flag that shows unavailable on -1 or 2.
            assignment = new AssignmentInfo(mainActivity);
            //no more tasks
            shiftInfoHeader.setText(getString(R.string.dashboard_header_no_shifts));
            shiftInfoText.setText("");

            pendingCall = getWorkerApi().requestCode18((responseCode, message) ->
                    handleCheckInResponse(true, responseCode, message));
        }

        // The status button shows only with the list collapsed, action CHECKOUT and code WORKING.
        // The action tested is the one read at the top, before the no-shift branch could replace
        // the assignment.
        addStatusButton.setVisibility(shiftList.isGroupExpanded(0) || !action.contentEquals("CHECKOUT") ||
                !assignment.getCode().contentEquals("WORKING") ? View.INVISIBLE : View.VISIBLE);
        applyTimeCaptureVisibility(timeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);
        resetActivityState();
    }

    /**
     * Applies the effect of an offline check once it has been saved locally.
     *
     * @param offlineCheck offline check that has been saved.
     * @param boundaryTme time of the saved check.
     */
    private void applySyncedCheck(final OfflineCheck offlineCheck, final Date boundaryTme) {
        // Update views
        setOfflineMode(0, false);
        // Offline mode 0 without a reload, because the assignment is updated here in memory.
        restartRefreshTimer();

        // Display buttons to state respective to local assignment
        timeCaptureEnabled = assignment.isCanceled();
        // The time capture flag comes from the stored assignment; with it off, only the save and
        // the status button below run.
        applyTimeCaptureVisibility(timeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);
        if (timeCaptureEnabled) {
            // The state follows from the saved check. CHECKIN with BREAK gives action CHECKOUT
            // with code BREAK (pause text); CHECKOUT with BREAK gives CHECKOUT with code WORKING.
            // A WORKING check out before the end time returns to a confirmed check in; at or after
            // the end time there is no action.
            if (!offlineCheck.getAction().contentEquals("CHECKOUT") ||
                    !offlineCheck.getStatus().contentEquals("WORKING")) {
                // it's a checkin or non working checkout, assume checkin
                assignment.setAction("CHECKOUT");
                // The check's offset time decides between ended and ending, but the countdown is
                // measured from shiftTime.
                if (boundaryTme.after(assignment.getEndTime().getTime())) {
                    shiftInfoHeader.setText(getString(R.string.dashboard_header_ended_shift));
                    shiftInfoText.setText("");
                } else {
                    shiftInfoHeader.setText((getString(R.string.dashboard_header_ending_shift)));
                    shiftInfoText.setText(assignment.formatTimeUntilEnd(shiftTime));
                }
                shiftInfoText.setTextColor(AppUtils.getColorCompat(mainActivity, R.color.DeepGrey));
                String checkCode = offlineCheck.getAction().contentEquals("CHECKOUT") ?
                        "WORKING" : offlineCheck.getStatus();
                assignment.setCode(checkCode);
                showCheckOutState();
                // it's a working checkout
            } else if (offlineCheck.getTime().before(assignment.getEndTime().getTime())) {
                // it's a checkout before reaching the end time, assume checkin
                assignment.setConfirmed(true);
                assignment.setAction("CHECKIN");
                showCheckInState();
            } else {
                // it's after reaching the end time, assume no action
                assignment.setAction("NO_ACTION");
                adapter.notifyDataSetChanged(); // Need to remove group view.
                shiftInfoHeader.setText(getString(R.string.dashboard_header_no_shifts));
                shiftInfoText.setText("");
                showUnavailableState();
            }
        }

        // Update local assignment entry
        getNetworkHelper().saveAssignment(AppUtils.toExternalJob(assignment), (ok, result) -> {
            // Writes the changed assignment back so a later database reload sees it; a failed
            // write shows the unavailable state.
            if (ok)
                getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Current assignment updated successfully!");
            else
                showUnavailableState();
        });

        // Same rule as in updateShiftHeader: collapsed list, action CHECKOUT and code WORKING.
        addStatusButton.setVisibility(shiftList.isGroupExpanded(0) || !assignment.getAction()
                .contentEquals("CHECKOUT") ||
                !assignment.getCode().contentEquals("WORKING") ? View.INVISIBLE : View.VISIBLE);
        resetActivityState();
    }

    /**
     * Recursive. Each call removes the first check from the caller's list and sends it; the delete
     * callback then calls again with the next position, until the list is empty or a result stops
     * the run. Every caller starts at position 1.
     */
    private void syncOfflineChecks(List<OfflineCheck> checks, int currentPosition,
                                   OnSyncFinishedListener onSyncFinishedListener) {
        syncing = true;
        final int currentProgress = currentPosition;
        // Both buttons stay disabled and the spinner shows for the whole run.
        mainButton.setEnabled(false);
        mainButtonTextLayout.setVisibility(View.INVISIBLE);
        mainButtonProgress.setVisibility(View.VISIBLE);
        addStatusButton.setEnabled(false);

        //check if some unsynced checks available
        if (!checks.isEmpty()) {
            if (AppUtils.isNetworkConnected(mainActivity)) {
                //Synchronize
                OfflineCheck currentCheck = checks.remove(0);
                // Handles the result of one sync request.
                ResultCallback syncCallback = (resultStatus, message) -> {
                    if (!isAdded())
                        return;

                    // The log row is a clone stamped with the sync time (device time minus
                    // offset); the queued check keeps the time that was sent.
                    final OfflineCheck thisCheck = currentCheck.clone();
                    Date syncTime = new Date(System.currentTimeMillis() -
                            getPrefs().getLong("PREFS_TIME_OFFSET", 0));
                    thisCheck.setTime(syncTime);
                    getNetworkHelper().saveLog(thisCheck, "SYNC", message,
                            (ok, result) -> {
                                if (!ok) //soft error
                                    showSnackBar(getString(R.string.snack_bar_db_error_title),
                                            getString(R.string.snack_bar_db_error_text),
                                            Snackbar.LENGTH_SHORT, R.color.yellow, null);
                                // The status is handled after the log write, whether or not that
                                // write succeeded.
                                switch (resultStatus) {
                                    case 1:
                                        showInvalidGrantError();
                                        break;

                                    // Status 2 switches offline with a full reload, then stops
                                    // with syncing still true.
                                    case 2:
                                        setOfflineMode(0, true);
                                        resetAfterSync(onSyncFinishedListener);
                                        break;

                                    case 4:
                                        openUpgradeRequired();
                                        break;

                                    // Status 3 deletes the row, advances the ring and sends the
                                    // next check. A failed delete only shows a snackbar, and the
                                    // sync continues.
                                    case 3:
                                        getWorkerApi().logDebug(ErrorReporter.getStepTag(),
                                                "Offline check action synchronized");
                                        getNetworkHelper()
                                                .deleteOfflineCheck(currentCheck.getId(), (ok1, result1) -> {
                                                    if (!ok1) {
                                                        Log.e(ErrorReporter.getStepTag(),
                                                                "Error! The synced offline check could not be removed from DB");
                                                        showSnackBar(
                                                                getString(R.string.snack_bar_db_error_title),
                                                                getString(R.string.snack_bar_db_error_offline_check_remove),
                                                                Snackbar.LENGTH_SHORT,
                                                                R.color.yellow, null);
                                                    }
                                                    //update progress circle
                                                    float syncProgressFloat =
                                                            currentProgress / (float) (checks.size() + currentProgress) * 100;
                                                    // Progress counts checks done out of done plus
                                                    // remaining. Example with three queued: 1/(2+1)
                                                    // gives 33 after the first, 2/(1+2) gives 66 after
                                                    // the second and 3/(0+3) gives 100 after the third,
                                                    // then the empty call sets 100 again.
                                                    syncProgress.setProgress((int) syncProgressFloat);
                                                    syncOfflineChecks(checks,
                                                            currentProgress + 1,
                                                            onSyncFinishedListener);
                                                });
                                        break;

                                    // Any other result: a message holding the In service error
                                    // deletes the check and moves on; anything else stops the sync
                                    // with syncing still true.
                                    default:
                                        Log.e(ErrorReporter.getStepTag(), "Synchronization failed");
                                        if (message.contains("{\"error\":\"In service\"")) {
                                            getNetworkHelper()
                                                    .deleteOfflineCheck(currentCheck.getId(), (ok1, result1) -> {
                                                        if (!ok1) {
                                                            Log.e(ErrorReporter.getStepTag(),
                                                                    "Error! The synced offline check could not be removed from DB");
                                                            showSnackBar(
                                                                    getString(R.string.snack_bar_db_error_title),
                                                                    getString(R.string.snack_bar_db_error_offline_check_sync),
                                                                    Snackbar.LENGTH_SHORT,
                                                                    R.color.yellow, null);
                                                        }
                                                        syncOfflineChecks(checks,
                                                                currentProgress + 1,
                                                                onSyncFinishedListener);
                                                    });
                                        } else
                                            resetAfterSync(onSyncFinishedListener);
                                }
                            });
                };
                // Mode 2 shows the sync bar before the request goes out.
                setOfflineMode(2, false);
                // Check ins use the logged request and check outs the plain one, as on the live
                // paths, passing the stored offset time of the check.
                if (currentCheck.getAction().contentEquals("CHECKIN"))
                    pendingCall = getWorkerApi()
                            .requestStatusUpdateLogged(currentCheck.getAssignmentId(),
                                    currentCheck.getLocation(),
                                    currentCheck.getStatus(),
                                    currentCheck.getTime(),
                                    currentCheck.getPicture(),
                                    currentCheck.getAccuracy(),
                                    hasFineLocationPermission(),
                                    syncCallback);
                else
                    pendingCall = getWorkerApi()
                            .requestStatusUpdate(currentCheck.getAssignmentId(),
                                    currentCheck.getLocation(),
                                    currentCheck.getStatus(),
                                    currentCheck.getTime(),
                                    currentCheck.getPicture(),
                                    currentCheck.getAccuracy(),
                                    hasFineLocationPermission(),
                                    syncCallback);
            } else {
                // No connection: the sync stops with syncing still true and the screen reloads
                // offline.
                resetAfterSync(onSyncFinishedListener);
                setOfflineMode(0, true);
            }
        } else {
            // Queue empty: syncing ends, then either the waiting check's listener runs or, when
            // there is none, the screen refreshes keeping the confirmed flag.
            syncing = false;
            syncProgress.setProgress(100);
            syncText.setText(R.string.dashboard_sync_finished);
            if (onSyncFinishedListener != null)
                onSyncFinishedListener.onSyncFinished();
            else
                //reload
                refreshShifts(true, true);
            mainButtonProgress.setVisibility(View.INVISIBLE);
            mainButtonAction.setVisibility(View.VISIBLE);
            mainButton.setEnabled(true);
            addStatusButton.setEnabled(true);
        }
    }

    /**
     * Set the state of the main button.
     *
     * @param headerResId Header text.
     * @param actionResId Action text.
     * @param headerStyle Style of the header text.
     * @param actionStyle Style of the action text.
     */
    private void setMainButtonText(final int headerResId, final int actionResId,
            final int headerStyle, final int actionStyle) {
        // With time capture off the text stays as it was. The text layout hidden during a sync
        // stays hidden until applyTimeCaptureVisibility shows it again.
        if (!timeCaptureEnabled)
            return;
        mainButtonTextLayout.setVisibility(View.VISIBLE);
        mainButtonHeader.setText(getString(headerResId));
        mainButtonAction.setText(getString(actionResId));
        TextViewCompat.setTextAppearance(mainButtonHeader, headerStyle);
        TextViewCompat.setTextAppearance(mainButtonAction, actionStyle);
    }

    /**
     * Process result of saving offline check to database.
     *
     * @param success database save status.
     * @param offlineCheck offline check saved.
     * @param boundaryTme time of the saved check.
     */
    private void onOfflineSaved(final boolean success, final OfflineCheck offlineCheck,
                                final Date boundaryTme) {
        // Success applies the check locally; a failed insert resets, warns and refreshes without
        // refreshContent.
        if (success)
            applySyncedCheck(offlineCheck, boundaryTme);
        else {
            resetActivityState();
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), Snackbar.LENGTH_SHORT,
                    R.color.yellow, null);
            refreshShifts(false, false);
        }
    }

    /**
     * Starts or stops the main button rotation and shows the time capture controls
     * according to the stored time capture flag.
     */
    private void applyTimeCaptureVisibility(int visibility) {
        // Does nothing while the list is expanded, which is why the collapse listener clears
        // groupExpanded before calling this.
        if (groupExpanded)
            return;

        Animation animation = mainButtonBackground.getAnimation();
        boolean isAnimRunning = animation != null && animation.hasStarted();
        // The parameter only starts or stops the rotation; a new start happens only when none is
        // running.
        if (visibility == View.VISIBLE) {
            if (!isAnimRunning)
                mainButtonBackground.startAnimation(rotateAnimation);
        } else if (isAnimRunning)
            mainButtonBackground.clearAnimation();

        // Control visibility follows the string preference written by refreshShifts, not the field
        // that offline loads set from isCanceled().
        boolean isTimeCaptureEnabled =
                Boolean.parseBoolean(AppUtils.getStringPref(getPrefs(), "timeCaptureEnabled"));
        int controlsVisibility = isTimeCaptureEnabled ? View.VISIBLE : View.INVISIBLE;
        shiftInfoLayout.setVisibility(controlsVisibility);
        mainButtonBackground.setVisibility(controlsVisibility);
        shiftProgress.setVisibility(controlsVisibility);
        mainButton.setVisibility(controlsVisibility);
        mainButtonLayout.setVisibility(controlsVisibility);
        mainButtonTextLayout.setVisibility(controlsVisibility);
        // The unavailable notice is the inverse of the controls.
        checkUnavailable.setVisibility(!isTimeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void startMainButtonAnimation() {
        // Skipped while expanded or with time capture off. Otherwise each call restarts the
        // rotation from the beginning.
        if (shiftList.isGroupExpanded(0) || !timeCaptureEnabled)
            return;

        mainButtonBackground.startAnimation(rotateAnimation);
    }

    private void restartRefreshTimer() {
        // Cancelling first makes a running countdown start over at 60 seconds.
        refreshTimer.cancel();
        refreshTimer.start();
    }

    private void setSyncVisibility(final int visibility) {
        syncLayout.setVisibility(visibility);
    }

    /**
     * Starts taking picture then register the checks to the agencies once picture has been taken.
     */
    private void takeCheckPhoto() {
        // Set before the camera opens, so the resume after the capture skips its refresh.
        cameraPending = true;
        // Passes WORKING into the capture; handleCameraResult then reads the status back from the
        // E_CHECK_STATUS extra.
        startCameraCapture("WORKING", 158, true, (resultCode, data) -> {
            // A cancelled or failed capture sends no check; the screen resets and refreshes
            // without refreshContent.
            if (resultCode == Activity.RESULT_OK)
                handleCameraResult(data);
            else {
                resetActivityState();
                showSnackBar("", getString(R.string.snack_bar_picture_required),
                        Snackbar.LENGTH_SHORT, R.color.yellow, null);
                refreshShifts(false, false);
            }
        });
    }

    /**
     * Handles the result of taking a picture by performing the check in/out.
     */
    private void handleCameraResult(Intent data) {
        try {
            Bundle extras = data.getExtras();
            // The picture arrives as a file path. The file is decoded, deleted right after, and
            // only a thumbnail of it is sent.
            String filepath = (String) extras.get("E_CAMERA_PICTURE_URI");
            File file = new File(filepath);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (!file.delete())
                Log.e(ErrorReporter.getStepTag(), "Image file could not be removed!");

            String checkStatus = extras.getString("E_CHECK_STATUS");
            String action = assignment.getAction();

            // The direction of the check follows the current action; with any other action nothing
            // is sent. Any exception, such as a missing extra, is logged and reported only.
            if (action.contentEquals("CHECKIN"))
                checkInWithPhoto(checkStatus, AppUtils.createThumbnail(bitmap));
            else if (action.contentEquals("CHECKOUT"))
                checkOutWithPhoto(checkStatus, AppUtils.createThumbnail(bitmap));
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error during file read operation", e);
            ErrorReporter.logException(e);
        }
    }

    /**
     * Toggles the worker availability on the server.
     * @param isCheckOut - true when the worker is currently available
     */
    private void fetchAssignmentStatus(boolean isCheckOut) {
        // Currently available sends requestCode32; not available sends requestAvailableUntil with
        // null. Both report to handleCheckOutResponse with the same flag.
        if (isCheckOut)
            pendingCall = getWorkerApi()
                    .requestCode32((offlineMode, reason) ->
                            handleCheckOutResponse(isCheckOut, offlineMode, reason));
        else
            pendingCall = getWorkerApi()
                    .requestAvailableUntil(null, (offlineMode, reason) -> handleCheckOutResponse(isCheckOut, offlineMode, reason));
    }

    /**
     * Callback run once the sync of the pending offline checks has ended, or has stopped early
     * (syncing is then still on).
     */
    public interface OnSyncFinishedListener {
        /**
         * checkInRecord and checkOutRecord implement it and read syncing to tell a finished sync
         * from one that stopped; refreshShifts passes none.
         */
        void onSyncFinished();
    }

    /**
     * Adapts the the assignment information to a list of group parents in an expanded or collapsed
     * state, with markers indicating current position.
     */
    private class ShiftAdapter extends BaseExpandableListAdapter {

        /**
         * Height of the group header at the last getGroupView call; getChildView subtracts it from
         * the list height.
         */
        private int headerHeight;
        /**
         * The one map fragment in the child view, replaced on each getChildView call.
         */
        private TouchInterceptMapFragment mapFragment;

        private ShiftAdapter() {
            // Directions response handler; it is not attached to any request.
            new ResponseCallback() {
                // Decodes the standard encoded polyline format. Each value is a run of characters
                // minus 63 carrying five payload bits each, and bit 0x20 marks that another chunk
                // follows.
                private List<LatLng> decodePolyline(final String encodedPath) {
                    List<LatLng> path = new ArrayList<>();
                    int len = encodedPath.length();
                    int lat = 0;
                    int lng = 0;
                    int index = 0;
                    while (index < len) {
                        int result = 0;
                        int shift = 0;
                        while (true) {
                            int b = encodedPath.charAt(index++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                            if (b < 0x20)
                                break;
                        }
                        // The lowest bit flags a negative value, which is stored inverted, and
                        // each value is a delta added to the running latitude. Example: result 2
                        // adds 1 and result 3 adds -2.
                        lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                        result = 0;
                        shift = 0;
                        while (true) {
                            int b = encodedPath.charAt(index++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                            if (b < 0x20)
                                break;
                        }
                        lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                        // Coordinates are carried as integers scaled by 100,000. Example: a
                        // running total of 123456 becomes 1.23456.
                        path.add(new LatLng(lat / 1E5, lng / 1E5));
                    }
                    return path;
                }

                @Override
                public void onFailure(Response<ResponseBody> response, String token) {
                    String msg = AppUtils.getErrorMessage(response);
                    Log.e(ErrorReporter.getStepTag(), msg);
                }

                // Concatenates the decoded points of every step of every leg of every route, in
                // order.
                private List<LatLng> parseRoutes(JsonArray routes) {
                    List<LatLng> points = new ArrayList<>();
                    for (JsonElement route : routes) {
                        JsonArray legs = route.getAsJsonObject().get("legs").getAsJsonArray();
                        for (JsonElement leg : legs) {
                            JsonArray steps = leg.getAsJsonObject().get("steps").getAsJsonArray();
                            for (JsonElement step : steps) {
                                JsonObject polyline = step.getAsJsonObject().get("polyline").getAsJsonObject();
                                String encodedString = polyline.get("points").getAsString();
                                List<LatLng> polyPoints = decodePolyline(encodedString);
                                points.addAll(polyPoints);
                            }
                        }
                    }
                    return points;
                }

                private void drawRoute(List<LatLng> points) {
                    Location myLocation = mainActivity.getLastLocation();
                    // With no points or no current location, a snackbar shows instead of a
                    // drawing.
                    if (points.isEmpty() || myLocation == null) {
                        showSnackBar("",
                                getString(R.string.it_was_impossible_find_a_route),
                                Snackbar.LENGTH_SHORT, R.color.yellow, null);
                        return;
                    }
                    // Draws a blue 5-pixel line on the shared map and moves the camera to the
                    // current location at zoom 10.
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(points);
                    polylineOptions.color(Color.BLUE);
                    polylineOptions.width(5.0F);
                    map.addPolyline(polylineOptions);
                    map.getUiSettings().setZoomControlsEnabled(true);
                    map.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 10.0F));
                }

                // Reads the body once. A status of OK with routes is drawn, anything else goes to
                // onJsonError, and an IOException while reading is logged.
                @Override
                public void onSuccess(Response<ResponseBody> response, String token) {
                    ResponseBody body = response.body();
                    if (body != null)
                        try {
                            JsonObject responseJson = AppUtils.parseJsonObject(body.string());
                            Log.d(ErrorReporter.getStepTag(), "mapHandler::onSuccess: " + responseJson.toString());

                            // Validate response.
                            if (responseJson.has("status") &&
                                    responseJson.get("status").getAsString().equals("OK") &&
                                    responseJson.has("routes")) {
                                JsonArray routes =
                                        responseJson.has("routes") ? responseJson.get("routes").getAsJsonArray() : new JsonArray();
                                drawRoute(parseRoutes(routes));
                            } else
                                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), token);
                        } catch (IOException e) {
                            Log.e(ErrorReporter.getStepTag(), "Exception", e);
                        }
                    else
                        onJsonError(AppUtils.errorJson("Null response"), token);
                }

                @Override
                public void onJsonError(JsonObject errorJson, String token) {
                    Log.e(ErrorReporter.getStepTag(), "mapHandler::onFailure: " + errorJson.toString());
                }
            };
        }

        /**
         * Applies a child fragment transaction on the map fragment once the map has been loaded.
         */
        public void refreshMapFragment() {
            // Removes the fragment only after a map has loaded; mapFragment keeps its reference,
            // and getChildView removes it again before adding a new one.
            if (mapFragment != null && map != null) {
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(mapFragment);
                transaction.commit();
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The single child is the assignment itself.
            return assignment;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // The child layout is inflated once and reused; its data is rebound on every call.
            if (convertView == null)
                convertView = ((LayoutInflater) mainActivity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.dashboard_shift_view_child, null);

            // Fills the list height minus the group header, so the child takes the rest of the
            // list.
            convertView.setMinimumHeight(parent.getHeight() - headerHeight);
            final TextView date = convertView.findViewById(R.id.dashboardShiftViewChildDate);
            final TextView time = convertView.findViewById(R.id.dashboardShiftViewChildTime);
            final ImageButton scheduleButton =
                    convertView.findViewById(R.id.dashboardShiftViewChildSchedule);
            final TextView address = convertView.findViewById(R.id.dashboardShiftViewChildAddress);
            final TextView distance = convertView.findViewById(R.id.dashboardShiftViewChildDistance);
            final LinearLayout footer = convertView.findViewById(R.id.dashboardShiftViewChildFooter);

            date.setText(assignment.formatTimes("dd MMM"));
            time.setText(AppUtils.formatTime(mainActivity, assignment.getStartTime()) + "-" +
                    AppUtils.formatTime(mainActivity, assignment.getEndTime()));
            scheduleButton.setVisibility(View.GONE);
            address.setText(assignment.getAddress());
            // A distance result equal to the non-assigned text is shown as unknown instead.
            String distanceText =
                    AppUtils.formatDistance(mainActivity, mainActivity.getLastLocation(), assignment.getLocation());
            if (getString(R.string.non_assigned).equals(distanceText))
                distanceText = getString(R.string.unknown);
            distance.setText(distanceText);

            // The previous map fragment is removed and a fresh one added on every call.
            if (mapFragment != null)
                getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
            mapFragment = new TouchInterceptMapFragment();
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // When the map is ready it is stored for refreshMapFragment and the directions
            // handler, and the assignment's position is marked at zoom 14.
            mapFragment.setOnMapReady(googleMap -> {
                map = googleMap;
                LatLng position = new LatLng(assignment.getLatitude(), assignment.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(position);
                markerOptions.title(assignment.getAddress());
                map.addMarker(markerOptions);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
            });
            // Stops the list from intercepting touches on the map, so dragging the map does not
            // scroll the list.
            mapFragment.setTouchListener(() -> shiftList.requestDisallowInterceptTouchEvent(true));
            footer.setOnClickListener(v -> {
                // Navigation needs fine location granted, location enabled and a last known
                // location. Without the grant it is requested with code 81, which
                // onRequestPermissionsResult only logs.
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)
                    if (AppUtils.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            AppUtils.isLocationEnabled(mainActivity)) {
                        LatLng position =
                                new LatLng(assignment.getLatitude(), assignment.getLongitude());
                        if (mainActivity.getLastLocation() != null)
                            openMapsNavigation(position);
                        else
                            showSnackBar(getString(R.string.error),
                                    getString(R.string.unable_determine_your_location),
                                    Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    } else
                        showSnackBar(getString(R.string.permission_required),
                                getString(R.string.enable_location), Snackbar.LENGTH_SHORT,
                                R.color.yellow, null);
                else
                    ActivityCompat.requestPermissions(mainActivity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                            81);
            });
            transaction.add(R.id.dashboardShiftViewChildMap, mapFragment);
            transaction.commit();

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return assignment;
        }

        @Override
        public int getGroupCount() {
            // One group while there is an assignment with an action, none otherwise.
            return (assignment != null && !assignment.hasNoAction()) ? 1 : 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null)
                convertView = ((LayoutInflater) mainActivity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.dashboard_shift_view_group, null);

            final TextView title = convertView.findViewById(R.id.dashboardShiftViewGroupTitle);
            final TextView company = convertView.findViewById(R.id.dashboardShiftViewGroupCompany);
            final TextView salary = convertView.findViewById(R.id.dashboardShiftViewGroupSalary);
            final ImageView indicator =
                    convertView.findViewById(R.id.dashboardShiftViewGroupIndicator);
            final View separator = convertView.findViewById(R.id.dashboardShiftViewGroupSeparator);

            title.setText(assignment.getSubtitle());
            company.setText(assignment.getNotes());
            // Shows getPhone() followed by getTag() and the pay-rate unit string.
            salary.setText(assignment.getPhone() + assignment.getTag() +
                    getString(R.string.assignment_pay_rate_unit));
            indicator.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            indicator.setColorFilter(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
            separator.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);

            // Stored for the child height calculation in getChildView.
            headerHeight = convertView.getHeight();

            return convertView;
        }

        private void openMapsNavigation(LatLng destination) {
            // The last known location is the origin; the footer handler checked it is non-null.
            // Locale.ENGLISH keeps a period as the decimal separator in %f, whatever the device
            // locale.
            Location currentLocation = mainActivity.getLastLocation();
            // Launch Google maps directions in Google Maps app.
            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps" + "?saddr=%f,%f(%s)&daddr=%f,%f (%s)", currentLocation.getLatitude(), currentLocation.getLongitude(), "Current location", destination.latitude, destination.longitude, "Where the JOB is at");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            // Limits the intent to the Google Maps app package.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are constant and hasStableIds returns false, so the list does not depend on
            // them.
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has exactly one child.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}
