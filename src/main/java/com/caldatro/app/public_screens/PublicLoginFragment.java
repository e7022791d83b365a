/*
 * Runs the worker sign-in screen: it checks the typed credentials, chains asynchronous server
 * requests, and ends by opening the main screen or the terms screen. A successful login goes
 * through saveAppUser, a session check, the GDPR consent request, an optional profile picture,
 * device registration, Intercom registration and, when a job id is pending, an openings request;
 * each step starts the next from its callback. The region and server choice are shared through
 * SessionState, the session manager's server mode and the custom_url and TB_API_SP_SERVER_CODE
 * preferences, which onResume reads back. The authTask and call fields hold the request in flight,
 * so onPause can cancel the task and onResume can return to the landing screen when the call was
 * cancelled.
 */
package com.caldatro.app.public_screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.Session;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.ApiUtils;
import com.caldatro.app.api.SessionManager;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.intercom.IntercomHelper;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.PickerDialogFragment;
import com.caldatro.monarch.workerapp.R;
import com.urbanairship.UAirship;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Relies on inherited helpers such as getSession, getPreferences, preferences, showSnackBar and
 * the activity progress methods throughout the login chain.
 */
public class PublicLoginFragment extends BasePublicFragment {
    private PublicActivity activity;
    private View view;
    @SuppressWarnings("FieldCanBeLocal")
    private RelativeLayout server_layout;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView server_text;
    @SuppressWarnings("FieldCanBeLocal")
    private Button loginButton;
    private EditText loginUsernameET;
    private EditText loginPasswordET;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView forgot_password_link;
    /**
     * username holds the value sent with the last login attempt, and every later step reads it.
     * jobId and serverName come from the fragment arguments in onCreateView, and jobId can be
     * replaced by a job id found in SessionState during Intercom registration.
     */
    private String serverName, username, jobId;
    /**
     * Holds the reference of the current API call.
     */
    private Call<ResponseBody> call = null;
    private ProgressDialog progressDialog;
    /**
     * This is the one dialog the fragment owns at a time. The consent error, the picture prompt
     * and the Intercom helper all use it, and onPause dismisses it when it is showing.
     */
    private AlertDialog dialog;
    /**
     * Holds the reference to the current session task, cancelled on pause.
     */
    private ApiRequestTask authTask;
    /**
     * Handles the consent request started by fetchGdprConsent. Each path hides the progress dialog
     * before doing anything else.
     */
    private final ResponseCallback loginCallback = new ResponseCallback() {
        // Shows a non-cancelable error dialog and stores it in the dialog field, so both its close
        // button and onPause can dismiss it.
        private void getConsentError(String title, String msg) {
            CustomAlertDialog mBuilder = new CustomAlertDialog(activity, title, msg);
            mBuilder
                    .showNeutralButton(getString(R.string.close).toUpperCase(Locale.getDefault()))
                    .setOnClickListener(v -> PublicLoginFragment.this.dialog.dismiss());
            dialog = mBuilder.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String service) {
            AppUtils.hideProgressDialog(progressDialog, activity);
            String msg = AppUtils.getErrorMessage(response);

            getConsentError(getString(R.string.error), msg);
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            AppUtils.hideProgressDialog(progressDialog, activity);
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // Reads the status string at
                    // data.results.generalConsents.caldatroConsent.status in the response body.
                    String consentStatus = AppUtils.parseJsonObject(body.string()).getAsJsonObject("data").getAsJsonObject("results")
                            .getAsJsonObject("generalConsents").getAsJsonObject("caldatroConsent").get("status").getAsString();
                    SessionState.getInstance().getRoute().setConsentStatus(consentStatus);
                    // The status is set on the route, and the whole route is saved as JSON under
                    // SESSION in the SP_FILE_TB preferences before branching, so both branches see
                    // it stored.
                    AppUtils.putStringPref(activity.getSharedPreferences("SP_FILE_TB", 0), "SESSION", SessionState.getInstance().getRoute().toJson().toString());
                    // Only the exact text ACCEPTED continues the login. Any other status opens the
                    // terms screen flagged FromLogIn and finishes this activity.
                    if ("ACCEPTED".equals(consentStatus)) {
                        proceedAfterLogin();
                    } else {
                        Intent termsAndConditionsIntent = new Intent(activity, TermsAndConditionsActivity.class);
                        termsAndConditionsIntent.putExtra("FromLogIn", true);
                        startActivity(termsAndConditionsIntent);
                        finishActivity();
                    }
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    getConsentError(getString(R.string.error), e.getMessage());
                }
            } else {
                // A null body goes through onJsonError, so it shows the same connection error
                // dialog.
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
            }
        }

        @Override
        public void onJsonError(JsonObject json, String service) {
            AppUtils.hideProgressDialog(progressDialog, activity);
            String error = json.get("error").getAsString();

            // A cancelled request reports the error text Request cancelled and is ignored. Every
            // other JSON error shows a generic connection message rather than the server's text.
            if (!"Request cancelled".equals(error)) {
                getConsentError(getString(R.string.error), getString(R.string.connection_error));
            }
        }
    };
    /**
     * Handles the openings request from loadOpenings. Every outcome starts MainActivity and
     * finishes this activity. Only success passes the pending jobId; failures pass an empty
     * E_JOB_ID and the error text under FAILED.
     */
    private final ResponseCallback jobsCallback = new ResponseCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            hideActivityProgress();
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // The body is parsed only so it can be logged; nothing from it is passed to
                    // MainActivity.
                    JsonElement jsonJobs = AppUtils.parseJsonObject(body.string());
                    String responseStr = jsonJobs.toString();
                    Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + responseStr);
                    Intent home = new Intent(activity, MainActivity.class);
                    home.putExtra("E_JOB_ID", jobId);
                    startActivity(home);
                    finishActivity();
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
            }
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String service) {
            String msg = AppUtils.getErrorMessage(response);
            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + msg);
            hideActivityProgress();
            Intent home = new Intent(activity, MainActivity.class);
            home.putExtra("E_JOB_ID", "");
            home.putExtra("FAILED", msg);
            startActivity(home);
            finishActivity();
        }

        @Override
        public void onJsonError(JsonObject json, String service) {
            String error = json.toString();
            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + error);
            hideActivityProgress();
            Intent home = new Intent(activity, MainActivity.class);
            home.putExtra("E_JOB_ID", "");
            home.putExtra("FAILED", error);
            startActivity(home);
            finishActivity();
        }
    };

    /**
     * Creates the fragment without arguments, so onCreateView sets jobId and serverName to empty
     * strings.
     */
    public static PublicLoginFragment newInstance() {
        return new PublicLoginFragment();
    }

    @SuppressLint("ApplySharedPref")
    private void registerIntercomUser(final String username) {
        // The Intercom user id and the stored PREFS_INTERCOM_USER value are both lower-cased with
        // Locale.ROOT. The same name typed in any case therefore maps to one user, whatever the
        // device language.
        Intercom.client()
                .registerIdentifiedUser(new Registration()
                        .withUserId(username.toLowerCase(Locale.ROOT)));

        SharedPreferences userPrefs = getPreferences();
        userPrefs.edit().putString("PREFS_INTERCOM_USER", username.toLowerCase(Locale.ROOT)).commit();

        //noinspection SpellCheckingInspection
        UserAttributes attributes = new UserAttributes.Builder()
                .withCustomAttribute("IS_WORKER", "YES")
                .build();
        Intercom.client().updateUser(attributes);

        // A job id in SessionState's data map overrides the one from the arguments, and the map is
        // cleared so the id is used only once. The entry must be a Long; for example, 42L becomes
        // jobId "42".
        Map data = SessionState.getInstance().getData();
        if (data != null && data.size() > 0) {
            long l = (Long) data.get("E_JOB_ID");
            jobId = String.valueOf(l);
            SessionState.getInstance().clearData();
        }
        // An empty jobId, or the text null, goes straight to MainActivity. Otherwise loadOpenings
        // fetches the job first, and jobsCallback opens MainActivity.
        if (jobId.isEmpty() || jobId.contentEquals("null")) {
            hideActivityProgress();
            startActivity(new Intent(activity, MainActivity.class));
            finishActivity();
        } else {
            loadOpenings();
        }
    }

    /**
     * Saves logged user to preferences and checks the session status.
     */
    @SuppressLint("ApplySharedPref")
    private void saveAppUser(final String username) {
        SharedPreferences userPrefs = getPreferences();
        userPrefs.edit().putString("PREFS_APP_USER", username).commit();
        // saveSessionInfo uses the username field set by attemptLogin, so this step has to come
        // after a login attempt.
        saveSessionInfo();
        // On code 3 the progress hides and the consent request starts. Code 4 logs out and asks
        // for an upgrade. Any other code shows the error and resets the session while keeping the
        // chosen server.
        authTask = getSession().requestCode40((responseCode, serviceCall) -> {
            switch (responseCode) {
                case 3: {
                    hideActivityProgress();
                    fetchGdprConsent();
                    break;
                }
                case 4: {
                    logOut();
                    showUpgradeRequired();
                    break;
                }
                default:
                    showErrorSnackbar(serviceCall, R.color.red);
            }
        });
    }

    /**
     * Maps a country code to a region label and server mode, but only when the current mode is one
     * of the three custom region modes; in other modes nothing changes. For example, GB shows the
     * United Kingdom label and selects CUSTOM_MODE_EU, as does any code that is neither American
     * nor Asia-Pacific.
     */
    private void applyRegionFromCountry(final String response) {
        final SessionManager.ServerMode mode = getSession().getServerMode();
        if (mode == SessionManager.ServerMode.CUSTOM_MODE_EU
                || mode == SessionManager.ServerMode.CUSTOM_MODE_US
                || mode == SessionManager.ServerMode.CUSTOM_MODE_APAC) {
            if (AppUtils.isAmericanCountry(response)) {
                server_text.setText(getString(R.string.north_america));
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_US);
            } else if (response.contentEquals(Locale.UK.getCountry())) {
                server_text.setText(getString(R.string.united_kingdom));
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_EU);
            } else if (AppUtils.isAsiaPacificCountry(response)) {
                server_text.setText(getString(R.string.asia_pacific));
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_APAC);
            } else {
                server_text.setText(getString(R.string.europe));
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_EU);
            }

            // serverName follows the label just shown, not the raw country code.
            serverName = server_text.getText().toString();
        }
    }

    /**
     * Applies a label picked in the region picker, only in the three custom region modes. North
     * America selects the US mode, Asia Pacific the APAC mode, and every other label, United
     * Kingdom included, the EU mode.
     */
    private void setRegion(String value) {
        final SessionManager.ServerMode mode = getSession().getServerMode();
        if (mode == SessionManager.ServerMode.CUSTOM_MODE_EU
                || mode == SessionManager.ServerMode.CUSTOM_MODE_US
                || mode == SessionManager.ServerMode.CUSTOM_MODE_APAC) {
            serverName = value;
            server_text.setText(value);

            if (value.contentEquals(getString(R.string.north_america))) {
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_US);
            } else if (value.contentEquals(getString(R.string.asia_pacific))) {
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_APAC);
            } else {
                getSession().setServerMode(SessionManager.ServerMode.CUSTOM_MODE_EU);
            }

            // The resulting mode is saved as its toString value under TB_API_SP_SERVER_CODE.
            AppUtils.putStringPref(preferences, "TB_API_SP_SERVER_CODE", getSession().getServerMode().toString());
        }
    }

    /**
     * Turns the visible region label into the token kept in SessionState, which refreshServerState
     * later passes to applyRegionFromCountry. North America becomes US and United Kingdom becomes
     * GB; Asia Pacific and any other label are stored as the label text itself.
     */
    private void applyRegionName(String value) {
        if (getString(R.string.north_america).equals(value)) {
            SessionState.getInstance().setToken(Locale.US.getCountry());
        } else if (getString(R.string.united_kingdom).equals(value)) {
            SessionState.getInstance().setToken(Locale.UK.getCountry());
        } else if (getString(R.string.asia_pacific).equals(value)) {
            SessionState.getInstance().setToken(getString(R.string.asia_pacific));
        } else {
            SessionState.getInstance().setToken(getString(R.string.europe));
        }
    }

    /**
     * Posts a body of the form {"id": jobId} with the access token to api/mobile/openings on the
     * current server. The id is sent as a string, such as "42".
     */
    private void loadOpenings() {
        String serverUrl = getSession().getServerUrl();
        ApiRequest request = new ApiRequest(jobsCallback);
        JsonObject payload = new JsonObject();
        payload.addProperty("id", jobId);
        // Keeping the call in the field lets onResume check whether it was cancelled.
        call = request.postJsonWithToken(getSession().getAccessToken(), serverUrl, "api/mobile/openings", payload);
    }

    /**
     * Shows an AlertDialog.Builder with the list of servers
     */
    private void showServerPicker() {
        // Each position in this list must match the case with the same number below, because the
        // click handler switches on the position instead of reading the array.
        final String[] urls = {
                "https://eu.server.example/",
                "https://us.server.example/",
                "https://apac.server.example/",
                "https://qa1.server.example/",
                "https://qa2.server.example/",
                "https://qa3.server.example/",
                "https://qa4.server.example/",
                "https://qa5.server.example/",
                "https://staging.server.example/",
                "https://d1.server.example/",
                "https://d2.server.example/",
                "https://d3.server.example/",
                "https://d4.server.example/",
                "https://d5.server.example/",
                "http://10.0.2.2:8080/",
                "CUSTOM"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select a server");
        // Every choice first stores its URL with CUSTOM mode. The listed servers then put their
        // mode flag in the username field and a fixed value in the password field and log in at
        // once, and the region row is refreshed last.
        builder.setItems(urls, (dialog, which) -> {
            String server_url;
            String mode_flag;
            boolean setValues = true;
            switch (which) {
                case 0:
                    server_url = "https://eu.server.example/";
                    mode_flag = "eu-mode";
                    break;
                case 1:
                    server_url = "https://us.server.example/";
                    mode_flag = "us-mode";
                    break;
                case 2:
                    server_url = "https://apac.server.example/";
                    mode_flag = "apac-mode";
                    break;
                case 3:
                    server_url = "https://qa1.server.example/";
                    mode_flag = "qa1-mode";
                    break;
                case 4:
                    server_url = "https://qa2.server.example/";
                    mode_flag = "qa2-mode";
                    break;
                case 5:
                    server_url = "https://qa3.server.example/";
                    mode_flag = "qa3-mode";
                    break;
                case 6:
                    server_url = "https://qa4.server.example/";
                    mode_flag = "qa4-mode";
                    break;
                case 7:
                    server_url = "https://qa5.server.example/";
                    mode_flag = "qa5-mode";
                    break;
                case 8:
                    server_url = "https://staging.server.example/";
                    mode_flag = "stag-mode";
                    break;
                case 9:
                    server_url = "https://d1.server.example/";
                    mode_flag = "dev1-mode";
                    break;
                case 10:
                    server_url = "https://d2.server.example/";
                    mode_flag = "dev2-mode";
                    break;
                case 11:
                    server_url = "https://d3.server.example/";
                    mode_flag = "dev3-mode";
                    break;
                case 12:
                    server_url = "https://d4.server.example/";
                    mode_flag = "dev4-mode";
                    break;
                case 13:
                    server_url = "https://d5.server.example/";
                    mode_flag = "dev5-mode";
                    break;
                case 14:
                    loginUsernameET.setText("");
                    loginUsernameET.requestFocus();
                    server_url = "http://10.0.2.2:8080/";
                    mode_flag = "docker-mode";
                    break;
                // The text CUSTOM is stored first, because storeServer below runs as soon as the
                // dialog opens. Only the OK button of the custom dialog replaces it with the typed
                // URL, so cancelling leaves CUSTOM stored.
                case 15:
                    server_url = "CUSTOM";
                    setValues = false;
                    AlertDialog.Builder urlBuilder = buildCustomServerDialog();
                    urlBuilder.show();
                    mode_flag = "";
                    break;
                default:
                    Log.e(ErrorReporter.getStepTag(), "Invalid option: " + which);
                    server_url = "";
                    mode_flag = "";
            }
            storeServer(SessionManager.ServerMode.CUSTOM, server_url);
            if (setValues) {
                loginUsernameET.setText(mode_flag);
                loginPasswordET.setText("activated");
                attemptLogin();
            }
            refreshServerState();
        });
        AlertDialog mBuilder = builder.create();
        mBuilder.show();
    }

    /**
     * GetPrivacyConsent task
     */
    private void fetchGdprConsent() {
        // Requests gdpr/generalGdpr under api/mobile/ of the current server with the access token,
        // and loginCallback receives the result. A new progress dialog is created for each request
        // and shown together with the call.
        String server_url = getSession().getServerUrl() + "api/mobile/";
        progressDialog = new ProgressDialog(this.getContext(), R.style.CustomProgressDialogTheme);
        call = new ApiRequest(loginCallback)
                .postWithToken(getSession().getAccessToken(), server_url, "gdpr/generalGdpr");
        AppUtils.showProgressDialog(0, progressDialog, activity, call);
    }

    /**
     * Must run after the layout is inflated in onCreateView, since every lookup goes through the
     * view field.
     */
    private void bindViews() {
        progressDialog = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
        server_layout = view.findViewById(R.id.loginServerLayout);
        server_text = view.findViewById(R.id.loginServerText);
        loginButton = view.findViewById(R.id.loginLogButton);
        loginUsernameET = view.findViewById(R.id.loginUsernameEditText);
        loginPasswordET = view.findViewById(R.id.loginPasswordEditText);
        forgot_password_link = view.findViewById(R.id.loginForgotPasswordLink);
    }

    /**
     * Builds, but does not show, a dialog for typing a server URL. OK trims the text, adds a
     * missing trailing slash (example.org becomes example.org/), clears the username and stores
     * the URL with CUSTOM mode. The slash matters because modeForServerUrl compares URLs exactly.
     */
    private AlertDialog.Builder buildCustomServerDialog() {
        AlertDialog.Builder urlBuilder = new AlertDialog.Builder(activity);
        urlBuilder.setTitle("Input custom server");
        View urlLayout = activity.getLayoutInflater().inflate(R.layout.dialog_input_text, null);
        urlBuilder.setView(urlLayout);
        urlBuilder.setPositiveButton(R.string.ok, (dialogB, which) -> {
            dialogB.dismiss();
            EditText urlField = urlLayout.findViewById(R.id.input);
            String server_url = urlField.getText().toString().trim();
            if (!server_url.endsWith("/")) {
                server_url += "/";
            }
            loginUsernameET.setText("");
            loginUsernameET.requestFocus();
            updateLoginButton();
            storeServer(SessionManager.ServerMode.CUSTOM, server_url);
        });
        urlBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
        return urlBuilder;
    }

    /**
     * Attempts to sign in with the given credentials.
     */
    private void attemptLogin() {
        // username is stored in the field because saveAppUser, saveSessionInfo and the later
        // device and Intercom steps all read it.
        username = loginUsernameET.getText().toString();
        String password = loginPasswordET.getText().toString();
        boolean usernameValid = validateUsername(username);
        // The password is checked only after the username passes, so at most one validation
        // snackbar appears.
        boolean passwordValid = usernameValid && validatePassword(password);
        if (usernameValid && passwordValid) {
            showActivityProgress();
            ErrorReporter.setCrashKey("username", username);
            // Code 3 continues with saveAppUser and code 4 asks for an upgrade. Code 5 clears both
            // fields and shows the server text carried in serviceCall. Any other code hides the
            // progress and shows an error.
            authTask = getSession().requestLogin(username, password, false, (responseCode, serviceCall) -> {
                switch (responseCode) {
                    case 3: {
                        saveAppUser(username);
                        break;
                    }
                    case 4: {
                        showUpgradeRequired();
                        break;
                    }
                    case 5: {
                        loginUsernameET.setText("");
                        loginPasswordET.setText("");
                        updateLoginButton();
                        showSnackBar(getString(R.string.server_now_pointing_to), serviceCall, -1, R.color.yellow);
                        hideActivityProgress();
                        break;
                    }
                    default: {
                        hideActivityProgress();
                        // Only this exact JSON text is shown as a credentials error; other
                        // failures show the raw serviceCall text.
                        if (serviceCall.contentEquals("{\"error\":\"invalid_grant\"}")) {
                            showSnackBar("", getString(R.string.credentials_error), -1, R.color.red);
                        } else {
                            showSnackBar(getString(R.string.login_process_failed), serviceCall, -1, R.color.red);
                        }
                    }
                }
            });
        }
    }

    /**
     * On a live server the button reads Log in; on any other server it shows the server mode name,
     * so the active server stays visible.
     */
    private void updateLoginButton() {
        loginButton.setText(getSession().isLiveServer()
                ? activity.getString(R.string.log_in)
                : getSession().getServerMode().toString());
    }

    /**
     * Rebuilds the server choice from the custom_url preference written by storeServer. The URL
     * goes to SessionState, and its mode flag from modeForServerUrl is applied. serverName is
     * derived from the URL only while it is still an empty string.
     */
    private void restoreServerSettings() {
        String url = AppUtils.getStringPref(preferences, "custom_url");
        SessionState.getInstance().onMessage(url);
        String mode_flag = modeForServerUrl(url);
        getSession().applyModeFlag(mode_flag, "activated");
        serverName = "".equals(serverName) ? ApiUtils.getServerMode(url) : serverName;
    }

    /**
     * Copies the tokens, profile fields, server URL and mode name from the app's WorkerApi client
     * into a new Session held by SessionState, with the username field as the user.
     */
    private void saveSessionInfo() {
        WorkerApi api = getApp().getClient();
        final Session session = new Session(api.getAccessToken(),
                api.getRefreshToken(),
                api.getFirstName(),
                api.getMiddleName(),
                api.getLastName(),
                username,
                api.getEmail(),
                api.getPhone());
        session.setServerUrl(api.getServerUrl());
        session.setCustomMode(api.getServerMode().name());
        SessionState.getInstance().setSession(session);
    }

    /**
     * Takes serverName from the SessionState token, or from the device locale's country when the
     * token is empty, and applies it as a region. The region row is visible only on a live server.
     */
    private void refreshServerState() {
        serverName = SessionState.getInstance().getToken();
        if (serverName.isEmpty()) {
            applyRegionFromCountry(Locale.getDefault().getCountry());
        } else {
            applyRegionFromCountry(serverName);
        }
        int visibility = getSession().isLiveServer() ? View.VISIBLE : View.INVISIBLE;
        server_layout.setVisibility(visibility);
    }

    /**
     * Continues the login once consent is accepted, and onStart also calls it when resuming a
     * login. Accounts that need an initial picture take it first; all others go straight to device
     * registration.
     */
    public void proceedAfterLogin() {
        showActivityProgress();
        if (getSession().isInitialPicture()) {
            requestPictureCapture(username);
        } else {
            registerDevice(username);
        }
    }

    @Override
    protected void onBackPressed() {
        // Clears the current fragment before opening the landing screen.
        activity.setFragment(null, false);
        activity.openScreen(ScreenId.LANDING);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a PublicActivity, or this cast throws.
        activity = (PublicActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        view = inflater.inflate(R.layout.fragment_public_login, container, false);
        bindViews();
        Bundle args = getArguments();
        if (null != args) {
            // A missing argument becomes an empty string, never null, which the isEmpty check in
            // registerIntercomUser relies on.
            jobId = args.getString("E_JOB_ID", "");
            serverName = args.getString("E_SERVER_NAME", "");
        } else {
            jobId = "";
            serverName = "";
        }
        ImageButton loginBackButton = view.findViewById(R.id.loginHeaderBackButton);
        loginBackButton.setOnClickListener(v -> onBackPressed());
        // The region row opens a picker over the serverLocations labels; Done passes the chosen
        // label to setRegion.
        server_layout.setOnClickListener(v -> {
            PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(getResources().getStringArray(R.array.serverLocations), 0.45);
            pickerDialog.setPositiveButton(getString(R.string.done), value -> {
                setRegion(value);
                pickerDialog.dismiss();
            });
            pickerDialog.setNegativeButton(getString(R.string.cancel), v1 -> pickerDialog.dismiss());
            pickerDialog.show(getChildFragmentManager(), "pick");
        });
        loginUsernameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String username = editable.toString();
                // Strips every space as it is typed. Setting the text fires this watcher again,
                // but the second pass finds no spaces and stops. For example, "jo hn" becomes
                // "john" with the cursor at the end, index 4.
                String cleanUsername = username.replaceAll(" ", "");
                if (!editable.toString().equals(cleanUsername)) {
                    loginUsernameET.setText(cleanUsername);
                    loginUsernameET.setSelection(cleanUsername.length());
                }
            }
        });
        loginButton.setOnClickListener(v -> {
            // The visible region label is turned into the SessionState token before any login
            // begins.
            applyRegionName(server_text.getText().toString());
            String username = loginUsernameET.getText().toString().trim();
            // The exact username custom-mode, after trimming, opens the server list instead of
            // logging in.
            if ("custom-mode".equals(username)) {
                showServerPicker();
            } else {
                attemptLogin();
            }
        });
        forgot_password_link.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The reset page is built from the current server URL, so it follows whichever server
            // is selected.
            i.setData(Uri.parse(getSession().getServerUrl() + "resetting/request"));
            startActivity(i);
        });
        //Terms and conditions
        LinearLayout termsLinkLayout = view.findViewById(R.id.loginTermsLinkLayout);
        termsLinkLayout.setOnClickListener(v -> {
            Intent termsAndConditionsIntent = new Intent(activity, TermsAndConditionsActivity.class);
            // This launch passes hideBottomButtons, whereas the consent flow launches the same
            // screen with FromLogIn.
            termsAndConditionsIntent.putExtra("hideBottomButtons", true);
            startActivity(termsAndConditionsIntent);
        });
        //Intercom chat dialog support
        Button chatButton = view.findViewById(R.id.loginIntercomChatButton);
        // The helper is given the shared dialog field.
        chatButton.setOnClickListener(v -> new IntercomHelper(activity, dialog).showDialog());
        return view;
    }

    @Override
    public void onPause() {
        // Cancels whichever session task the login chain last stored in authTask.
        if (authTask != null) {
            authTask.cancel(true);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the last consent or openings call was cancelled, the screen goes back to landing. The
        // setup below still runs afterwards.
        boolean isCancelled = null != call && call.isCanceled();
        if (isCancelled) {
            onBackPressed();
        }
        // Order matters: the server is restored before the button label and the region row are
        // computed from it.
        restoreServerSettings();
        updateLoginButton();
        refreshServerState();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = this.getArguments();
        // A GoOnWithLogIn argument resumes the flow at proceedAfterLogin. The flag is reset in the
        // same Bundle, so a later onStart does not repeat it. The username comes from the
        // SessionState route when one exists, otherwise from the session manager's extra info.
        if (null != extras && extras.getBoolean("GoOnWithLogIn")) {
            extras.putBoolean("GoOnWithLogIn", false);
            this.username = SessionState.getInstance().getRoute() != null
                    ? SessionState.getInstance().getRoute().getUsername()
                    : getSession().getExtraInfo();
            proceedAfterLogin();
        }
    }

    private void registerDevice(final String username) {
        // Registers the Airship push channel id with the server; an empty id is sent as the text
        // FAILED.
        String UAChanel = UAirship.shared().getPushManager().getChannelId();
        if (com.urbanairship.util.UAStringUtil.isEmpty(UAChanel)) {
            UAChanel = "FAILED";
        }
        Log.d(ErrorReporter.getStepTag(), "UA: " + UAChanel);

        authTask = getSession().requestDeviceRegistration(UAChanel, true, (responseCode, serviceCall) -> {
            switch (responseCode) {
                case 3: {
                    //Check if in live server
                    if (getSession().isLiveServer()) {
                        // On a live server, requestCode16 must return code 3 before Intercom
                        // registration. Code 4 asks for an upgrade, and other codes show the
                        // Intercom error without logging out.
                        authTask = getSession().requestCode16((responseCode1, serviceCall1) -> {
                            switch (responseCode1) {
                                case 3: {
                                    SharedPreferences userPrefs = getPreferences();
                                    // commit writes synchronously, so PREFS_INTERCOM_SECURE_MODE
                                    // is stored before registerIntercomUser runs.
                                    userPrefs.edit().putBoolean("PREFS_INTERCOM_SECURE_MODE", true).commit();
                                    registerIntercomUser(username);
                                    break;
                                }
                                case 4: {
                                    showUpgradeRequired();
                                    break;
                                }
                                default: {
                                    Log.e(ErrorReporter.getStepTag(), "Error! During get Intercom hash action: " + serviceCall1);
                                    showErrorSnackbar(getString(R.string.snack_bar_intercom_hash_error_login), R.color.red);
                                }
                            }
                        });
                    } else {
                        registerIntercomUser(username);
                    }
                    break;
                }
                case 4: {
                    logOut();
                    showUpgradeRequired();
                    break;
                }
                // Any other registration code shows an error and logs out, so the user starts over
                // from a fresh login.
                default: {
                    Log.e(ErrorReporter.getStepTag(), "Error! During new device register action: " + serviceCall);
                    showErrorSnackbar(getString(R.string.device_registration_error), R.color.red);
                    logOut();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable prompt whose OK button opens the camera. On RESULT_OK, the URI in the
     * E_CAMERA_PICTURE_URI extra is saved by ProfilePictureSaveTask. Code 2 continues with
     * registerDevice, -1 asks for an upgrade, and 0, 1 or any other code shows the login error. A
     * cancelled camera shows a yellow hint instead.
     */
    private void requestPictureCapture(final String username) {
        hideActivityProgress();
        CustomAlertDialog mBuilder = new CustomAlertDialog(activity, getString(R.string.you_must_take_picture),
                getString(R.string.your_agency_will_use_this_picture));
        mBuilder.showPositiveButton(getString(R.string.ok)).setOnClickListener(v -> {
            dialog.dismiss();
            openCamera((responseCode, data) -> {
                dialog.dismiss();
                showActivityProgress();
                if (responseCode == Activity.RESULT_OK) {
                    String cameraPictureUri = data.getExtras().getString("E_CAMERA_PICTURE_URI");
                    new ProfilePictureSaveTask(activity, cameraPictureUri, getSession(),
                            responseCode1 -> {
                                switch (responseCode1) {
                                    case -1: {
                                        showUpgradeRequired();
                                        break;
                                    }
                                    case 2: {
                                        registerDevice(username);
                                        break;
                                    }
                                    case 0:
                                    case 1: {
                                        showErrorSnackbar(getString(R.string.snack_bar_login_error_message), R.color.red);
                                        break;
                                    }
                                    default: {
                                        Log.e(ErrorReporter.getStepTag(), "Code not supported: " + responseCode1);
                                        showErrorSnackbar(getString(R.string.snack_bar_login_error_message), R.color.red);
                                    }
                                }
                            }).execute();
                } else {
                    showErrorSnackbar(getString(R.string.you_must_take_selfie), R.color.yellow);
                }
            });
        });
        // The listener reads the dialog field when clicked, so it dismisses the dialog created
        // here after the listener was attached.
        dialog = mBuilder.createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Method to return the server mode flag for the given URL
     *
     * @param url The URL to get the flag for
     * @return the given mode flag
     */

    static String modeForServerUrl(String url) {
        // The docker check looks for a substring or the emulator URL from the server list, and it
        // runs before the IP check and the exact matches. A URL that is not listed gives an empty
        // flag.
        if (url.contains("app_docker.php") || "http://10.0.2.2:8080/".equals(url)) {
            return "docker-mode";
        } else if (AppUtils.isIpUrl(url)) {
            return "custom-mode";
        } else {
            switch (url) {
                case "https://eu.server.example/":
                    return "eu-mode";
                case "https://us.server.example/":
                    return "us-mode";
                case "https://apac.server.example/":
                    return "apac-mode";
                case "https://staging.server.example/":
                    return "stag-mode";
                case "https://d1.server.example/":
                    return "dev1-mode";
                case "https://d2.server.example/":
                    return "dev2-mode";
                case "https://d3.server.example/":
                    return "dev3-mode";
                case "https://d4.server.example/":
                    return "dev4-mode";
                case "https://d5.server.example/":
                    return "dev5-mode";
                case "https://qa1.server.example/":
                    return "qa1-mode";
                case "https://qa2.server.example/":
                    return "qa2-mode";
                case "https://qa3.server.example/":
                    return "qa3-mode";
                case "https://qa4.server.example/":
                    return "qa4-mode";
                case "https://qa5.server.example/":
                    return "qa5-mode";
                default:
                    return "";
            }
        }
    }

    /**
     * Shows the missing-password snackbar and returns false only for empty text; any non-empty
     * password passes, including one made only of spaces.
     */
    private boolean validatePassword(final String password) {
        if (password.isEmpty()) {
            showSnackBar(getString(R.string.login_process_failed),
                    getString(R.string.please_enter_your_password),
                    -1,
                    R.color.white,
                    R.color.red);
        }
        return !password.isEmpty();
    }

    /**
     * Function to check if the username/email provided is empty or not.
     *
     * @param username The username to be checked.
     * @return <code>true</code> if the username provided is valid.
     */
    private boolean validateUsername(final String username) {
        // Only emptiness is checked here, after the text watcher has already removed spaces from
        // the field.
        if (username.isEmpty()) {
            showSnackBar(getString(R.string.login_process_failed),
                    getString(R.string.invalid_username),
                    -1,
                    R.color.white,
                    R.color.red);
        }
        return !username.isEmpty();
    }

    /**
     * Hides the progress and shows serviceCall as the message under a login-failed title, then
     * resets the session.
     */
    private void showErrorSnackbar(String serviceCall, int color) {
        hideActivityProgress();
        showSnackBar(getString(R.string.login_process_failed),
                serviceCall,
                -1,
                color);
        // The chosen server is kept across the session reset, so the next log in goes to it again.
        SessionManager.ServerMode mode = getSession().getServerMode();
        // The mode and URL are both read before clearSession and written back afterwards by
        // storeServer.
        String customUrl = AppUtils.getStringPref(preferences, "custom_url");
        getSession().clearSession();
        storeServer(mode, customUrl);
    }

    /**
     * Stores the given URL into the shared preferences and session state
     *
     * @param mode the server mode to store
     * @param url  The server URL to store into the shared preferences
     */
    private void storeServer(SessionManager.ServerMode mode, String url) {
        // Writes the server to all three places it is read from: SessionState, the session
        // manager's mode, and the custom_url preference that restoreServerSettings reads on
        // resume.
        SessionState.getInstance().onMessage(url);
        getSession().setServerMode(mode);
        AppUtils.putStringPref(preferences, "custom_url", url);
    }
}
