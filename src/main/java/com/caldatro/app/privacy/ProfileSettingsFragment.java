/*
 * Drives the profile settings screen: three switches saved to shared preferences, links to the
 * personal-data and about screens, and a confirmed logout request to the server. Saved switch
 * states are read from the SP_FILE_TB preferences in onCreateView before listeners are attached,
 * and each change is written back by a listener keyed on the switch id. Logout posts to the
 * server's api/mobile/ logout path with the access token, and responseCallback handles the reply.
 * On a 401 a TokenRefresher is started with this fragment, whose onRefreshSucceeded retries
 * logOut. onPause hides the progress dialog and cancels the call.
 */
package com.caldatro.app.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.util.Locale;

public class ProfileSettingsFragment extends BaseFragment {

    private MainActivity activity;
    /**
     * Opened in onCreateView; the switch listeners write through it, so they only work after the
     * view is created.
     */
    private SharedPreferences prefs;
    /**
     * Most recent logout call, kept so onPause can cancel it.
     */
    private Call<ResponseBody> logoutCall;
    /**
     * Logout confirm dialog; its buttons dismiss through this field.
     */
    private AlertDialog dialog;

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    protected void onBackPressed() {
        activity.navigateTo(ScreenId.MESSAGES);
    }

    @Override
    public void onRefreshSucceeded() {
        // Reached after a 401 triggered a token refresh; this retries the logout request, which
        // reads the access token from getWorkerApi again.
        logOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    /**
     * Dispatch uses the id of the switch captured when the listener is made, not the
     * compoundButton argument; an unknown id is only logged.
     */
    private CompoundButton.OnCheckedChangeListener createCheckedListener(Switch toggleSwitch) {
        return (compoundButton, switchState) -> {
            switch (toggleSwitch.getId()) {
                case R.id.profileSettingsTutorialSwitch:
                    // The tutorial switch stands for two flags, so both are written with the same
                    // value; turning it on sets both to true.
                    prefs.edit().putBoolean("PREFS_TUTORIAL_AVAILABILITY", switchState).apply();
                    prefs.edit().putBoolean("PREFS_TUTORIAL_OFFLINE", switchState).apply();
                    break;
                case R.id.profileSettingsHoursSwitch:
                    prefs.edit().putBoolean("PREFS_SET_HOURS_FORMAT", switchState).apply();
                    break;
                case R.id.profileSettingsMilesSwitch:
                    prefs.edit().putBoolean("PREFS_SET_MILES", switchState).apply();
                    break;
                default:
                    Log.e(ErrorReporter.getStepTag(), "Invalid id: " + toggleSwitch.getId());
            }
        };
    }

    /**
     * onSuccess with a body logs it and logs out. onFailure handles a 401 with a token refresh and
     * shows any other code as an error.
     */
    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            hideProgressDialog();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                try {
                    // The body is parsed only so it can be logged; any body that reads without an
                    // IOException leads to logout.
                    JsonElement errorObj = AppUtils.parseJsonObject(responseBody.string());
                    Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + errorObj.toString());
                    // Calls BaseFragment's logout(), which is separate from this class's logOut()
                    // that sends the request.
                    logout();
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }
            } else {
                // A success with no body is reported as a bad response through onJsonError.
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
            }
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String service) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + AppUtils.getErrorMessage(response));
            hideProgressDialog();
            // A 401 refreshes the token; this fragment is passed as the listener, so success
            // returns through onRefreshSucceeded and retries the logout.
            if (response.code() == 401) {
                new TokenRefresher(activity, getWorkerApi(), ProfileSettingsFragment.this);
            } else {
                hideProgressDialog();
                String errorMessage = AppUtils.getErrorMessage(response);
                showSnackBar(getString(R.string.error), errorMessage, -1, R.color.red, null);
            }
        }

        @Override
        public void onJsonError(JsonObject response, String service) {
            Log.e(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + response.toString());
            hideProgressDialog();
            // The JSON must carry a string "error" member, or this line throws; an error reading
            // "Request cancelled" shows no snackbar.
            if (!"Request cancelled".equals(response.get("error").getAsString())) {
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
            }
        }
    };

    private void logOut() {
        ApiRequest apiRequest = new ApiRequest(responseCallback);
        // The server url is used as a plain prefix, so it must end with "/"; a url ending in "/"
        // yields "<url>api/mobile/", and the call targets its logout path.
        String baseUrl = getWorkerApi().getServerUrl() + "api/mobile/";
        logoutCall = apiRequest.postWithToken(getWorkerApi().getAccessToken(), baseUrl, "logout");
        // Runs the call behind a progress dialog; the outcome arrives in responseCallback.
        executeWithProgress(logoutCall);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_settings2, container, false);

        prefs = activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);

        Button profileSettingsBackButton = view.findViewById(R.id.profileSettingsBackButton);
        Switch profileSettingsTutorialSwitch = view.findViewById(R.id.profileSettingsTutorialSwitch);
        Switch profileSettingsHoursSwitch = view.findViewById(R.id.profileSettingsHoursSwitch);
        Switch profileSettingsMilesSwitch = view.findViewById(R.id.profileSettingsMilesSwitch);
        TextView profileSettingsAboutLabel = view.findViewById(R.id.profileSettingsAboutLabel);
        TextView manageMyPersonalData = view.findViewById(R.id.manageMyPersonalData);
        TextView profileSettingsAboutButtonText = view.findViewById(R.id.profileSettingsAboutButtonText);
        Button logOutButton = view.findViewById(R.id.logOutButton);

        profileSettingsAboutLabel.setText(getString(R.string.about_app, getString(R.string.app_name)).toUpperCase(Locale.getDefault()));

        // Both tutorial flags default to true, and the switch shows on only when both are; for
        // example offline false with availability true shows it off.
        boolean toolTipsOffline = prefs.getBoolean("PREFS_TUTORIAL_OFFLINE", true);
        boolean toolTipsOnline = prefs.getBoolean("PREFS_TUTORIAL_AVAILABILITY", true);
        profileSettingsTutorialSwitch.setChecked(toolTipsOffline && toolTipsOnline);

        // When never saved, the hours switch defaults to on and the miles switch to off.
        profileSettingsHoursSwitch.setChecked(prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true));
        profileSettingsMilesSwitch.setChecked(prefs.getBoolean("PREFS_SET_MILES", false));

        profileSettingsBackButton.setOnClickListener(v -> onBackPressed());

        // Listeners are attached after setChecked, so restoring the saved states does not write
        // back to prefs.
        profileSettingsTutorialSwitch.setOnCheckedChangeListener(createCheckedListener(profileSettingsTutorialSwitch));
        profileSettingsHoursSwitch.setOnCheckedChangeListener(createCheckedListener(profileSettingsHoursSwitch));
        profileSettingsMilesSwitch.setOnCheckedChangeListener(createCheckedListener(profileSettingsMilesSwitch));

        manageMyPersonalData.setOnClickListener(v -> activity.navigateTo(ScreenId.PROFILE_PERSONAL_DATA));

        profileSettingsAboutButtonText.setOnClickListener(v -> activity.navigateTo(ScreenId.PROFILE_ABOUT));

        logOutButton.setOnClickListener(v -> {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity,
                    getString(R.string.are_you_sure),
                    getString(R.string.do_you_want_to_log_out));

            // The dialog is dismissed before the request starts, so only the progress dialog stays
            // on screen.
            customAlertDialog.showPositiveButton(getString(R.string.log_out)).setOnClickListener(view1 -> {
                dialog.dismiss();
                logOut();
            });
            customAlertDialog.showNegativeButton(getString(R.string.cancel)).setOnClickListener(view1 -> dialog.dismiss());

            // Assigned before show so both button listeners can dismiss it.
            dialog = customAlertDialog.createDialog();
            dialog.show();
        });

        return view;
    }

    @Override
    public void onPause() {
        // Only runs once a logout call has been created.
        if (logoutCall != null) {
            hideProgressDialog();
            logoutCall.cancel();
        }
        super.onPause();
    }
}
