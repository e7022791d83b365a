/*
 * Hosts the signed-out screens: it owns the shared WorkerApi session, preferences, progress
 * overlay, snackbars and permission prompts, and swaps BasePublicFragment screens in
 * publicFragmentLayout. onCreate picks the first screen: the login screen when GoOnWithLogIn is
 * set, the splash screen when there is no session, and otherwise a landing fragment. onStart
 * builds a location request and checks the device settings. Success, or a resolved settings dialog
 * returning code 160, starts updates whose fixes pass through updateBestLocation into
 * lastLocation, which getLastLocation hands out while it is fresh. onResume asks for storage,
 * camera and location permissions, one per pass, while the access token is empty, and
 * permissionBlocked stops repeated prompts after a blocking denial.
 */
package com.caldatro.app.public_screens;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.LoadingOverlay;
import com.caldatro.monarch.workerapp.R;

import java.util.List;

public class PublicActivity extends FragmentActivity {

    /**
     * Shared with the fragments through getUserSession and setUserSession; when it is null,
     * onCreate redirects to SplashScreen.
     */
    private WorkerApi userSession;
    private SharedPreferences preferences;
    private GlobalClass app;
    private LoadingOverlay progressOverlay;
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Set when a permission is denied with no rationale to show; while it is true, onResume
     * requests nothing, and only the permission dialog's settings button or the next camera or
     * storage result clears it.
     */
    private boolean permissionBlocked;
    /**
     * The last screen reported through setFragment or attachFragment; setFragment sends its
     * refresh calls to this fragment.
     */
    private BasePublicFragment currentFragment;

    private Handler handler;

    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    /**
     * The best fix so far, chosen by updateBestLocation and aged out by getLastLocation.
     */
    private Location lastLocation;
    private LocationCallback locationCallback;
    /**
     * Set only after the location settings check succeeds or is resolved, or after the location
     * permission is granted; onResume starts updates only when this flag and all three permissions
     * hold.
     */
    private boolean locationPermissionGranted;

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Values are in milliseconds: a fix is wanted every 20000 ms but never more often than
        // every 10000 ms, at high accuracy.
        locationRequest.setInterval(20000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLocationSettings() {
        // Check whether current location settings are satisfied
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        // The settings client checks the device against locationRequest, so createLocationRequest
        // must run first, as it does in onStart.
        Task task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        // When the current location settings has been determined
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationPermissionGranted = true;
                // current location settings are satisfied
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Pending intent to show dialog
                        ((ResolvableApiException) e).startResolutionForResult(PublicActivity.this, 160);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Log.e(ErrorReporter.getStepTag(),
                                getClass().toString() + "task::onFailure:sendEx: " + sendEx.getMessage());
                    }
                } else {
                    // Failures that a dialog cannot resolve are only logged, and updates stay off.
                    Log.e(ErrorReporter.getStepTag(), getClass().toString() + "task::onFailure::e: " + e.getMessage());
                }
            }
        });
    }

    private void startLocationUpdates() {

        // Without fine location permission, this asks for it with code 81 instead of starting; the
        // result handler then only records the grant, so updates start on a later onResume once
        // that method's conditions hold.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PublicActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    81);
        } else {

            // Removes any callback already registered, so repeated starts never leave two
            // callbacks delivering fixes.
            stopLocationUpdates();
            // Initiate regular callback with the results
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // A batch can hold several fixes; each one is logged and offered to
                    // updateBestLocation in order.
                    for (Location location : locationResult.getLocations()) {
                        Log.d(ErrorReporter.getStepTag(), "PublicActivity::Location: " + location.toString());
                        updateBestLocation(location);
                    }
                }
            };
            // A null Looper makes the client deliver results on the calling thread's looper.
            locationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    null /* Looper */);
        }
    }

    private void stopLocationUpdates() {
        // Called from onPause, so updates stop while the activity is in the background; it does
        // nothing before the first start.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /// LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public);

        app = (GlobalClass) getApplication();
        // The session comes from the application object, so it outlives this activity.
        userSession = app.getClient();

        // Get session data
        preferences = getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // GoOnWithLogIn goes straight to the login screen and skips the session check, the landing
        // fragment and the overlay and handler setup; showProgress creates those on demand.
        if (getIntent().getBooleanExtra("GoOnWithLogIn", false)) {
            // Starting the log in screen
            Bundle b = new Bundle();
            b.putBoolean("GoOnWithLogIn", true);
            openScreen(ScreenId.LOGIN, b);
        } else {
            // Check if user session EXISTS
            if (userSession == null) {
                // Start SplashScreen
                Intent intent = new Intent(this, SplashScreen.class);
                // With no session, control passes to SplashScreen and this activity is closed.
                startActivity(intent);
                finish();
            } else {
                SessionState.getInstance().setGlobalClass(app);

                LandingFragment fragment = new LandingFragment();

                // Attach the LandingFragment to the PublicActivity
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.publicFragmentLayout,
                        fragment, "PUBLIC_LANDING");
                // The landing entry sits on the back stack in the same way as entries added by
                // BasePublicFragment.addFragment.
                fragmentTransaction.addToBackStack("PUBLIC_LANDING");
                fragmentTransaction.commit();

                setFragment(fragment, false);

                //  Init ProgressBar
                progressOverlay = new LoadingOverlay(findViewById(R.id.publicProgressLayout), false);

                handler = new Handler();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop location updates
        stopLocationUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 160 is the code the settings resolution dialog was started with; if the dialog returns
        // any other result, updates stay off.
        if (requestCode == 160 && resultCode == RESULT_OK) {
            locationPermissionGranted = true;
            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Camera result: if a rationale is available, the denial is plain and only a snackbar
            // is shown; otherwise the denial is treated as blocking and the settings dialog opens.
            case 82: {
                permissionBlocked = false;
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // If permission is not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // If permission denied
                        showSnackBar("", getString(R.string.snack_bar_camera_permission_required), -1, R.color.red, R.color.white);
                    } else {
                        // If permission is blocked
                        permissionBlocked = true;
                        // Show custom dialog
                        showPermissionDialog(getString(R.string.snack_bar_camera_permission_required));
                    }
                }
                break;
            }

            // Location result: a grant only sets the flag, a denial with a rationale shows a
            // snackbar, and a denial without one leaves permissionBlocked true and shows no
            // dialog.
            case 81: {
                // If permission is granted
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                } else {
                    // If permission is not granted
                    locationPermissionGranted = false;
                    permissionBlocked = true;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // If permission denied
                        permissionBlocked = false;
                        showSnackBar("", getString(R.string.snack_bar_location_permission_required), -1, R.color.yellow, R.color.white);
                    }
                }
                break;
            }
            // Storage result, handled like the camera case.
            case 83: {
                permissionBlocked = false;
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // If permission is not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // If permission denied
                        showSnackBar("", getString(R.string.storage_permissions_required_text), -1, R.color.red, R.color.white);
                    } else {
                        // If permission is blocked
                        permissionBlocked = true;
                        // Show custom dialog
                        showPermissionDialog(getString(R.string.storage_permissions_required_text));
                    }
                }
                break;
            }
            default:
                Log.d(ErrorReporter.getStepTag(), "Permission unexpected::requestCode " + requestCode);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permissions
        if (userSession != null && userSession.getAccessToken().isEmpty()) {

            // Prompts only while the session's access token is empty, and at most one request is
            // made per pass, in the order storage, camera, location; a later permission is asked
            // only once the earlier ones are granted, and nothing is asked while permissionBlocked
            // is true.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !permissionBlocked) {
                ActivityCompat.requestPermissions(PublicActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        83);
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !permissionBlocked) {
                ActivityCompat.requestPermissions(PublicActivity.this, new String[]{Manifest.permission.CAMERA},
                        82);
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !permissionBlocked) {
                ActivityCompat.requestPermissions(PublicActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        81);
            }

            // Updates start here only when all three permissions are granted and
            // locationPermissionGranted is already set.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                // If permission is granted. Start location
                // Request location updates
                if (locationPermissionGranted) {
                    startLocationUpdates();
                }
            }
        } // End of permission request

    }

    @Override
    public void onStart() {
        super.onStart();

        // The request is rebuilt on every start and then the settings check runs; its success path
        // calls startLocationUpdates, which asks for the location permission itself if it is
        // missing.
        createLocationRequest();
        requestLocationSettings();
    }

    public GlobalClass getApp() {
        return app;
    }

    protected WorkerApi getUserSession() {
        return userSession;
    }

    protected void setUserSession(WorkerApi userSession) {
        this.userSession = userSession;
    }

    public boolean isFromTermsAndConditions() {
        return getIntent().getBooleanExtra("FromTermsAndConditions", false);
    }

    public void openScreen(ScreenId screenId) {
        openScreen(screenId, null);
    }

    /**
     * Every call first empties the container, so the chosen screen is shown alone with no back
     * stack beneath it; args may be null.
     */
    public void openScreen(ScreenId screenId, Bundle args) {
        // Clear BackStack
        clearFragmentBackStack();

        switch (screenId) {
            case LANDING:
                // Landing EntryFragment
                attachFragment(LandingFragment.class.toString(), LandingFragment.newInstance(), args);
                break;
            case LOGIN:
                // Login EntryFragment
                attachFragment(
                        PublicLoginFragment.class.toString(),
                        PublicLoginFragment.newInstance(),
                        args);
                break;
            case SIGN_UP:
                // Sign up EntryFragment
                attachFragment(PublicSignUpFragment.class.toString(), PublicSignUpFragment.newInstance(), args);
                break;
            case PUBLIC_JOBS:
                // Public Jobs EntryFragment
                attachFragment(PublicJobsFragment.class.toString(),
                        PublicJobsFragment.newInstance(),
                        args);
                break;
            case JOB_DETAILS:
                // Job Detail EntryFragment
                attachFragment(JobDetailsFragment.class.toString(),
                        JobDetailsFragment.newInstance(),
                        args);
                break;
            default:
                // Any other ScreenId value only logs an error, and the container stays empty after
                // the clear.
                Log.e(ErrorReporter.getStepTag(), "Invalid screen: " + screenId);
        }
    }

    private void attachFragment(String tag, Fragment fragment, Bundle args) {
        // Set the current fragment
        currentFragment = (BasePublicFragment) fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();

        // If a fragment with the same tag is already attached, it is kept, and the new instance
        // and its args are not attached.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            // Create new transaction
            FragmentTransaction transaction =
                    fragmentManager.beginTransaction();

            // Set and pass the Bundle to their respective Fragment
            if (args != null) {
                fragment.setArguments(args);
            }

            // Replace the fragment_container fragment
            // with the Fragment
            transaction.replace(R.id.publicFragmentLayout,
                    fragment, tag);

            // Commit the transaction
            transaction.commitNow();
        }
    }

    public void clearFragmentBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each attached fragment is removed at once, and one back stack entry is popped per
        // fragment.
        for (Fragment fragment : fragmentManager.getFragments()) {
            FragmentTransaction transaction =
                    fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitNow();

            // Executes new fragment operations synchronously
            fragmentManager.popBackStackImmediate();
        }
    }

    public void showProgress() {
        // onCreate skips this setup on the login path, so both are created here on demand.
        if (progressOverlay == null) {
            progressOverlay = new LoadingOverlay(findViewById(R.id.publicProgressLayout), false);
        }

        if (handler != null) {
            // Clears any message or callback pending on the handler before the overlay is shown.
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler();
        }
        progressOverlay.show();
    }

    protected void hideProgress() {
        // Does nothing when the overlay was never created or is not shown.
        if (progressOverlay != null && progressOverlay.isShown()) {
            progressOverlay.hide();
        }
    }

    public Location getLastLocation() {
        // Returns null without fine location permission, and drops a fix older than 120000 ms by
        // wall clock: a fix taken 150000 ms ago is cleared, while one taken 60000 ms ago is
        // returned.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            lastLocation = null;
        } else {
            if (lastLocation != null &&
                    (System.currentTimeMillis() - lastLocation.getTime()
                            > 120000L)) {
                lastLocation = null;
            }
        }

        return lastLocation;
    }

    protected void setFragment(BasePublicFragment fragment, boolean refresh) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // With no attached fragments and no new one, nothing is left to show, so the app restarts
        // from SplashScreen with CLEAR_TOP.
        if (fragmentList.isEmpty() && fragment == null) {
            // Back to SplashScreen
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            currentFragment = fragment;
            // Before to show
            if (refresh) {
                currentFragment.refresh();
            }
        }
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    public void showSnackBar(String title, String message, int iconResource, int backgroundColor, int textColor) {

        //noinspection RestrictedApi
        Snackbar bar = Snackbar.make(findViewById(R.id.publicSnackBar), "", Snackbar.LENGTH_LONG);

        //noinspection RestrictedApi
        View snackBarView = bar.getView();

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackBarView;

        // The default text and action views are hidden, and a view inflated from custom_snack_bar
        // takes their place.
        TextView text = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setVisibility(View.INVISIBLE);

        TextView action = snackBarView.findViewById(com.google.android.material.R.id.snackbar_action);
        action.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View snackView = inflater.inflate(R.layout.custom_snack_bar, null);

        LinearLayout snackBarWithTitleLayout = snackView.findViewById(R.id.snackBarWithTitleLayout);
        TextView snackBarTextView = snackView.findViewById(R.id.snackBarTitle);
        TextView descriptionTextView = snackView.findViewById(R.id.snackBarText);

        LinearLayout snackBarNoTitleLayout = snackView.findViewById(R.id.snackBarNoTitleLayout);
        TextView snackBarNoTitleTextView = snackView.findViewById(R.id.snackBarNoTitleText);

        // An empty title selects the single-text layout; otherwise the layout with title and
        // message is used and the other is hidden.
        if (title.isEmpty()) {
            // No title
            snackBarWithTitleLayout.setVisibility(View.GONE);

            snackBarNoTitleTextView.setText(message);
        } else {
            snackBarNoTitleLayout.setVisibility(View.GONE);

            snackBarTextView.setText(title);
            descriptionTextView.setText(message);
        }

        // -1 means no icon; any other value is loaded and set to the left of the title view.
        if (iconResource != -1) {
            snackBarTextView.setCompoundDrawables(AppUtils.getDrawableCompat(this, iconResource), null, null, null);
        }

        // Set the background color for SnackBar
        layout.setBackgroundColor(AppUtils.getColorCompat(this, backgroundColor));

        // -1 keeps the layout's own text colors; otherwise the title and description views get the
        // resolved color.
        if (textColor != -1) {
            int color = AppUtils.getColorCompat(this, textColor);
            snackBarTextView.setTextColor(color);
            descriptionTextView.setTextColor(color);
        }
        // Index 0 puts the custom view before the hidden default children.
        layout.addView(snackView, 0);

        bar.show();
    }

    private void showPermissionDialog(String message) {
        // The dialog is kept in the field because both button listeners dismiss it through that
        // field.
        CustomAlertDialog builder = new CustomAlertDialog(this,
                getString(R.string.permission_required),
                message);

        builder.showNegativeButton(getString(R.string.cancel)).setOnClickListener(new View.OnClickListener() {
            /**
             * The Method That Handles The Click Actions
             *
             * @param view - The View That Was Clicked
             */
            @Override
            public void onClick(View view) {
                // Cancel clears the application's client and closes this activity.
                getApp().setClient(null);
                dialog.dismiss();
                finish();
            }
        });

        builder.showPositiveButton(getString(R.string.ok)).setOnClickListener(new View.OnClickListener() {
            /**
             * The Method That Handles The Click Actions
             *
             * @param view - The View That Was Clicked
             */
            @Override
            public void onClick(View view) {
                // Clearing permissionBlocked lets onResume ask again when the user comes back from
                // the app's settings page.
                permissionBlocked = false;
                dialog.dismiss();

                // Open settings
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialog = builder.createDialog();
        // The dialog is not cancelable, so only its two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void updateBestLocation(Location location) {
        // The first fix is adopted as it is; comparing it with itself below then changes nothing.
        if (lastLocation == null) {
            lastLocation = location;
        }

        if (location != null) {
            long timeDelta = location.getTime() - lastLocation.getTime();

            // && binds before ||, so a fix replaces the current one when it is more accurate and
            // its accuracy is under 2001, or when it is more than 120000 ms newer; for example,
            // current 2500 and new 2100 is more accurate but not under 2001, so it is kept only if
            // it is over 120000 ms newer.
            if (location.getAccuracy() < lastLocation.getAccuracy() &&
                    location.getAccuracy() < 2001.0F ||
                    timeDelta > 120000L
            ) {
                lastLocation = location;
            }
        }
    }

}
