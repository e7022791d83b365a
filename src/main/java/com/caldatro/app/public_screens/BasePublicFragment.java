/*
 * Base class for the screens that PublicActivity shows in publicFragmentLayout. It caches the
 * activity, its application object, its preferences and its fragment manager, and gives subclasses
 * shared helpers for navigation, logout, snackbars, progress and the camera, most of which forward
 * to the activity. onAttach must run before onActivityCreated, which reads the activity's fields,
 * and both must run before any navigation helper, because those use the cached fragment manager.
 * Each navigation helper commits a back-stack transaction, logs the stack and then tells the
 * activity which fragment is current. openCamera stores a callback that onActivityResult later
 * hands the camera result to.
 */
package com.caldatro.app.public_screens;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.UpgradeRequiredActivity;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.List;

public abstract class BasePublicFragment extends Fragment {

    /**
     * This is the SharedPreferences object the activity opened; it is filled in onActivityCreated
     * and is null before then.
     */
    protected SharedPreferences preferences;
    private PublicActivity activity;
    private FragmentManager fragmentManager;
    private GlobalClass app;
    /**
     * Set by openCamera after the camera screen is launched and read when request code 234 comes
     * back; it is not cleared after use.
     */
    private CameraResultCallback cameraCallback;

    /**
     * Each screen decides its own back behaviour; nothing in this class calls it.
     */
    protected abstract void onBackPressed();

    protected void addFragment(BasePublicFragment fragment, String tag) {
        // Adds on top of the current fragment rather than replacing it, so the screen below keeps
        // its view while this entry is on the back stack; the tag is also used as the back stack
        // entry name.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Add the Fragment to the fragment container
        fragmentTransaction.add(R.id.publicFragmentLayout,
                fragment, tag);

        // Add this transaction to the back stack
        fragmentTransaction.addToBackStack(tag);

        // Commit the transaction
        fragmentTransaction.commit();

        logFragmentStack();

        // refresh is false, so the new fragment is only recorded as current and is not refreshed.
        activity.setFragment(fragment, false);
    }

    protected void replaceFragment(BasePublicFragment fragment, String tag) {
        Log.d(ErrorReporter.getStepTag(), "replaceFragment: " + tag);
        // Unlike addFragment, this replaces the fragments in the container, but the transaction
        // still goes on the back stack, so popping it restores them.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace the fragment_container fragment
        // with the Fragment
        fragmentTransaction.replace(R.id.publicFragmentLayout,
                fragment, tag);

        // Add this transaction to the back stack
        fragmentTransaction.addToBackStack(tag);

        // Commit the transaction
        fragmentTransaction.commit();

        logFragmentStack();

        activity.setFragment(fragment, false);
    }

    /**
     * activity is already set here because onAttach runs first; fragmentManager is the activity's
     * support manager, so every transaction from this class changes the activity's container and
     * not a child manager.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up variables
        app = activity.getApp();
        preferences = activity.getPreferences();

        // Get support fragment manager
        fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * 234 is the request code openCamera launches with; any other code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == 234) {
            if (cameraCallback != null) {
                cameraCallback.onCameraResult(resultCode, data);
            } else {
                showSnackBar(getString(R.string.snack_bar_camera_error_title),
                        getString(R.string.snack_bar_camera_error_unexpected_return), -1, R.color.yellow);
                logOut();
                returnToLanding();
            }
        } else {
            Log.e(ErrorReporter.getStepTag(), "Unexpected request code: " + requestCode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if this fragment is attached to any other kind of
        // activity.
        activity = (PublicActivity) getActivity();
    }

    protected void logOut() {
        // Delete user session

        getSession().clearSession();
        // commit writes the cleared preferences synchronously, so a read that follows sees them
        // empty.
        getPreferences().edit().clear().commit();
        hideActivityProgress();
    }

    protected void returnToLanding() {
        logFragmentStack();
        // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so the new landing fragment
        // starts a fresh stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LandingFragment fragment = new LandingFragment();
        Bundle b = new Bundle();
        b.putBoolean("E_LOG_IN", true);
        fragment.setArguments(b);
        addFragment(fragment, "PUBLIC_LANDING");
    }

    protected void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    protected GlobalClass getApp() {
        return app;
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected WorkerApi getSession() {
        // Creates the session lazily and stores it on the activity, so all fragments of that
        // activity share one WorkerApi instance.
        if (activity.getUserSession() == null) {
            WorkerApi userSession = new WorkerApi(getContext(),
                    "YOUR_CLIENT_ID");
            activity.setUserSession(userSession);
            return userSession;
        } else {
            return activity.getUserSession();
        }
    }

    protected void showUpgradeRequired() {
        startActivity(new Intent(getActivity(), UpgradeRequiredActivity.class));
        // The current activity is closed after the upgrade screen starts, so back does not return
        // to it.
        finishActivity();
    }

    protected void showSnackBar(String title, String message, int icon, int background) {
        // Passes -1 as the text color, which PublicActivity.showSnackBar treats as keeping the
        // layout's own text colors.
        activity.showSnackBar(title, message, icon, background, -1);
    }

    protected void showSnackBar(String title, String message, int icon, int background, int textColor) {
        activity.showSnackBar(title, message, icon, background, textColor);
    }

    /**
     * Writes each attached fragment's tag (or a null slot) and each back stack entry name to the
     * log under the step tag.
     */
    protected void logFragmentStack() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i) == null) {
                Log.d(ErrorReporter.getStepTag(), "Fragment(" + i + ") = null");
            } else {
                Log.d(ErrorReporter.getStepTag(), "Fragment(" + i + ") = " +
                        fragmentList.get(i).getTag());
            }
        }

        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            Log.d(ErrorReporter.getStepTag(), "BackStack(" + i + ") = " +
                    activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
    }

    protected void refresh() {
        // Default
        onResume();
    }

    protected void showActivityProgress() {
        activity.showProgress();
    }

    protected void hideActivityProgress() {
        activity.hideProgress();
    }

    // Camera
    protected void openCamera(CameraResultCallback callback) {

        // Request permission
        if (AppUtils.requestPermission(activity, Manifest.permission.CAMERA, 82)) {
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Find the ID of the camera
                int cameraCurrentlyLocked = -1;
                int defaultCameraId = -1;
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Keeps the last front-facing index and the last back-facing index, or -1 if there
                // is none; for example, camera 0 facing back and camera 1 facing front give a back
                // id of 0 and a front id of 1.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraCurrentlyLocked = i;
                    }
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        defaultCameraId = i;
                    }
                }

                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("E_CAMERA_BACK_ID", defaultCameraId);
                intent.putExtra("E_CAMERA_FRONT_ID", cameraCurrentlyLocked);
                intent.putExtra("E_CAMERA_SELFIE", true);

                //Start the activity
                startActivityForResult(intent, 234);
                this.cameraCallback = callback;
            } else {
                showSnackBar(getString(R.string.snack_bar_camera_error_title),
                        getString(R.string.snack_bar_camera_error_undetected), -1, R.color.yellow);
            }
        }
    }

    /**
     * Implemented by screens that call openCamera; it receives the camera activity's result code
     * and data unchanged.
     */
    protected interface CameraResultCallback {

        void onCameraResult(int resultCode, Intent data);
    }
}
