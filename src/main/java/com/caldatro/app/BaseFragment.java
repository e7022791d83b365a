/*
 * Serves as the shared parent of the app's screen fragments, giving them the hosting MainActivity,
 * its preferences, fragment manager and API session, plus helpers for navigation, dialogs, snack
 * bars and camera capture. References are filled in two steps: onAttach stores the activity, and
 * onActivityCreated copies the global app object, preferences and fragment manager from it, so
 * helpers that use those must run after that. Screens are stacked in the activity's container
 * through addFragment and removeFragment, which also move the activity's back handler. A failed
 * token refresh from the network layer ends in a full logout back to the public screens.
 */
package com.caldatro.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.TokenRefreshListener;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.timesheet.TimesheetFragment;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import data.model.DatabaseTasks;

import io.intercom.android.sdk.Intercom;
import com.caldatro.monarch.workerapp.R;

import java.util.List;

public abstract class BaseFragment extends Fragment implements TokenRefreshListener {
    
    private MainActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Set by startCameraCapture and handed the result when a request code from 156 to 158 comes
     * back.
     */
    private ActivityResultListener activityResultListener;
    
    private SharedPreferences prefs;
    private FragmentManager fragmentManager;
    private GlobalClass globalClass;
    /**
     * Read once in onActivityCreated, so a later change to the preference is not seen until the
     * fragment is recreated.
     */
    private boolean useHoursFormat;
    private ViewTreeObserver scrollObserver;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    
    /**
     * Each subclass must define its own back behaviour.
     */
    protected abstract void onBackPressed();
    
    protected void addFragment(Fragment fragment, String tag) {
        getWorkerApi().logDebug(ErrorReporter.getStepTag(), "addFragment");
        // A fragment instance can be added to a manager only once, so a repeat call just logs and
        // leaves the stack unchanged.
        if (fragment.isAdded()) {
            getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Error! Already added");
            // Fragment already added
        } else {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.add(R.id.container, fragment, tag);
            // Pushing under the same tag lets removeFragment pop it later; committing with state
            // loss allowed lets the change go through even after the activity saved its state, at
            // the cost of it not being restored.
            transaction.addToBackStack(tag);
            transaction.commitAllowingStateLoss();
        }
        logFragmentState();
    }
    
    protected Fragment findFragmentByTag(String tag) {
        List<Fragment> fList = this.fragmentManager.getFragments();
        // Walks from the end of the list so that, when several fragments share a tag, the one
        // added last is returned; null entries are skipped and null is returned when nothing
        // matches.
        for (int i = fList.size() - 1; i >= 0; i--) {
            Fragment fragment = fList.get(i);
            if (fragment == null || fragment.getTag() == null || !fragment.getTag().contentEquals(tag)) continue;
            return fragment;
        }
        return null;
    }
    
    protected void exitOnBackPress() {
        // Two back presses within 2000 ms finish the activity: the first sets the closing flag and
        // shows a hint, and a delayed task clears the flag, so a second press at 1500 ms exits
        // while one at 2500 ms only shows the hint again.
        if (activity.isClosing()) {
            activity.finish();
        } else {
            activity.setClosing(true);
            activity.showSnackBar(
                    getString(com.caldatro.monarch.workerapp.R.string.snack_bar_exit_title),
                    getString(com.caldatro.monarch.workerapp.R.string.snack_bar_exit_text),
                    -1,
                    com.caldatro.monarch.workerapp.R.color.PassiveGrey,
                    null);
            Handler handler = new Handler();
            handler.postDelayed(() -> activity.setClosing(false), 2000);
        }
    }
    
    protected void logout() {
        // The custom URL is read before the preferences are cleared and written back at the end,
        // so it survives logout while the rest of the stored values are wiped.
        String customUrl = AppUtils.getStringPref(prefs, "custom_url");
        
        
        // A missing or undeletable profile picture is only logged and does not stop the logout.
        if (!activity.deleteFile("picture.jpg")) {
            Log.e(ErrorReporter.getStepTag(), "Profile image file could not be removed!");
        }
        
        getNetworkHelper().deleteDatabase();
        
        // Preferences are cleared only when a client object exists; with no client, only the
        // picture, database, route and Intercom identity are reset.
        if (this.getGlobalClass().getClient() != null) {
            this.getGlobalClass().getClient().clearSession();
            this.getPrefs().edit().clear().commit();
            this.getGlobalClass().setClient(null);
        }
        
        SessionState.getInstance().clearRoute();
        
        // The Intercom user is logged out and replaced by an anonymous one, so later conversations
        // are no longer tied to the signed-out user.
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();
        
        AppUtils.putStringPref(prefs, "custom_url", customUrl);
        
        // Finishing the activity after starting the public screen means back does not return to
        // it.
        startActivity(new Intent(this.activity, PublicActivity.class));
        activity.finish();
    }
    
    protected DatabaseTasks getNetworkHelper() {
        return this.activity.getApiClient();
    }
    
    protected GlobalClass getGlobalClass() {
        return globalClass;
    }
    
    protected SharedPreferences getPrefs() {
        return this.prefs;
    }
    
    protected WorkerApi getWorkerApi() {
        // With no session on the activity a new WorkerApi is built with a fixed client id string,
        // so callers never get null; each such call makes a fresh instance.
        if (this.activity.getSession() == null) {
            return new WorkerApi(this.activity, "YOUR_API_CLIENT_ID");
        }
        return this.activity.getSession();
    }
    
    protected void hideProgressDialog() {
        AppUtils.hideProgressDialog(this.progressDialog, this.activity);
    }
    
    protected boolean isHoursFormat() {
        return useHoursFormat;
    }
    
    protected boolean isSessionActive() {
        return activity.isLoading();
    }
    
    protected void openUpgradeRequired() {
        Intent intent = new Intent(getActivity(), UpgradeRequiredActivity.class);
        startActivity(intent);
        this.activity.finish();
    }
    
    protected void logFragmentState() {
        // Dumps the fragment list and back stack names only when debug logging is enabled on the
        // API object; the back stack is read through the activity's manager, the same one stored
        // in fragmentManager.
        if (getWorkerApi().isDebugEnabled()) {
            List<Fragment> frags = this.fragmentManager.getFragments();
            for (int i = 0; i < frags.size(); i++) {
                if (frags.get(i) == null) {
                    Log.d(ErrorReporter.getStepTag(), "Fragment(" + i + ") = null");
                } else {
                    Log.d(ErrorReporter.getStepTag(), "Fragment(" + i + ") = " + frags.get(i).getTag());
                }
            }
            
            for (int i = 0; i < this.fragmentManager.getBackStackEntryCount(); i++) {
                Log.d(ErrorReporter.getStepTag(), "BackStack(" + i + ") = " + this.activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.globalClass = this.activity.getGlobalApp();
        this.prefs = this.activity.getPrefs();
        this.fragmentManager = this.activity.getSupportFragmentManager();
        // Defaults to true when the preference was never saved.
        this.useHoursFormat = getPrefs().getBoolean("PREFS_SET_HOURS_FORMAT", true);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 156, 157 and 158 share one path: the listener stored by startCameraCapture gets
        // the result, and if none is stored the user sees a camera error and the progress state is
        // reset.
        switch (requestCode) {
            case 156:
            case 157:
            case 158:
                if (activityResultListener != null) {
                    activityResultListener.onResult(resultCode, data);
                } else {
                    showSnackBar(
                            getString(com.caldatro.monarch.workerapp.R.string.snack_bar_camera_error_title),
                            getString(com.caldatro.monarch.workerapp.R.string.snack_bar_camera_error_unexpected_return),
                            -1,
                            com.caldatro.monarch.workerapp.R.color.yellow,
                            null);
                    resetActivityState();
                    refreshFragment();
                }
                break;
            
            case 159:
                // Only a successful result for 159 opens the timesheet screen; other results are
                // ignored.
                if (resultCode == Activity.RESULT_OK) {
                    openScreen(ScreenId.TIMESHEET);
                }
                break;
            
            default:
                Log.e(ErrorReporter.getStepTag(), "Unexpected request code: " + requestCode);
                Log.e(ErrorReporter.getStepTag(), "Unexpected result code: " + resultCode);
                break;
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw.
        this.activity = (MainActivity) this.getActivity();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Hides a dialog left open by executeWithProgress so it does not outlive the visible
        // screen.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            AppUtils.hideProgressDialog(this.progressDialog, this.activity);
        }
    }
    
    protected void refreshFragment() {
        // Replays the two callbacks directly: the pause step hides any progress dialog and the
        // resume step makes this fragment the back handler again.
        onPause();
        onResume();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Each screen that comes to the front makes itself the activity's back handler.
        this.activity.setBackHandler(this, false);
    }
    
    protected void resetFragment() {
        getWorkerApi().logDebug(ErrorReporter.getStepTag(), "resetFragment");
        // Hides the soft keyboard first, then detaches and reattaches the fragment the activity
        // holds as back handler, which makes the manager destroy and rebuild its view.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getTabHostToken(), 0);
        }
        
        BaseFragment currentFragment = this.activity.getBackHandler();
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        fragmentTransaction.detach(currentFragment);
        fragmentTransaction.attach(currentFragment);
        fragmentTransaction.commit();
    }
    
    protected void refreshContent() {
        activity.showProgress();
    }
    
    /**
     * Hook for a screen to reload its data; nothing to reload here.
     */
    protected void reloadContent() {
    }
    
    protected void resetActivityState() {
        activity.hideProgress();
    }
    
    protected BaseFragment getCurrentTab(String tabName) {
        // Searches this fragment's child manager, not the activity's, and returns the first child
        // whose tag equals tabName; a match that is not a BaseFragment would fail the cast.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            String tag = fragment.getTag();
            if (tag == null || !tag.contentEquals(tabName)) continue;
            return (BaseFragment) fragment;
        }
        
        Log.e(ErrorReporter.getStepTag(), "Error! getCurrentTab returns null");
        return null;
    }
    
    protected void removeFragment(String tag) {
        getWorkerApi().logDebug(ErrorReporter.getStepTag(), "removeFragment");
        // The pop runs synchronously, so the lookup below already sees the resulting stack.
        this.fragmentManager.popBackStackImmediate();
        this.logFragmentState();
        // The fragment with the given tag becomes the back handler; for TIME_SHEETS_TAB it is
        // handled as a TimesheetFragment whose timesheets are reloaded and which is resumed again.
        BaseFragment fragment = (BaseFragment) this.fragmentManager.findFragmentByTag(tag);
        this.activity.setBackHandler(fragment, true);
        if (tag.contentEquals("TIME_SHEETS_TAB")) {
            TimesheetFragment timesheetFragment = (TimesheetFragment) this.activity.getBackHandler();
            timesheetFragment.reloadTimesheets();
            timesheetFragment.onResume();
        }
    }
    
    protected void showToast(String text, int duration) {
        Toast.makeText(this.getContext(), text, duration).show();
    }
    
    protected void openScreen(ScreenId screen) {
        activity.navigateTo(screen);
    }
    
    protected void showSnackBar(String title, String text, int drawable, int color, Callback callback) {
        // Skips the snack bar when the fragment is no longer attached to a context.
        if (getContext() != null) {
            activity.showSnackBar(title, text, drawable, color, callback);
        }
    }
    
    @Override
    public void onRefreshSucceeded() {
    
    }
    
    @Override
    public void onRefreshFailed() {
        showToast(getString(com.caldatro.monarch.workerapp.R.string.invalid_grant), Toast.LENGTH_SHORT);
        // The invalid-grant message is shown before the full logout.
        logout();
    }
    
    @Override
    public void onRefreshError(String error) {
    
    }
    
    protected void startCameraCapture(String transactionId, int requestCode, boolean isSelfie, ActivityResultListener listener) {
        
        // When the permission check fails the call returns without storing the listener or
        // starting the camera.
        if (!AppUtils.requestPermission(
                this.activity,
                "android.permission.CAMERA",
                82)) {
            return;
        }
        
        activityResultListener = listener;
        
        if (activity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int backCameraId = -1, frontCameraId = -1;
            // Every camera index is checked; if several face the same way the last one wins, and a
            // direction with no camera stays -1, so a back camera at 0 and a front at 1 give back
            // 0 and front 1.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                }
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                }
            }
            
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("E_CAMERA_BACK_ID", backCameraId);
            intent.putExtra("E_CAMERA_FRONT_ID", frontCameraId);
            intent.putExtra("E_CAMERA_SELFIE", isSelfie);
            intent.putExtra("E_CAMERA_REQUEST_CODE", requestCode);
            // The transaction id extra is added only when one is given.
            if (transactionId != null) {
                intent.putExtra("E_CHECK_STATUS", transactionId);
            }
            // Uses the caller's request code, so the result returns through onActivityResult with
            // that same code.
            startActivityForResult(intent, requestCode);
        } else {
            showSnackBar(
                    getString(com.caldatro.monarch.workerapp.R.string.snack_bar_camera_error_title),
                    getString(com.caldatro.monarch.workerapp.R.string.snack_bar_camera_error_unexpected_return),
                    -1,
                    com.caldatro.monarch.workerapp.R.color.yellow,
                    null);
        }
    }
    
    protected void executeWithProgress(retrofit2.Call<okhttp3.ResponseBody> apiCall) {
        // Each call builds a new dialog and replaces the stored one, so hideProgressDialog and
        // onPause act only on the latest.
        this.progressDialog = new ProgressDialog(this.activity, com.caldatro.monarch.workerapp.R.style.CustomProgressDialog);
        AppUtils.showProgressDialog(0, this.progressDialog, this.activity, apiCall);
    }

    /**
     * Adds the listener to the window's observer that the view is attached to. It is removed with
     * this fragment's view, so the window keeps no old fragment alive.
     */
    protected void listenToScroll(View view, ViewTreeObserver.OnScrollChangedListener listener) {
        scrollObserver = view.getViewTreeObserver();
        scrollListener = listener;
        scrollObserver.addOnScrollChangedListener(listener);
    }

    @Override
    public void onDestroyView() {
        // ViewTreeObserver throws when used after it is no longer alive, so removal is done only
        // while it still is.
        if (scrollObserver != null && scrollObserver.isAlive()) {
            scrollObserver.removeOnScrollChangedListener(scrollListener);
        }
        // Clearing both references lets the old view and listener be collected.
        scrollObserver = null;
        scrollListener = null;
        super.onDestroyView();
    }
    
    public interface Callback {
        void onComplete();
    }
    
    public interface ActivityResultListener {
        void onResult(int resultCode, Intent data);
    }
    
}
