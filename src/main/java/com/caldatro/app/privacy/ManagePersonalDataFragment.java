/*
 * Lists the agencies whose GDPR requests the user can manage, and lets the account deletion prompt
 * open only when that list is empty. Each onResume builds a token-authenticated POST to
 * gdpr/requests and runs it with a progress dialog. The response callback turns each qualifying
 * agency entry into a ConsentRecord and stores the list in the shared Session from SessionState.
 * It then either fills the ListView or shows the no-agency layout. A 401 is handed to
 * TokenRefresher, with onRefreshSucceeded and onRefreshError overridden here; the delete button
 * reads back whatever list the last successful response stored.
 */
package com.caldatro.app.privacy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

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
import com.caldatro.app.tools.AgencyArrayAdapter;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import androidx.appcompat.app.AlertDialog;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ManagePersonalDataFragment extends BaseFragment {

    private MainActivity activity;
    private Context context;
    private View rootView;
    private Button deleteAccountButton;
    /**
     * Shared Session set in setupViews; onSuccess replaces its agency list, and the list click and
     * delete handler read that list back.
     */
    private Session agencyStore;
    /**
     * Holds whichever dialog was created last. Every dismiss handler closes the dialog through
     * this field, so a handler closes the dialog stored here at click time, not necessarily its
     * own.
     */
    private AlertDialog dialog;
    /**
     * Call built by the latest fetchGdprRequests; onResume runs it and checks whether the previous
     * one was cancelled.
     */
    private Call<ResponseBody> call;

    /**
     * Receives the gdpr/requests result: onSuccess builds the agency list, onJsonError covers
     * parse and body problems, and onFailure covers HTTP errors.
     */
    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String tag) {
            // Progress is closed first so it goes away on every path below, including the ones
            // that end in onJsonError.
            hideProgressDialog();
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // body.string() reads the whole body and is the source of the IOException
                    // caught below.
                    JsonObject parsedResponse = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "::service: " + tag + ""
                            + "::response: " + parsedResponse.toString());
                    ArrayList<ConsentRecord> consents = new ArrayList<>();
                    // Expects data.gdprRequest to be an array whose elements each hold an agency
                    // object and a requests object.
                    JsonArray requests = parsedResponse
                            .get("data").getAsJsonObject().get("gdprRequest").getAsJsonArray();
                    for (JsonElement item : requests) {
                        JsonObject request = item.getAsJsonObject();
                        JsonObject partner = request.get("agency").getAsJsonObject();
                        // The app's own entry and agencies without GDPR agreement are not listed
                        if ("CaldaTro".equals(partner.get("name").getAsString())
                                || !partner.get("gdprAgree").getAsBoolean()) {
                            continue;
                        }

                        // gdprAgree is always true at this point, because entries with false were
                        // skipped just above.
                        ConsentRecord consent = new ConsentRecord(
                                partner.get("name").getAsString(),
                                partner.get("id").getAsInt(),
                                partner.get("gdprAgree").getAsBoolean()
                        );
                        JsonObject consentData = request.get("requests").getAsJsonObject();
                        // With no request entries the record starts from createDefaultConsent;
                        // otherwise the server's entries are laid over what getConsentData already
                        // holds.
                        if (consentData.size() == 0) {
                            consent.setConsentData(consent.createDefaultConsent());
                        } else {
                            consent.setConsentData(mergeRequestOptions(consent, consentData));
                        }
                        consents.add(consent);
                    }
                    // The Session list is replaced even when empty, so an empty response clears
                    // the list left from an earlier load.
                    agencyStore.setAgencies(consents);
                    // The primary style matches the delete handler, which only offers deletion
                    // when the list is empty.
                    if (agencyStore.getAgencies().isEmpty()) {
                        deleteAccountButton.setBackgroundResource(R.drawable.button_primary_cta);
                    }
                    showAgencies();
                } catch (IOException ex) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", ex);
                    onJsonError(AppUtils.errorJson(ex.getMessage()), tag);
                }
            } else {
                // A response without a body goes through the same error path as a parse failure.
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
            }
        }

        // Replaces each of the four request keys present in consentData with the server's object
        // and leaves the others as they were. It edits the object returned by getConsentData and
        // returns that same reference. Example: consentData holding only dataRemoval changes just
        // dataRemoval, while restrictData, agencyConsent and dataAccessRequest keep their earlier
        // values.
        private JsonObject mergeRequestOptions(ConsentRecord consent, JsonObject consentData) {
            JsonObject mergedData = consent.getConsentData();

            if (consentData.has("restrictData")) {
                mergedData.remove("restrictData");
                mergedData.add("restrictData", consentData.get("restrictData").getAsJsonObject());
            }

            if (consentData.has("agencyConsent")) {
                mergedData.remove("agencyConsent");
                mergedData.add("agencyConsent", consentData.get("agencyConsent").getAsJsonObject());
            }

            if (consentData.has("dataAccessRequest")) {
                mergedData.remove("dataAccessRequest");
                mergedData.add("dataAccessRequest", consentData.get("dataAccessRequest").getAsJsonObject());
            }

            if (consentData.has("dataRemoval")) {
                mergedData.remove("dataRemoval");
                mergedData.add("dataRemoval", consentData.get("dataRemoval").getAsJsonObject());
            }

            return mergedData;
        }

        @Override
        public void onJsonError(JsonObject resultResponse, String tag) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + "::"
                    + "response: " + resultResponse.toString());
            // A cancelled request is only logged; any other error shows the generic connection
            // message rather than the server's text.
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
                // This branch leaves the progress dialog up; onRefreshError is where it is hidden
                // if the refresh fails.
                new TokenRefresher(activity, getWorkerApi(),  ManagePersonalDataFragment.this);
            } else {
                hideProgressDialog();
                // Other HTTP failures show the message AppUtils extracts from the response.
                String message = AppUtils.getErrorMessage(response);
                showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
            }
        }

        // Reads the list back from the Session, so the screen shows exactly what onSuccess stored.
        private void showAgencies() {
            if (!agencyStore.getAgencies().isEmpty()) {
                ListView listView = (ListView) rootView.findViewById(R.id.listView);
                AgencyArrayAdapter adapter = new AgencyArrayAdapter(context,
                        R.layout.agency_list, agencyStore.getAgencies());
                listView.setAdapter(adapter);
                // The tapped record is passed as a Serializable under the key agency, the key
                // PersonalDataAgencyFragment reads from its arguments.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    Bundle params = new Bundle();
                    params.putSerializable("agency", agencyStore.getAgencies().get(position));
                    activity.showScreen(ScreenId.PROFILE_USER_AGENCY, params);
                });
            } else {
                // With no agencies the list section is hidden and the no-agency section shown
                // instead.
                rootView.findViewById(R.id.linearLayoutWithAgency).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearLayoutNoAgency).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onBackPressed() {
        // Back always goes to the profile settings screen, with no prompt.
        activity.navigateTo(ScreenId.PROFILE_SETTINGS);
    }

    /**
     * This sends the request and stores its call, which onResume shows progress for with
     * executeWithProgress.
     */
    private void fetchGdprRequests() {
        // Each fetch makes a new ApiRequest bound to the shared callback.
        ApiRequest apiRequest = new ApiRequest(callback);
        String baseUrl = getWorkerApi().getServerUrl() + "api/mobile/";
        // The access token is read at build time, so a rebuilt call picks up whatever token
        // getWorkerApi holds then.
        call = apiRequest.postWithToken(getWorkerApi().getAccessToken(), baseUrl,"gdpr/requests");
    }

    private void setupViews() {
        // The callback writes into agencyStore, so this must be set before any response;
        // onCreateView calls setupViews ahead of onResume.
        agencyStore = SessionState.getInstance().getRoute();
        activity = (MainActivity) getActivity();
        context = getContext();
        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        deleteAccountButton = (Button) rootView.findViewById(R.id.deleteAccountBtn);

        backButton.setOnClickListener(v -> onBackPressed());

        // Deletion is offered only when the last stored list is empty; otherwise a warning is
        // shown with returnBack false, so the user stays here.
        deleteAccountButton.setOnClickListener(view -> {
            if(agencyStore.getAgencies().isEmpty()) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity,
                        getString(R.string.are_you_sure),
                        getString(R.string.manage_personal_data_send_request_question));
                customAlertDialog
                        .showNegativeButton(getString(R.string.do_not_send)
                                .toUpperCase(Locale.getDefault()))
                        .setOnClickListener(view1 -> {
                            dialog.dismiss();
                        });
                customAlertDialog
                        .showPositiveButton(getString(R.string.send_request)
                                .toUpperCase(Locale.getDefault()))
                        .setOnClickListener(view1 -> {
                            // The first dialog is dismissed before the field is reassigned to the
                            // second one below; in the other order the first dialog would stay
                            // open with no handle left to close it.
                            dialog.dismiss();
                            CustomAlertDialog customAlertDialog1 = new CustomAlertDialog(activity,
                                    getString(R.string.deletion_request_submitted),
                                    getString(R.string.manage_personal_data_send_request_question2));
                            customAlertDialog1
                                    .showNegativeButton(getString(R.string.ok))
                                    .setOnClickListener(view2 -> {
                                        dialog.dismiss();
                                    });
                            customAlertDialog1
                                    .showPositiveButton(getString(R.string.open_ticket)
                                            .toUpperCase(Locale.getDefault()))
                                    .setOnClickListener(view2 -> {
                                        dialog.dismiss();
                                        // Opens the message composer from the shared Intercom
                                        // client after the dialog is closed.
                                        Intercom.client().displayMessageComposer();
                                    });
                            dialog = customAlertDialog1.createDialog();
                            // Non-cancelable, so only the two buttons close it.
                            dialog.setCancelable(false);
                            dialog.show();
                        });
                dialog = customAlertDialog.createDialog();
                dialog.setCancelable(false);
                dialog.show();
            }
            else {
                showConfirmDialog(getString(R.string.warning), getString(R.string.unable_delete), false);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manage_personal_data,
                container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reads the call left by the previous visit, before fetchGdprRequests replaces it;
        // after navigating back the method still goes on to fetch.
        if(call != null && call.isCanceled()) {
            onBackPressed();
        }
        // Each resume fetches again, so the list reflects consent changes made on the agency
        // screen.
        fetchGdprRequests();
        executeWithProgress(call);
    }

    @Override
    public void onRefreshSucceeded() {
        // After a token refresh the gdpr/requests call is rebuilt, reading the access token again.
        fetchGdprRequests();
    }

    @Override
    public void onRefreshError(String tag) {
        // Closes the progress that onFailure's 401 branch left up; an empty tag shows no snackbar.
        hideProgressDialog();
        if(!tag.isEmpty()) {
            showSnackBar(getString(R.string.error),
                    tag,
                    -1,
                    R.color.red,
                    null);
        }
    }

    public static ManagePersonalDataFragment newInstance() {
        return new ManagePersonalDataFragment();
    }

    /**
     * Shows a single Close button. With returnBack true it also leaves to the settings screen
     * through onBackPressed. The dialog is non-cancelable, so that button is the only way out.
     */
    private void showConfirmDialog(String title, String msg, final boolean returnBack) {

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, title, msg);
        customAlertDialog
                .showNeutralButton(getString(R.string.close)
                        .toUpperCase(Locale.getDefault()))
                .setOnClickListener(view -> {
                    dialog.dismiss();
                    if (returnBack) {
                        onBackPressed();
                    }
                });
        dialog = customAlertDialog.createDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

}
