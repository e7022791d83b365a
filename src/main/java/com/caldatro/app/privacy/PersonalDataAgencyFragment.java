/*
 * Lets the user file or withdraw GDPR requests toward one agency, given as a ConsentRecord under
 * the argument key agency. Four option rows, agencyConsent, restrictData, dataAccessRequest and
 * dataRemoval, each carry a status mark the user toggles. pendingRequestCount follows those marks
 * and drives the submit button style and the leave prompt. Submitting, or tapping a row's cancel
 * area, stores a body in pendingRequestBody and posts it to gdpr/setRequest, and after a 401 and
 * token refresh onRefreshSucceeded posts that same body again. A successful reply is merged into
 * both this record and the Session copy, and refreshLastRequests then redraws every row from the
 * merged data.
 */
package com.caldatro.app.privacy;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.ConsentRecord;
import com.caldatro.app.account.Session;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class PersonalDataAgencyFragment extends BaseFragment {

    private MainActivity activity;
    private View rootView;
    private Button submitButton;
    private AlertDialog dialog;
    /**
     * Number of status marks currently visible. toggleStatus keeps it in step on taps, onSuccess
     * recounts it, and discard resets it to zero; onBackPressed prompts while it is above zero.
     */
    private int pendingRequestCount;
    /**
     * The four enabled flags are set by refreshLastRequests: false while that option's value is
     * true in the consent data, which makes taps on its row do nothing.
     */
    private boolean withdrawConsentEnabled;
    private boolean stopUsageEnabled;
    private boolean accessRequestEnabled;
    private boolean deletionEnabled;
    private ImageView withdrawConsentStatus;
    private ImageView stopUsageStatus;
    private ImageView accessStatus;
    private ImageView deletionStatus;
    /**
     * A row's cancel view, cancel layout and last-request text are always shown or hidden together
     * through setRowVisibility.
     */
    private View withdrawCancelView;
    private View stopUsageCancelView;
    private View accessCancelView;
    private View deletionCancelView;
    private RelativeLayout withdrawCancelLayout;
    private RelativeLayout stopUsageCancelLayout;
    private RelativeLayout accessCancelLayout;
    private RelativeLayout deletionCancelLayout;
    private TextView withdrawLabel;
    private TextView stopUsageLabel;
    private TextView accessLabel;
    private TextView deletionLabel;
    /**
     * Its consent data must hold all four request keys, each with value and lastRequest, because
     * showLastRequest reads them without checking.
     */
    private ConsentRecord agency;
    /**
     * Latest gdpr/setRequest call; onResume checks whether it was cancelled.
     */
    private Call<ResponseBody> call;

    /**
     * Body of the last request sent, kept in a field so onRefreshSucceeded can post the same body
     * again after a token refresh.
     */
    private JsonObject pendingRequestBody;
    /**
     * Receives gdpr/setRequest results from both the submit button and the cancel areas.
     */
    private ResponseCallback callback = new ResponseCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> response, String tag) {
            // Progress is closed first so every path below ends without it.
            hideProgressDialog();
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    JsonObject parsedResponse = AppUtils.parseJsonObject(body.string());
                    // All three checks must hold, data present and gpdrRequests present as an
                    // array; anything else is logged and reported as a bad response.
                    if (parsedResponse.has("data")
                            && parsedResponse.get("data").getAsJsonObject().has("gpdrRequests")
                            && parsedResponse.get("data").getAsJsonObject().get("gpdrRequests").isJsonArray()) {
                        JsonArray gpdrRequests = parsedResponse.get("data").getAsJsonObject().get("gpdrRequests").getAsJsonArray();
                        JsonObject mergedData = mergeRequests(gpdrRequests);
                        // The merged object goes both into this screen's record and into the
                        // matching Session entry, so later readers of the Session see the same
                        // state.
                        agency.setConsentData(mergedData);
                        Session agencyStore = SessionState.getInstance().getRoute();
                        agencyStore.findAgencyById(agency.getVersion())
                                .setConsentData(mergedData);
                        // Redrawing hides the marks of options whose value came back true and
                        // disables those rows before the recount.
                        refreshLastRequests();
                        // The count follows the marks still visible after the refresh, so leaving
                        // the screen prompts only while selections remain.
                        pendingRequestCount = 0;
                        // Example: with marks on restrictData and dataRemoval, a reply that sets
                        // only dataRemoval true hides that mark, so the count ends at 1 and the
                        // button keeps its active style.
                        for (View status : new View[]{withdrawConsentStatus, stopUsageStatus, accessStatus, deletionStatus}) {
                            if (status.getVisibility() == View.VISIBLE) ++pendingRequestCount;
                        }
                        updateSubmitButton();
                        // returnBack false keeps the user on this screen after confirming.
                        showDialog(getString(R.string.request_submitted),
                                getString(R.string.agency_will_contact_you), false);
                    } else {
                        Log.d(ErrorReporter.getStepTag(), "::response: " + parsedResponse.toString());
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
                    }
                } catch (IOException ex) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", ex);
                    onJsonError(AppUtils.errorJson(ex.getMessage()), tag);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
            }
        }

        // Walks the array in order and replaces each of the four keys an element carries with a
        // trimmed copy from toRequestValue. When several elements carry the same key the last one
        // wins: a first element with dataRemoval value true followed by one with value false
        // leaves false. Keys that no element carries keep their earlier value. The object returned
        // by getConsentData is edited in place and returned.
        private JsonObject mergeRequests(JsonArray requests) {
            JsonObject mergedData = agency.getConsentData();

            for (JsonElement requestValue : requests) {
                JsonObject request = requestValue.getAsJsonObject();

                if (request.has("agencyConsent")) {
                    mergedData.remove("agencyConsent");
                    mergedData.add("agencyConsent", toRequestValue(request.get("agencyConsent").getAsJsonObject()));
                }

                if (request.has("restrictData")) {
                    mergedData.remove("restrictData");
                    mergedData.add("restrictData", toRequestValue(request.get("restrictData").getAsJsonObject()));
                }

                if (request.has("dataAccessRequest")) {
                    mergedData.remove("dataAccessRequest");
                    mergedData.add("dataAccessRequest", toRequestValue(request.get("dataAccessRequest").getAsJsonObject()));
                }

                if (request.has("dataRemoval")) {
                    mergedData.remove("dataRemoval");
                    mergedData.add("dataRemoval", toRequestValue(request.get("dataRemoval").getAsJsonObject()));
                }
            }

            return mergedData;
        }

        // Copies only value and lastRequest and drops any other field of the server object, giving
        // the shape refreshLastRequests and showLastRequest read. Both fields must be present.
        private JsonObject toRequestValue(JsonObject request) {
            JsonObject requestValue = new JsonObject();
            requestValue.addProperty("value", Boolean.valueOf(request.get("value").getAsBoolean()));
            requestValue.addProperty("lastRequest", request.get("lastRequest").getAsString());
            return requestValue;
        }

        @Override
        public void onJsonError(JsonObject resultResponse, String tag) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + ""
                    + "::response: " + resultResponse.toString());
            // A cancelled request is only logged; other errors show the generic connection
            // message.
            if (!"Request cancelled".equals(resultResponse.get("error").getAsString())) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error),
                        -1,
                        R.color.red,
                        null);
            }
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String tag) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + ""
                    + "::response: " + AppUtils.getErrorMessage(response));
            if (response.code() == 401) { //case of unauthorized, expired or invalid token
                // This branch leaves the progress dialog up; onRefreshError hides it if the
                // refresh fails.
                new TokenRefresher(activity, getWorkerApi(), PersonalDataAgencyFragment.this);
            } else {
                hideProgressDialog();
                String message = AppUtils.getErrorMessage(response);
                showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
            }
        }

    };

    public static PersonalDataAgencyFragment newInstance() {
        return new PersonalDataAgencyFragment();
    }

    /**
     * Builds a body that sets one request key to false. The cancel areas use it, and a cancel area
     * is only shown while that option's value is true. Example: property dataRemoval with an id of
     * 12 gives agency_id 12 and request {"dataRemoval": false}.
     */
    private JsonObject buildSingleRequest(String property) {
        JsonObject request = new JsonObject();
        // agency_id comes from getVersion, the same value onSuccess passes to findAgencyById.
        request.addProperty("agency_id", Integer.valueOf(agency.getVersion()));

        JsonObject userRequest = new JsonObject();
        userRequest.addProperty(property, Boolean.valueOf(false));

        request.add("request", userRequest);
        return request;
    }

    /**
     * Reads pendingRequestBody, so callers must set it first; each call replaces the stored call.
     */
    private void submitRequest() {
        ApiRequest apiRequest = new ApiRequest(callback);
        String baseUrl = getWorkerApi().getServerUrl() + "api/mobile/";
        call = apiRequest.postJsonWithToken(getWorkerApi().getAccessToken(), baseUrl, "gdpr/setRequest", pendingRequestBody);
        executeWithProgress(call);
    }

    // Flips the selection mark and keeps the count of pending requests in step
    private int toggleStatus(View statusView) {
        // Returns the new visibility instead of setting it, so the caller must apply the result or
        // the count and the mark drift apart. Hiding uses INVISIBLE, which keeps the row's layout
        // in place.
        if (statusView.getVisibility() == View.VISIBLE) {
            --pendingRequestCount;
            return View.INVISIBLE;
        } else {
            ++pendingRequestCount;
            return View.VISIBLE;
        }
    }

    /**
     * Includes only marked options, each as true; unmarked ones are left out rather than sent as
     * false. Example: marks on agencyConsent and dataAccessRequest give request {"agencyConsent":
     * true, "dataAccessRequest": true}.
     */
    private JsonObject buildRequestBody() {
        JsonObject request = new JsonObject();
        request.addProperty("agency_id", Integer.valueOf(this.agency.getVersion()));

        JsonObject requestData = new JsonObject();

        if (View.VISIBLE == withdrawConsentStatus.getVisibility()) {
            requestData.addProperty("agencyConsent", Boolean.valueOf(true));
        }

        if (View.VISIBLE == stopUsageStatus.getVisibility()) {
            requestData.addProperty("restrictData", Boolean.valueOf(true));
        }

        if (View.VISIBLE == accessStatus.getVisibility()) {
            requestData.addProperty("dataAccessRequest", Boolean.valueOf(true));
        }

        if (View.VISIBLE == deletionStatus.getVisibility()) {
            requestData.addProperty("dataRemoval", Boolean.valueOf(true));
        }

        request.add("request", requestData);

        return request;
    }

    private void setupViews() {

        // Reset each time the view is built, since no mark is visible yet.
        this.pendingRequestCount = 0;

        Bundle args = getArguments();
        // Missing arguments and a missing record both end in the error branch below.
        if (args != null) {
            agency = (ConsentRecord) getArguments().getSerializable("agency");
        }
        if (agency == null) {
            // Its OK button leads back through onBackPressed, and with the count at zero no
            // discard prompt appears; the return stops before any view field is bound.
            showDialog(getString(R.string.error), getString(R.string.no_result_found), true);
            onDestroy();
            return;
        }

        Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
        this.submitButton = (Button) rootView.findViewById(R.id.submitButton);
        RelativeLayout withdrawConsentOption = (RelativeLayout) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyOption);
        RelativeLayout stopUsageOption = (RelativeLayout) rootView.findViewById(R.id.stopFutherUsageOfMyDataOption);
        RelativeLayout accessRequestOption = (RelativeLayout) rootView.findViewById(R.id.gainAccessToAllDataCollectedOption);
        RelativeLayout deletionOption = (RelativeLayout) rootView.findViewById(R.id.deleteAllMyDataOption);

        withdrawConsentStatus = (ImageView) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyStatus);
        stopUsageStatus = (ImageView) rootView.findViewById(R.id.stopFutherUsageOfMyDataStatus);
        accessStatus = (ImageView) rootView.findViewById(R.id.gainAccessToAllDataCollectedStatus);
        deletionStatus = (ImageView) rootView.findViewById(R.id.deleteAllMyDataStatus);

        withdrawCancelView = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyViewCancel);
        stopUsageCancelView = rootView.findViewById(R.id.stopFutherUsageOfMyDataViewCancel);
        accessCancelView = rootView.findViewById(R.id.gainAccessToAllDataCollectedViewCancel);
        deletionCancelView = rootView.findViewById(R.id.deleteAllMyDataViewCancel);

        withdrawCancelLayout = (RelativeLayout) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyCancel);
        stopUsageCancelLayout = (RelativeLayout) rootView.findViewById(R.id.stopFutherUsageOfMyDataCancel);
        accessCancelLayout = (RelativeLayout) rootView.findViewById(R.id.gainAccessToAllDataCollectedCancel);
        deletionCancelLayout = (RelativeLayout) rootView.findViewById(R.id.deleteAllMyDataCancel);

        withdrawLabel = (TextView) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicy);
        stopUsageLabel = (TextView) rootView.findViewById(R.id.stopFutherUsageOfMyData);
        accessLabel = (TextView) rootView.findViewById(R.id.gainAccessToAllDataCollected);
        deletionLabel = (TextView) rootView.findViewById(R.id.deleteAllMyData);

        // The withdraw description is formatted with the app name.
        String withdrawConsenstDescriptionText = getString(R.string.withdraw_consent_privacy_policy_description, getString(R.string.app_name));

        ((TextView) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyDescription)).setText(withdrawConsenstDescriptionText);
        ((TextView) rootView.findViewById(R.id.agencyName)).setText(agency.getConsentType());

        // Must run before any tap: it sets the enabled flags the option listeners check and greys
        // rows whose request is already on record.
        refreshLastRequests();

        submitButton.setOnClickListener(view -> {
            // The button stays clickable while styled as disabled, so this check is what keeps an
            // empty request from being sent.
            if (hasSelectedOptions()) {
                pendingRequestBody = buildRequestBody();
                submitRequest();
            }
        });

        closeButton.setOnClickListener(v -> onBackPressed());

        withdrawConsentOption.setOnClickListener(view -> {
            // Taps are ignored while the option is disabled, that is while its value is true.
            if (withdrawConsentEnabled) {
                withdrawConsentStatus.setVisibility(toggleStatus(withdrawConsentStatus));
                updateSubmitButton();
            }
        });

        stopUsageOption.setOnClickListener(view -> {
            if (stopUsageEnabled) {
                stopUsageStatus.setVisibility(toggleStatus(stopUsageStatus));
                updateSubmitButton();
            }
        });

        accessRequestOption.setOnClickListener(view -> {
            if (accessRequestEnabled) {
                accessStatus.setVisibility(toggleStatus(accessStatus));
                updateSubmitButton();
            }
        });

        deletionOption.setOnClickListener(view -> {
            if (deletionEnabled) {
                deletionStatus.setVisibility(toggleStatus(deletionStatus));
                updateSubmitButton();
            }
        });

        // Cancel areas bypass the marks. They overwrite pendingRequestBody with a single-key false
        // body and send it at once, and any marked selections are not included.
        withdrawCancelLayout.setOnClickListener(view -> {
            pendingRequestBody = buildSingleRequest("agencyConsent");
            submitRequest();
        });

        stopUsageCancelLayout.setOnClickListener(view -> {
            pendingRequestBody = buildSingleRequest("restrictData");
            submitRequest();
        });

        accessCancelLayout.setOnClickListener(view -> {
            pendingRequestBody = buildSingleRequest("dataAccessRequest");
            submitRequest();
        });

        deletionCancelLayout.setOnClickListener(view -> {
            pendingRequestBody = buildSingleRequest("dataRemoval");
            submitRequest();
        });
    }

    /**
     * Checks the marks themselves rather than pendingRequestCount; INVISIBLE and GONE both count
     * as not selected.
     */
    private boolean hasSelectedOptions() {
        return (View.VISIBLE == withdrawConsentStatus.getVisibility()
                || View.VISIBLE == stopUsageStatus.getVisibility()
                || View.VISIBLE == accessStatus.getVisibility()
                || View.VISIBLE == deletionStatus.getVisibility());
    }

    /**
     * Only the background changes; clicks still reach the handler, which relies on
     * hasSelectedOptions.
     */
    private void updateSubmitButton() {
        if (this.pendingRequestCount > 0) {
            submitButton.setBackgroundResource(R.drawable.button_primary_cta);
        } else {
            submitButton.setBackgroundResource(R.drawable.button_magenta_disabled);
        }
    }

    /**
     * Redraws the four rows from the consent data in the same way. For each row, showLastRequest
     * fills the date text first, then setRowVisibility overrides its visibility, so the date shows
     * only while the value is true. A true value also hides the mark, greys the label and disables
     * toggling. A false value restores the darker label and enables toggling, but leaves the mark
     * as it was.
     */
    private void refreshLastRequests() {
        JsonObject consentData = agency.getConsentData();

        TextView withdrawLastRequest =
                (TextView) rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyLastRequest);
        showLastRequest(withdrawLastRequest, "agencyConsent");
        if (consentData.has("agencyConsent") &&
                    consentData.get("agencyConsent").getAsJsonObject().get("value").getAsBoolean()) {
            withdrawConsentStatus.setVisibility(View.INVISIBLE);
            withdrawLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(withdrawCancelView, withdrawCancelLayout, withdrawLastRequest, View.VISIBLE);
            withdrawConsentEnabled = false;
        } else {
            withdrawLabel.setTextColor(ContextCompat.getColor(activity, R.color.DeepGrey));
            setRowVisibility(withdrawCancelView, withdrawCancelLayout, withdrawLastRequest, View.GONE);
            withdrawConsentEnabled = true;
        }

        TextView stopUsageLastRequest =
                (TextView) rootView.findViewById(R.id.stopFutherUsageOfMyDataLastRequest);
        showLastRequest(stopUsageLastRequest, "restrictData");
        if (consentData.has("restrictData") &&
                    consentData.get("restrictData").getAsJsonObject().get("value").getAsBoolean()) {
            stopUsageStatus.setVisibility(View.INVISIBLE);
            stopUsageLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(stopUsageCancelView, stopUsageCancelLayout, stopUsageLastRequest, View.VISIBLE);
            stopUsageEnabled = false;
        } else {
            stopUsageLabel.setTextColor(ContextCompat.getColor(activity, R.color.DeepGrey));
            setRowVisibility(stopUsageCancelView, stopUsageCancelLayout, stopUsageLastRequest, View.GONE);
            stopUsageEnabled = true;
        }

        TextView accessRequestLastRequest =
                (TextView) rootView.findViewById(R.id.gainAccessToAllDataCollectedLastRequest);
        showLastRequest(accessRequestLastRequest, "dataAccessRequest");
        if (consentData.has("dataAccessRequest") &&
                    consentData.get("dataAccessRequest").getAsJsonObject().get("value").getAsBoolean()) {
            accessStatus.setVisibility(View.INVISIBLE);
            accessLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(accessCancelView, accessCancelLayout, accessRequestLastRequest, View.VISIBLE);
            accessRequestEnabled = false;
        } else {
            accessLabel.setTextColor(ContextCompat.getColor(activity, R.color.DeepGrey));
            setRowVisibility(accessCancelView, accessCancelLayout, accessRequestLastRequest, View.GONE);
            accessRequestEnabled = true;
        }

        TextView deletionLastRequest =
                (TextView) rootView.findViewById(R.id.deleteAllMyDataLastRequest);
        showLastRequest(deletionLastRequest, "dataRemoval");
        if (consentData.has("dataRemoval") &&
                    consentData.get("dataRemoval").getAsJsonObject().get("value").getAsBoolean()) {
            deletionStatus.setVisibility(View.INVISIBLE);
            deletionLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(deletionCancelView, deletionCancelLayout, deletionLastRequest, View.VISIBLE);
            deletionEnabled = false;
        } else {
            deletionLabel.setTextColor(ContextCompat.getColor(activity, R.color.DeepGrey));
            setRowVisibility(deletionCancelView, deletionCancelLayout, deletionLastRequest, View.GONE);
            deletionEnabled = true;
        }
    }

    @Override
    protected void onBackPressed() {
        // Unsent marks trigger a discard prompt; with none the screen leaves at once.
        if (this.pendingRequestCount > 0) {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity,
                    getString(R.string.you_have_unsubmitted_requests),
                    getString(R.string.discard_them));
            customAlertDialog
                    .showNegativeButton(getString(R.string.cancel)
                            .toUpperCase(Locale.getDefault()))
                    .setOnClickListener(view -> this.dialog.dismiss());
            customAlertDialog
                    .showPositiveButton(getString(R.string.discard).toUpperCase(Locale.getDefault()))
                    .setOnClickListener(view -> {
                        this.pendingRequestCount = 0;
                        this.dialog.dismiss();
                        // Discarding zeroes the count before leaving, so the prompt cannot reopen
                        // on the way out.
                        activity.navigateTo(ScreenId.PROFILE_PERSONAL_DATA);
                    });
            // Unlike the other dialogs here, this one is left cancelable.
            this.dialog = customAlertDialog.createDialog();
            this.dialog.show();
        } else {
            activity.navigateTo(ScreenId.PROFILE_PERSONAL_DATA);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is set here, before onCreateView runs setupViews, because refreshLastRequests
        // uses it for label colours and the dialogs use it as their context.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_data_agency,
                container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        // Checked before super.onResume. A cancelled call leads back through onBackPressed, which
        // can still raise the discard prompt if marks remain.
        if(call != null && call.isCanceled()) {
            onBackPressed();
        }
        super.onResume();
    }

    @Override
    public void onRefreshSucceeded() {
        // Posts pendingRequestBody again, so the body that got the 401 is the one resent.
        submitRequest();
    }

    @Override
    public void onRefreshError(String tag) {
        // Closes the progress left up by onFailure's 401 branch; an empty tag shows no snackbar.
        hideProgressDialog();
        if(!tag.isEmpty()) {
            showSnackBar(getString(R.string.error),
                    tag,
                    -1,
                    R.color.red,
                    null);
        }

    }

    /**
     * Shows a single OK button, and with returnBack true the button also leaves through
     * onBackPressed. The dialog is non-cancelable, so that button is the only way out.
     */
    private void showDialog(String title, String msg, final boolean returnBack) {

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, title, msg);
        customAlertDialog
                .showNeutralButton(getString(R.string.ok))
                .setOnClickListener(view -> {
                    this.dialog.dismiss();
                    if (returnBack) onBackPressed();
                });
        this.dialog = customAlertDialog.createDialog();
        this.dialog.setCancelable(false);
        this.dialog.show();

        // getWindow can return null, hence the check; the transparent background is applied once
        // the dialog is shown.
        Window dialogWindow = this.dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Applies one visibility to the cancel view, cancel layout and last-request text of a row.
     */
    private void setRowVisibility(View viewCancel,
                                  View layoutCancel,
                                  TextView lastRequest,
                                  int visibility) {
        viewCancel.setVisibility(visibility);
        layoutCancel.setVisibility(visibility);
        lastRequest.setVisibility(visibility);
    }

    // Shows the date of the last request as "Last request <day> <month name> <year>"
    private void showLastRequest(View lastRequestView, String requestType) {
        // Expects lastRequest to hold a four-digit year at positions 0 to 3, the month at 5 to 6
        // and the day at 8 to 9; an empty string hides the view instead.
        String lastRequest = agency.getConsentData().get(requestType).getAsJsonObject().get("lastRequest").getAsString();
        if (lastRequest.isEmpty()) {
            lastRequestView.setVisibility(View.GONE);
        } else {
            // parseInt drops a leading zero from the day, so a day of 07 prints as 7. The month
            // number minus one indexes the zero-based month names of the default locale, so 01
            // picks the first name. The "Last request" prefix is fixed English text.
            String date = "Last request " + Integer.parseInt(lastRequest.substring(8, 10)) + " " +
                                  new DateFormatSymbols().getMonths()[Integer.parseInt(lastRequest.substring(5, 7)) - 1] + " " +
                                  lastRequest.substring(0, 4);
            ((TextView) lastRequestView).setText(date);
            // This visibility is later overridden by setRowVisibility in refreshLastRequests.
            lastRequestView.setVisibility(View.VISIBLE);
        }
    }
}
