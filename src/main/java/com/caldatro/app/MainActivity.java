/*
 * Hosts the signed-in worker's screens in one activity. On create it either hands off to the
 * splash screen, when the stored client is missing or has no user id, or copies that client into
 * the shared session state, wires the five bottom tabs and opens the dashboard. showScreen swaps
 * screens: it clears the fragments the manager holds, commits one new fragment into the container,
 * and highlights a tab or hides the toolbar as the screen needs. Location settings are checked on
 * start, updates run while resumed and stop on pause, and the most useful fix is kept for
 * getLastLocation. Storage and camera permissions are requested one at a time on resume, and
 * fragments use the snackbar, progress overlay, back handler and shared getters exposed here.
 */
package com.caldatro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.caldatro.app.account.Session;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.fragments.ProfileEditorFragment;
import com.caldatro.app.fragments.ProfileFragment;
import com.caldatro.app.jobs.FiltersFragment;
import com.caldatro.app.jobs.JobDetailsFragment;
import com.caldatro.app.jobs.JobsTabFragment;
import com.caldatro.app.jobs.MyJobSectionFragment;
import com.caldatro.app.jobs2.NewJobFragment;
import com.caldatro.app.messages.MessageDetailFragment;
import com.caldatro.app.messages.MessagesFragment;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.privacy.ManagePersonalDataFragment;
import com.caldatro.app.privacy.PersonalDataAgencyFragment;
import com.caldatro.app.privacy.ProfileAboutFragment;
import com.caldatro.app.privacy.ProfileSettingsFragment;
import com.caldatro.app.public_screens.SplashScreen;
import com.caldatro.app.schedule.RecurringHoursFragment;
import com.caldatro.app.schedule.ScheduleExceptionHoursFragment;
import com.caldatro.app.schedule.ScheduleFragment;
import com.caldatro.app.schedule.ScheduleJobFragment;
import com.caldatro.app.schedule.ShiftDetailsFragment;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.timesheet.TimeSheetDetailsFragment;
import com.caldatro.app.timesheet.TimesheetFragment;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.JobLocationFragment;
import com.caldatro.app.tools.LoadingOverlay;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.SwipeTouchListener;
import com.caldatro.monarch.workerapp.R;
import data.model.DatabaseTasks;

/**
 * Fragments reach shared services through the getters near the end of the class: the worker
 * client, preferences, database tasks, calendar, global app and last location.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * a result for any other code is handed to the superclass.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 81;
    private static final int REQUEST_CAMERA = 82;
    private static final int REQUEST_READ_STORAGE = 83;

    private GlobalClass globalApp;
    private WorkerApi session;
    private SharedPreferences prefs;

    private ImageView currentIcon;
    private TextView currentLabel;
    /**
     * Screen currently shown. showScreen does nothing when asked for this same value, and
     * setScreen can change it without navigating.
     */
    private ScreenId screen;

    private RelativeLayout progressLayout;
    private LoadingOverlay loadingOverlay;
    private Handler handler;

    private DatabaseTasks apiClient;

    private NewCustomCalendar calendar;

    private FragmentTabHost tabHost;

    private View separator, toolbar;

    private Bundle intentExtras;

    /**
     * Fragment that takes over back presses from the default activity behaviour; set through
     * setBackHandler and read by onBackPressed.
     */
    private BaseFragment backHandler;

    /**
     * Best fix seen so far, chosen by updateLastLocation and cleared by getLastLocation when
     * permission is missing or the fix is too old.
     */
    private Location lastLocation;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Set by a successful settings check, by any result for request code 160 and by a granted fine
     * location result; onResume starts updates only while it is true.
     */
    private boolean locationPermitted;

    private AlertDialog permissionDialog;
    /**
     * Set when storage or camera is denied with no rationale to show. While true, onResume asks
     * for neither permission; a later grant or the OK button of the settings dialog clears it.
     */
    private boolean permissionBlocked;

    /**
     * Reported by isClosing; set during onDestroy and also settable by callers through setClosing.
     */
    private boolean closing;

    // region --+ Activity Methods +--

    // region --+ Startup +--
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application object must be a GlobalClass; its client supplies the user identity
        // checked below and every session field copied in initNavigation.
        globalApp = (GlobalClass) getApplication();
        session = globalApp.getClient();

        // Private preferences file, also handed to fragments through getPrefs; the stored user
        // name is read from it for crash reports.
        prefs = getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);

        SessionState.getInstance().setGlobalClass(globalApp);

        FirebaseAnalytics.getInstance(this);

        // A null client or empty user id means nobody is signed in, so the splash screen replaces
        // this activity and initNavigation never runs; the toolbar, location client, extras and
        // progress fields then stay null.
        if (session == null || session.getUserId().isEmpty())
            openSplash();
        else {
            ErrorReporter.setCrashKey
                    ("username", prefs.getString("PREFS_APP_USER", ""));
            initNavigation();
            // screen starts out null, so this first request always passes the equality test in
            // showScreen and the dashboard fragment is added.
            navigateTo(ScreenId.DASHBOARD);
        }
    }

    /**
     * finish removes this activity from the stack, so going back from the splash screen does not
     * return here.
     */
    protected void openSplash() {
        startActivity(new Intent(this, SplashScreen.class));
        finish();
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 160 is the code passed to startResolutionForResult in checkLocationSettings. Any result
        // for it, whatever resultCode holds, marks location as permitted; other codes go to the
        // superclass.
        if (requestCode == 160)
            locationPermitted = true;
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    // region --+ Resume/Pause/Stop +--

    @Override
    public void onStart() {
        super.onStart();
        // The request must exist before checkLocationSettings, which adds it to the settings
        // request and, on success, reuses it for updates.
        createLocationRequest();
        checkLocationSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a signed-in session asks for permissions. At most one request is made per resume,
        // storage first and camera only once storage is granted, and none while permissionBlocked
        // is set. So a first run asks for storage, and camera is asked for on a later resume after
        // storage is granted.
        if (session != null && !session.getUserId().isEmpty()) {
            // Check permissions
            if (ContextCompat.checkSelfPermission
                    (this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && !permissionBlocked)
                ActivityCompat.requestPermissions
                        (this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                         REQUEST_READ_STORAGE);
            else if (ContextCompat.checkSelfPermission
                    (this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED && !permissionBlocked)
                ActivityCompat.requestPermissions
                        (this, new String[]{Manifest.permission.CAMERA},
                         REQUEST_CAMERA);

            // Only continue once both permissions are granted
            if (ContextCompat.checkSelfPermission
                    (this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission
                    (this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // Location updates start here only if a settings check or permission result has
                // already set locationPermitted; the job result snackbar below also waits for both
                // permissions.
                if (locationPermitted)
                    startLocationUpdates();
                // Extras come from the launching intent, stored in initNavigation. A non-empty
                // E_JOB_ID triggers a snackbar: an id containing null shows the FAILED text on
                // red, anything else the completed message on green.
                if (intentExtras != null
                        && !intentExtras.getString("E_JOB_ID", "").isEmpty()) {
                    if (intentExtras.getString("E_JOB_ID", "").contains("null"))
                        showSnackBar("",
                                     intentExtras.getString("FAILED"),
                                     -1, R.color.red, null);
                    else
                        showSnackBar("",
                                     getString(R.string.snack_bar_action_apply_completed),
                                     -1, R.color.green, null);
                    // Clearing the bundle makes the snackbar appear only once; later resumes find
                    // E_JOB_ID empty and skip it.
                    intentExtras.clear();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only while the activity is in the foreground; onResume restarts them when
        // locationPermitted is set.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        // isClosing reports true from here on, whatever value setClosing gave it earlier.
        if (!closing) {
            closing = true;
        }
        super.onDestroy();
    }
    // endregion


    // region --+ Menu Methods +--

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each branch rereads the current permission state with checkSelfPermission instead of
        // using grantResults.
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION: {
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                switch (result) {
                    case PackageManager.PERMISSION_GRANTED:
                        locationPermitted = true;
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        locationPermitted = false;
                        // A denial with a rationale available gets a yellow hint; a denial without
                        // one only clears locationPermitted and shows nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                            showSnackBar("",
                                         getString(R.string.snack_bar_location_permission_required),
                                         -1, R.color.yellow, null);
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + result);
                        break;
                }
                break;
            }
            case REQUEST_READ_STORAGE: {
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                switch (result) {
                    case PackageManager.PERMISSION_GRANTED:
                        permissionBlocked = false;
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // With a rationale available the user can still be asked again, so only a
                        // red snackbar is shown. Without one the denial is taken as final:
                        // permissionBlocked stops further requests from onResume and a dialog
                        // leads to the app settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                            showSnackBar("",
                                         getString(R.string.storage_permissions_required_text),
                                         -1, R.color.red, null);
                        else {
                            permissionBlocked = true;
                            showPermissionDialog(getString(R.string.storage_permissions_required_text));
                        }
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + result);
                        break;
                }
                break;
            }
            case REQUEST_CAMERA: {
                int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                switch (result) {
                    case PackageManager.PERMISSION_GRANTED:
                        permissionBlocked = false;
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        // Same handling as storage: a red snackbar when a rationale can be shown,
                        // otherwise the blocking flag and the settings dialog with the camera
                        // message.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                            showSnackBar("",
                                         getString(R.string.snack_bar_camera_permission_required),
                                         -1, R.color.red, null);
                        else {
                            permissionBlocked = true;
                            showPermissionDialog(getString(R.string.snack_bar_camera_permission_required));
                        }
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "Unexpected code: " + result);
                        break;
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // A registered fragment fully replaces the default behaviour, including any decision to
        // leave the activity.
        if (backHandler != null)
            backHandler.onBackPressed();
        else
            super.onBackPressed();
    }
    // endregion

    // endregion

    // region --+ Navigation +--

    public void navigateTo(ScreenId screen) {
        // Tab clicks go through here, so the new fragment gets no arguments and tapping the tab
        // already shown does nothing.
        showScreen(screen, null);
    }

    @SuppressWarnings({"StatementWithEmptyBody", "unused"})
    private void initNavigation() {
        // update global session
        Session newSession = new Session(
                session.getUserId(),
                session.getEmail(),
                session.getFirstName(),
                session.getLastName(),
                session.getPhone(),
                session.getAgencyId(),
                session.getAgencyName(),
                session.getCountryCode()
        );
        // Profile id and account type are not constructor arguments, so they are copied after
        // construction; the account type is stored by its enum name.
        newSession.setProfileId(session.getProfileId());
        newSession.setAccountType(session.getAccountType().name());
        // The copy is published to SessionState so code outside this activity reads the same user,
        // agency and country data.
        SessionState.getInstance().setSession(newSession);

        // get LocationClient
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Toolbar and separator are found once here. highlightTab and setToolbarVisibility use
        // them without null checks, so showScreen needs this method to have run.
        toolbar = findViewById(R.id.toolbar);
        separator = findViewById(R.id.separator);

        // Each bottom tab opens its top-level screen through navigateTo.
        findViewById(R.id.ic_dashboard).setOnClickListener(vw -> navigateTo(ScreenId.DASHBOARD));
        findViewById(R.id.ic_jobs).setOnClickListener(vw -> navigateTo(ScreenId.JOBS));
        findViewById(R.id.ic_schedule).setOnClickListener(vw -> navigateTo(ScreenId.SCHEDULE));
        findViewById(R.id.ic_timesheet).setOnClickListener(vw -> navigateTo(ScreenId.TIMESHEET));
        findViewById(R.id.ic_messages).setOnClickListener(vw -> navigateTo(ScreenId.MESSAGES));

        Intent i = getIntent();
        // Kept for onResume, which reads E_JOB_ID and FAILED from it to show a one-time result
        // snackbar.
        intentExtras = i.getExtras();

        // Starts the session not closing; DatabaseTasks gets the application context, not this
        // activity.
        closing = false;
        apiClient = new DatabaseTasks(getApplicationContext());

        // initProgress hides the container and shows the progress layout before the dashboard
        // fragment is added to that container.
        initProgress();
    }

    /**
     * A request for the screen already shown is ignored, even with new extras; a caller that needs
     * a rebuild can first change the stored value through setScreen.
     */
    public void showScreen(ScreenId screen, Bundle extras) {
        if (this.screen != screen) {
            this.screen = screen;

            // The fragments held by the manager are removed before the new one is added, so
            // showFragment finds no fragment under the tag it is about to use.
            clearFragments();

            // Top-level screens call highlightTab, which also makes the toolbar visible again.
            // Detail screens either hide the toolbar or leave it as the previous screen set it.
            switch (screen) {
                case DASHBOARD: {
                    highlightTab(R.id.ic_dashboard_img, R.id.ic_dashboard_text);
                    showFragment(ScreenId.DASHBOARD.name(), DashboardFragment.newInstance(), extras);
                    break;
                }
                case JOBS: {
                    highlightTab(R.id.ic_jobs_img, R.id.ic_jobs_text);
                    showFragment(ScreenId.JOBS.name(), JobsTabFragment.newInstance(), extras);
                    break;
                }
                case MY_JOB_SECTION: {
                    showFragment(ScreenId.MY_JOB_SECTION.name(), MyJobSectionFragment.newInstance(), extras);
                    break;
                }
                case JOB_DETAILS: {
                    // Only the toolbar is hidden here, while the separator keeps its visibility;
                    // the cases that call setToolbarVisibility hide both.
                    toolbar.setVisibility(View.GONE);
                    showFragment(ScreenId.JOB_DETAILS.name(), JobDetailsFragment.newInstance(), extras);
                    break;
                }
                case JOB_SEARCH_FILTERS: {
                    toolbar.setVisibility(View.GONE);
                    showFragment(ScreenId.JOB_SEARCH_FILTERS.name(), FiltersFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE: {
                    highlightTab(R.id.ic_schedule_img, R.id.ic_schedule_text);
                    showFragment(ScreenId.SCHEDULE.name(), ScheduleFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE_RECURRING_HOURS: {
                    showFragment(ScreenId.SCHEDULE_RECURRING_HOURS.name(), RecurringHoursFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE_JOBS: {
                    showFragment(ScreenId.SCHEDULE_JOBS.name(), ScheduleJobFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE_EXCEPTION_HOURS: {
                    showFragment(ScreenId.SCHEDULE_EXCEPTION_HOURS.name(), ScheduleExceptionHoursFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE_SHIFT_DETAILS: {
                    showFragment(ScreenId.SCHEDULE_SHIFT_DETAILS.name(), ShiftDetailsFragment.newInstance(), extras);
                    break;
                }
                case SCHEDULE_ADD_NEW_JOB: {
                    showFragment(ScreenId.SCHEDULE_ADD_NEW_JOB.name(), NewJobFragment.newInstance(), extras);
                    break;
                }
                case EXCEPTION_HOURS: {
                    showFragment(ScreenId.EXCEPTION_HOURS.name(), ScheduleExceptionHoursFragment.newInstance(), extras);
                    break;
                }
                case TIMESHEET: {
                    highlightTab(R.id.ic_timesheet_img, R.id.ic_timesheet_text);
                    showFragment(ScreenId.TIMESHEET.name(), TimesheetFragment.newInstance(), extras);
                    break;
                }
                case TIMESHEET_DETAILS: {
                    showFragment(ScreenId.TIMESHEET_DETAILS.name(), TimeSheetDetailsFragment.newInstance(), extras);
                    break;
                }
                case TIMESHEET_DETAILS_SHIFT: {
                    setToolbarVisibility(View.GONE);
                    // The timesheet package has its own ShiftDetailsFragment, separate from the
                    // schedule one imported above, so it is named in full.
                    showFragment(ScreenId.TIMESHEET_DETAILS_SHIFT.name(), com.caldatro.app.timesheet.ShiftDetailsFragment.newInstance(), extras);
                    break;
                }
                case MESSAGES: {
                    highlightTab(R.id.ic_messages_img, R.id.ic_messages_text);
                    showFragment(ScreenId.MESSAGES.name(), MessagesFragment.newInstance(), extras);
                    break;
                }
                case MESSAGE: {
                    setToolbarVisibility(View.GONE);
                    // The detail fragment is added under the MESSAGES tag. clearFragments has
                    // already removed the list fragment, so showFragment finds no fragment with
                    // that tag and adds the detail.
                    showFragment(ScreenId.MESSAGES.name(), MessageDetailFragment.newInstance(), extras);
                    break;
                }
                case PROFILE: {
                    showFragment(ScreenId.PROFILE.name(), ProfileFragment.newInstance(), extras);
                    break;
                }
                case PROFILE_SETTINGS: {
                    setToolbarVisibility(View.GONE);
                    showFragment(ScreenId.PROFILE_SETTINGS.name(), ProfileSettingsFragment.newInstance(), extras);
                    break;
                }
                case PROFILE_EDITOR: {
                    setToolbarVisibility(View.GONE);
                    showFragment(ScreenId.PROFILE_EDITOR.name(), ProfileEditorFragment.newInstance(), extras);
                    break;
                }
                case PROFILE_ABOUT: {
                    showFragment(ScreenId.PROFILE_ABOUT.name(), ProfileAboutFragment.newInstance(), extras);
                    break;
                }
                case PROFILE_PERSONAL_DATA: {
                    showFragment(ScreenId.PROFILE_PERSONAL_DATA.name(), ManagePersonalDataFragment.newInstance(), extras);
                    break;
                }
                case PROFILE_USER_AGENCY: {
                    showFragment(ScreenId.PROFILE_USER_AGENCY.name(), PersonalDataAgencyFragment.newInstance(), extras);
                    break;
                }
                case MAP: {
                    showFragment(ScreenId.MAP.name(), JobLocationFragment.newInstance(), extras);
                    break;
                }
                // A screen without a case shows the dashboard and logs the requested name, while
                // this.screen keeps that requested value.
                default: {
                    highlightTab(R.id.ic_dashboard_img, R.id.ic_dashboard_text);
                    showFragment(ScreenId.DASHBOARD.name(), DashboardFragment.newInstance(), extras);
                    Log.e(ErrorReporter.getStepTag(), "Unexpected screen: " + screen.name());
                    break;
                }
            }
        }
    }
    // endregion

    // region --+ Private Methods +--

    private void createLocationRequest() {
        // Asks for high-accuracy fixes about every 30000 ms and accepts them as often as every
        // 15000 ms when they arrive sooner.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(15000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void checkLocationSettings() {
        // Check that the device location settings satisfy the request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // On success location counts as permitted and updates start. A resolvable failure opens
        // the system dialog with request code 160, whose result is handled in onActivityResult.
        // Any other failure is only logged.
        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
           // All location settings are satisfied, so we can initialize location requests here.
           .addOnSuccessListener(this, locationSettingsResponse -> {
               locationPermitted = true;
               startLocationUpdates();
           })
           .addOnFailureListener(this, ex -> {
               if (ex instanceof ResolvableApiException)
                   try { // Try to resolve the exception
                       ((ResolvableApiException) ex)
                               .startResolutionForResult(this,
                                  160);
                   } catch (IntentSender.SendIntentException sendEx) {
                       Log.e(ErrorReporter.getStepTag(), "sendEx", sendEx);
                   }
               else
                   Log.e(ErrorReporter.getStepTag(), "ResolvableApiException", ex);
           });
    }

    // region --: Location Requests :--

    private void startLocationUpdates() {
        // Without fine location permission this only asks for it. The grant handler then sets
        // locationPermitted but does not start updates, so they begin on the next resume or
        // settings success.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                                              new String[]{
                                                      Manifest.permission.ACCESS_FINE_LOCATION},
                                              REQUEST_ACCESS_FINE_LOCATION);
        } else {
            // Any earlier callback is removed first, then a new one replaces the stored one.
            // stopLocationUpdates removes only the callback stored last.
            stopLocationUpdates();
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null)
                        return;
                    // A result can carry several fixes; each goes through updateLastLocation in
                    // turn, so the kept one follows its accuracy and age rules.
                    for (Location location : locationResult.getLocations()) {
                        Log.d(ErrorReporter.getStepTag(), "MainActivity::Location: " + location.toString());
                        updateLastLocation(location);
                    }
                }
            };
            // With a null looper the client delivers callbacks on the calling thread's looper,
            // here the main thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    private void stopLocationUpdates() {
        // Nothing is removed when no callback has been stored yet.
        if (locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
    }
    // endregion

    // region --: Progress :--

    protected BaseFragment getBackHandler() {
        // Returns the fragment set through setBackHandler, or null when the default back behaviour
        // applies.
        return backHandler;
    }

    /**
     * Creates the overlay and the handler used by showProgress; called from initNavigation and
     * again by showProgress when either is missing.
     */
    private void initProgress() {
        progressLayout = findViewById(R.id.progressLayout);
        loadingOverlay = new LoadingOverlay(progressLayout, true);

        findViewById(R.id.container).setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        handler = new Handler();
    }

    /**
     * Messages and callbacks already queued on this handler are dropped before the overlay is
     * shown, so none of them run afterwards.
     */
    public void showProgress() {
        if (handler != null && loadingOverlay != null)
            handler.removeCallbacksAndMessages(null);
        else
            initProgress();

        findViewById(R.id.container).setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadingOverlay.show();
    }

    protected boolean isLoading() {
        // Requires initProgress to have run, since loadingOverlay is null until then.
        return loadingOverlay.isShown();
    }

    public void hideProgress() {
        // Does nothing unless the overlay is showing, so repeated calls leave the views unchanged
        // and the container is revealed once per show.
        if (loadingOverlay != null && loadingOverlay.isShown()) {
            loadingOverlay.hide();
            progressLayout.setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
        }
    }
    // endregion

    public boolean isClosing() {
        return closing;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    /**
     * Makes the toolbar visible if a detail screen hid it, returns the previous tab to grey with
     * its tint cleared, then tints the new tab's icon and label in the secondary colour.
     */
    private void highlightTab(int imgId, int txtId) {
        int gray = ContextCompat.getColor(this, R.color.grey);

        if (toolbar.getVisibility() != View.VISIBLE)
            setToolbarVisibility(View.VISIBLE);

        if (currentIcon != null) {
            // Reset the previously selected tab
            currentIcon.setColorFilter(0);
            currentLabel.setTextColor(gray);
        }

        // The chosen views are remembered so the next call can reset them.
        currentIcon = findViewById(imgId);
        currentLabel = findViewById(txtId);

        int blue = ContextCompat.getColor(this, R.color.secondaryColor);

        currentIcon.setColorFilter(blue);
        currentLabel.setTextColor(blue);
    }

    /**
     * Each fragment the manager lists is removed in its own transaction committed at once,
     * followed by an immediate back stack pop.
     */
    public void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frg = null;
        for (Fragment f : fm.getFragments()) {
            frg = f;
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(frg);
            ft.commitNow();
            fm.popBackStackImmediate();
        }
    }

    /**
     * Toolbar and separator always change together here; showScreen and highlightTab both rely on
     * it.
     */
    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
        separator.setVisibility(visibility);
    }

    /**
     * With refresh set, the new handler's refreshFragment runs at once; passing null restores the
     * default back behaviour.
     */
    protected void setBackHandler(BaseFragment fragment, boolean refresh) {
        backHandler = fragment;
        if (refresh && backHandler != null)
            backHandler.refreshFragment();
    }

    protected DatabaseTasks getApiClient() {
        return apiClient;
    }

    /**
     * Returns null and clears the stored fix when fine location permission is missing or the fix
     * is more than 120000 ms older than the clock. For example, a fix stamped 150000 ms before now
     * is dropped, one stamped 60000 ms before now is returned.
     */
    public Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            lastLocation = null;
        else if (lastLocation != null &&
                ((System.currentTimeMillis() - lastLocation.getTime()) > 120000L))
            lastLocation = null;
        return lastLocation;
    }

    private void updateLastLocation(Location location) {
        // The first fix is kept as is. A later fix replaces it when its accuracy radius is under
        // 2001 and smaller than the kept one, or when it is more than 120000 ms newer. For
        // example, a 50 m fix ten seconds after a 20 m fix is ignored, but the same fix three
        // minutes later replaces it.
        if (lastLocation == null)
            lastLocation = location;
        if (location != null) {
            long timeDiff = (location.getTime() - lastLocation.getTime());
            boolean betterAccuracy
                    = ((location.getAccuracy() < 2001.0f) && (location.getAccuracy() < lastLocation.getAccuracy()));
            if (betterAccuracy || (timeDiff > 120000L))
                lastLocation = location;
        }
    }

    /**
     * Cancel dismisses the dialog and finishes the activity. OK clears permissionBlocked, so
     * onResume can ask again, and opens this app's system settings page. setCancelable(false)
     * means back and outside taps do not close it.
     */
    private void showPermissionDialog(String message) {
        CustomAlertDialog permissionDialogBuilder =
                new CustomAlertDialog(MainActivity.this, getString(R.string.permission_required), message);

        permissionDialogBuilder.showNegativeButton(getString(R.string.cancel))
                               .setOnClickListener(view -> {
                                   // permissionDialog is assigned below before show, so it is set
                                   // by the time either button can be clicked.
                                   permissionDialog.dismiss();
                                   this.finish();
                               });
        permissionDialogBuilder.showPositiveButton(getString(R.string.ok))
                               .setOnClickListener(view -> {
                                   permissionBlocked = false;
                                   permissionDialog.dismiss();
                                   Intent intent = new Intent();
                                   intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                   Uri uri = Uri.fromParts("package", getPackageName(), null);
                                   intent.setData(uri);
                                   startActivity(intent);
                               });
        permissionDialog = permissionDialogBuilder.createDialog();
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * Hides the stock snackbar text and action and inserts an inflated custom layout at index 0.
     * An empty title selects the message-only layout, otherwise title and message are both shown.
     * iconId -1 means no icon, a null callback leaves the action button blank with no listener,
     * and title must not be null.
     */
    public void showSnackBar(String title, String text, int iconId, int bgColorId, BaseFragment.Callback callback) {
        Snackbar snackBar = Snackbar.make(findViewById(R.id.mainSnackBar), "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackBarLayout = (Snackbar.SnackbarLayout) snackBar.getView();
        snackBarLayout.findViewById(R.id.snackbar_text).setVisibility(View.INVISIBLE);
        snackBarLayout.findViewById(R.id.snackbar_action).setVisibility(View.INVISIBLE);
        View customSnackView = (((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_snack_bar, null));

        LinearLayout layoutWithTitle = customSnackView.findViewById(R.id.snackBarWithTitleLayout),
                layoutNoTitle = customSnackView.findViewById(R.id.snackBarNoTitleLayout);
        TextView titleText = customSnackView.findViewById(R.id.snackBarTitle),
                messageText = customSnackView.findViewById(R.id.snackBarText),
                messageNoTitleText = customSnackView.findViewById(R.id.snackBarNoTitleText);
        ImageButton actionButton = customSnackView.findViewById(R.id.snackBarButton);

        if (title.isEmpty()) {
            layoutWithTitle.setVisibility(View.GONE);
            messageNoTitleText.setText(text);
        } else {
            layoutNoTitle.setVisibility(View.GONE);
            titleText.setText(title);
            messageText.setText(text);
        }
        if (iconId != -1) {
            Drawable mIcon = AppUtils.getDrawableCompat(this, iconId);
            // The icon goes on the title view, which sits in the title layout hidden when the
            // title is empty.
            titleText.setCompoundDrawables(mIcon, null, null, null);
        }

        if (callback != null) {
            actionButton.setImageResource(R.drawable.ic20_snack_bar_next);
            actionButton.setOnClickListener(view -> callback.onComplete());
        } else {
            actionButton.setImageResource(android.R.color.transparent);
            actionButton.setOnClickListener(null);
        }

        // bgColorId is a colour resource, resolved here instead of used as a raw colour value.
        snackBarLayout.setBackgroundColor(AppUtils.getColorCompat(this, bgColorId));
        snackBarLayout.addView(customSnackView, 0);

        // Dismiss on swipe
        snackBarLayout.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                snackBarLayout.animate()
                              .translationX(-snackBarLayout.getWidth())
                              .alpha(1.0f)
                              .setListener(null);
                snackBar.dismiss();
            }

            @Override
            public void onSwipeDown() {
                snackBar.dismiss();
            }

            @Override
            public void onSwipeRight() {
                snackBarLayout.animate()
                              .translationX(snackBarLayout.getWidth())
                              .alpha(1.0f)
                              .setListener(null);
                snackBar.dismiss();
            }
        });
        snackBar.show();
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    public WorkerApi getSession() {
        return session;
    }

    /**
     * A fragment is added only when none holds this tag. Extras become its arguments before the
     * synchronous replace, so the fragment can read them during its own creation.
     */
    private void showFragment(String tag, Fragment fragment, Bundle extras) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (extras != null)
                fragment.setArguments(extras);

            ft.replace(R.id.container, fragment, tag);
            ft.commitNow();
        }
    }

    protected IBinder getTabHostToken() {
        // Token of the decor view's window, available only while that view is attached.
        return getWindow().getDecorView().getWindowToken();
    }

    public NewCustomCalendar getCalendar() {
        // Holds whatever calendar a caller stored through setCalendar; this class never creates
        // one, so it is null until then.
        return calendar;
    }

    public void setCalendar(NewCustomCalendar calendar) {
        this.calendar = calendar;
    }

    public void setScreen(ScreenId screen) {
        // Changes the remembered screen without touching fragments, which changes whether the next
        // showScreen call for a given id is ignored.
        this.screen = screen;
    }


    public GlobalClass getGlobalApp() {
        // Gives fragments the same GlobalClass instance whose client was read in onCreate.
        return this.globalApp;
    }
}
