/*
 * Shows the signed-in worker's jobs in three stacked lists (action required, awaiting response and
 * history), loaded from the server's mobile jobs endpoint and reloaded by swipe. Lifecycle order
 * matters: onCreate captures the hosting MainActivity, onViewCreated binds views and the session,
 * and onResume then calls loadJobs, which clears the lists, sends the request to jobsCallback and
 * starts the spinner. jobsCallback turns data.results.hits into cards per section and
 * data.results.count into see-all links, while tapping a card fetches that job through
 * detailsCallback and opens the details screen. A 401 in either callback hands control to
 * TokenRefresher, whose outcome returns through onRefreshSucceeded or onRefreshError. Apart from
 * 401s, callback paths on an attached fragment stop the spinner through the overridden
 * hideProgressDialog.
 */
package com.caldatro.app.jobs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.api.SessionManager;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Depends on its host being a MainActivity: the cast in onCreate and the calls to getSession and
 * showScreen all go through that type.
 */
public class MyJobsFragment extends BaseFragment {
    private MainActivity activity;
    /**
     * Holds only the job-details call started by a card tap, so onPause can cancel it; the
     * jobs-list request sent by loadJobs is not stored here.
     */
    private Call<ResponseBody> request;
    private View rootView;
    private SessionManager session;
    private TextView actionRequiredSeeAll;
    private TextView awaitingResponseSeeAll;
    private TextView historySeeAll;
    private TextView actionRequiredEmpty;
    private TextView awaitingResponseEmpty;
    private TextView historyEmpty;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The hits object from the last successful jobs response, assigned in onSuccess just before
     * showSections reads its three arrays.
     */
    private JsonObject jobsJson;

    public static MyJobsFragment newInstance() {
        return new MyJobsFragment();
    }

    /**
     * Resets the screen before each load by emptying the three card containers, hiding the see-all
     * links with INVISIBLE so their space stays reserved, and removing the empty-state labels with
     * GONE. Later steps show the labels or links again as the response dictates.
     */
    private void clearViews() {
        ((LinearLayout) rootView.findViewById(R.id.actionRequiredData)).removeAllViews();
        ((LinearLayout) rootView.findViewById(R.id.awaitingResponseData)).removeAllViews();
        ((LinearLayout) rootView.findViewById(R.id.historyData)).removeAllViews();
        actionRequiredSeeAll.setVisibility(View.INVISIBLE);
        awaitingResponseSeeAll.setVisibility(View.INVISIBLE);
        historySeeAll.setVisibility(View.INVISIBLE);
        actionRequiredEmpty.setVisibility(View.GONE);
        awaitingResponseEmpty.setVisibility(View.GONE);
        historyEmpty.setVisibility(View.GONE);
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Must run before loadJobs, because it sets session and every view field that loadJobs and
     * both callbacks use; onViewCreated calls it, and Android runs onViewCreated before onResume
     * triggers the first load.
     */
    private void bindViews() {
        session = activity.getSession();
        actionRequiredSeeAll = rootView.findViewById(R.id.action_required_see_all);
        awaitingResponseSeeAll = rootView.findViewById(R.id.awaiting_response_see_all);
        historySeeAll = rootView.findViewById(R.id.history_see_all);
        actionRequiredEmpty = rootView.findViewById(R.id.action_required_empty);
        awaitingResponseEmpty = rootView.findViewById(R.id.awaiting_response_empty);
        historyEmpty = rootView.findViewById(R.id.history_empty);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        final int[] colorArray = new int[]{ContextCompat.getColor(activity, R.color.secondaryColor)};
        swipeRefresh.setColorSchemeColors(colorArray);
        // A pull-to-refresh clears the lists and starts a fresh request; loadJobs clears them
        // again itself, so the result is the same either way.
        swipeRefresh.setOnRefreshListener(() -> {
            clearViews();
            loadJobs();
        });
        // Each see-all link opens the section screen for its own category.
        actionRequiredSeeAll.setOnClickListener(v -> openScreen(JobModel.ListCategory.ACTION_REQUIRED));
        awaitingResponseSeeAll.setOnClickListener(v -> openScreen(JobModel.ListCategory.AWAITING_RESPONSE));
        historySeeAll.setOnClickListener(v -> openScreen(JobModel.ListCategory.HISTORY));
    }

    @Override
    protected void onBackPressed() {
        exitOnBackPress();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once and used for the session, token refresh, inflation, colours and navigation;
        // the cast throws if the host is any other activity type.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_jobs, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Cancels only a pending job-details call from a card tap and dismisses its progress
        // indicator; request stays null until the first tap.
        if (request != null) {
            hideProgressDialog();
            request.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, so coming back from a section or details screen shows current
        // data.
        loadJobs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews();
    }

    public void loadJobs() {
        clearViews();
        // The path is appended directly to the session's server URL, so that URL needs its
        // trailing slash for the endpoint to resolve.
        final String url = session.getServerUrl() + "api/mobile/";
        new ApiRequest(jobsCallback)
                .getWithToken(session.getAccessToken(), url, "jobs");
        // The spinner starts after the call is made; hideProgressDialog on every callback path
        // stops it.
        showRefreshing();
    }

    /**
     * Stops the swipe spinner as well as the base progress dialog, so each callback path that
     * calls this clears both indicators; the isRefreshing check skips an already idle spinner.
     */
    @Override
    protected void hideProgressDialog() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        super.hideProgressDialog();
    }

    /**
     * Hook for the TokenRefresher that was given this fragment on a 401: it stops the spinner the
     * 401 left running and reloads the whole jobs list, even when the 401 came from a job-details
     * request.
     */
    @Override
    public void onRefreshSucceeded() {
        this.hideProgressDialog();
        this.loadJobs();
    }

    @Override
    public void onRefreshError(final String message) {
        this.hideProgressDialog();
        if (!message.isEmpty()) {
            this.showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
        }
    }

    /**
     * Passes the chosen category as a Serializable under the "data" key to the MY_JOB_SECTION
     * screen.
     */
    private void openScreen(final JobModel.ListCategory category) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("data", category);
        activity.showScreen(ScreenId.MY_JOB_SECTION, bundle);
    }

    /**
     * Handles the jobs-list reply. Each entry point returns at once when the fragment is no longer
     * added, because getString and the view updates below need an attached fragment.
     */
    private final ResponseCallback jobsCallback = new ResponseCallback() {
        @Override
        public void onFailure(final Response<ResponseBody> httpResponse, final String tag) {
            if (!isAdded()) {
                return;
            }
            final int code = httpResponse.code();
            Log.d(ErrorReporter.getStepTag(), "::code: " + code + "::response: " + httpResponse.toString());
            // On 401 the spinner keeps running until onRefreshSucceeded or onRefreshError calls
            // hideProgressDialog.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The refresher receives this fragment, so the result comes back through
                // onRefreshSucceeded or onRefreshError rather than through this callback.
                new TokenRefresher(activity, getWorkerApi(), MyJobsFragment.this);
            } else {
                hideProgressDialog();
                // Clearing and then showing all three empty labels leaves no cards from an earlier
                // load after a failed one.
                clearViews();
                showEmptyStates();
                final String error = AppUtils.getErrorMessage(httpResponse);
                showSnackBar(getString(R.string.error), error, -1, R.color.red, null);
            }
        }

        @Override
        public void onSuccess(final Response<ResponseBody> httpResponse, final String tag) {
            if (!isAdded()) {
                return;
            }
            // Stops the spinner and clears the lists before parsing, so each branch below,
            // including onJsonError, starts from an empty screen.
            hideProgressDialog();
            clearViews();
            final ResponseBody body = httpResponse.body();
            if (body != null) {
                try {
                    final JsonObject originalResponse = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "::response: " + originalResponse.toString());
                    // Requires data.results.hits to be a JSON object; a reply whose hits is
                    // missing or an array falls to onJsonError with the bad_response message.
                    if (originalResponse.has("data") &&
                            (originalResponse.get("data").getAsJsonObject().has("results")) &&
                            (originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject().has("hits")) &&
                            (originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").isJsonObject())) {
                        jobsJson = originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").getAsJsonObject();
                        // Cards are built before the counts are applied; updateCounts reads the
                        // same data.results object already checked above.
                        showSections();
                        updateCounts(originalResponse);
                    } else {
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
                    }
                } catch (final IOException exception) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", exception);
                    // Reading the body can throw IOException; its message is wrapped by errorJson
                    // and handled through onJsonError like a malformed reply.
                    onJsonError(AppUtils.errorJson(exception.getMessage()), tag);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
            }
        }

        // Treats each section on its own: a key that is missing, not an array, or an empty array
        // shows that section's empty label instead of cards. For example, hits with three
        // actionRequired jobs and an empty history array yields three action cards plus empty
        // labels under awaiting response and history.
        private void showSections() {
            if ((jobsJson.has("actionRequired")) &&
                    (jobsJson.get("actionRequired").isJsonArray()) &&
                    jobsJson.get("actionRequired").getAsJsonArray().size() > 0) {
                actionRequiredEmpty.setVisibility(View.GONE);
                addJobs(jobsJson.get("actionRequired").getAsJsonArray(), R.id.actionRequiredData);
            } else {
                actionRequiredEmpty.setVisibility(View.VISIBLE);
            }
            if ((jobsJson.has("awaitingResponse")) &&
                    (jobsJson.get("awaitingResponse").isJsonArray()) &&
                    (jobsJson.get("awaitingResponse").getAsJsonArray().size() > 0)) {
                awaitingResponseEmpty.setVisibility(View.GONE);
                addJobs(jobsJson.get("awaitingResponse").getAsJsonArray(), R.id.awaitingResponseData);
            } else {
                awaitingResponseEmpty.setVisibility(View.VISIBLE);
            }
            if ((jobsJson.has("history")) &&
                    (jobsJson.get("history").isJsonArray()) &&
                    (jobsJson.get("history").getAsJsonArray().size() > 0)) {
                historyEmpty.setVisibility(View.GONE);
                addJobs(jobsJson.get("history").getAsJsonArray(), R.id.historyData);
            } else {
                historyEmpty.setVisibility(View.VISIBLE);
            }
        }

        // Used on failures so that, after clearViews, all three sections read as empty.
        private void showEmptyStates() {
            actionRequiredEmpty.setVisibility(View.VISIBLE);
            awaitingResponseEmpty.setVisibility(View.VISIBLE);
            historyEmpty.setVisibility(View.VISIBLE);
        }

        // Shared end point for malformed bodies, body read errors and errors reported by the
        // request layer; it logs, stops the spinner and shows all empty labels. Only an "error"
        // string exactly equal to "Request cancelled" skips the snackbar.
        @Override
        public void onJsonError(final JsonObject error, final String tag) {
            if (!isAdded()) {
                return;
            }
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + "::response: " + error.toString());
            hideProgressDialog();
            showEmptyStates();
            // A cancelled request is not reported to the user
            if (!"Request cancelled".equals(error.get("error").getAsString())) {
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
            }
        }

        // A section's see-all link appears only when its server total exceeds 5. For example,
        // counts of actionRequired 6 and history 5 show the first link and keep history invisible,
        // and awaitingResponse, being absent, counts as 0 and stays invisible. With no count
        // object, every link stays INVISIBLE from clearViews.
        private void updateCounts(final JsonObject originalResponse) {
            if (originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject().has("count")) {
                final JsonObject count = originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject().get("count").getAsJsonObject();
                int actionRequiredCount = 0, awaitingResponseCount = 0, historyCount = 0;
                if (count.has("actionRequired")) {
                    actionRequiredCount = count.get("actionRequired").getAsInt();
                }
                if (count.has("awaitingResponse")) {
                    awaitingResponseCount = count.get("awaitingResponse").getAsInt();
                }
                if (count.has("history")) {
                    historyCount = count.get("history").getAsInt();
                }
                final int visible = (actionRequiredCount > 5) ? View.VISIBLE : View.INVISIBLE;
                actionRequiredSeeAll.setVisibility(visible);
                final int visible1 = (awaitingResponseCount > 5) ? View.VISIBLE : View.INVISIBLE;
                awaitingResponseSeeAll.setVisibility(visible1);
                final int visible2 = (historyCount > 5) ? View.VISIBLE : View.INVISIBLE;
                historySeeAll.setVisibility(visible2);
            }
        }

        // Appends a divider and then the card at the end of the target container, so cards keep
        // response order, each preceded by a line. Action-required cards use their own layout and
        // binder; the other sections share card_job_item, and history cards are then greyed. A
        // null inflater adds nothing.
        private void addJobCard(final JobModel job, final int layout) {
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                final View line = inflater.inflate(R.layout.view_line, null);
                int resource = R.layout.card_job_item;
                if (layout == R.id.actionRequiredData) {
                    resource = R.layout.card_job_item_action_required;
                }
                final View item = inflater.inflate(resource, null);
                if (layout == R.id.actionRequiredData) {
                    bindActionRequiredItem(item, job);
                } else {
                    bindJobItem(item, job);
                    if (layout == R.id.historyData) {
                        tintPassive(item);
                    }
                }
                final LinearLayout container = rootView.findViewById(layout);
                container.addView(line, container.getChildCount());
                container.addView(item, container.getChildCount());
                // The tap stores the new call in request before running it, so onPause can cancel
                // it; the reply goes to detailsCallback.
                item.setOnClickListener(v -> {
                    final JobRequest jobRequest = new JobRequest(job);
                    request = jobRequest.buildJobCall(getWorkerApi(), detailsCallback);
                    executeWithProgress(request);
                });
            }
        }

        // Picks the logo and prompt from the job type, starting from the cancelled logo and an
        // empty prompt. A REJECTED application and a CANCELLED assignment keep the cancelled logo
        // with the cancelled prompt; other applications and openings get the unavailable logo and
        // no prompt; an unknown type is logged and gets the unavailable logo.
        private void bindActionRequiredItem(final View view, final JobModel job) {
            int logo = R.drawable.job_canceled;
            String recruitmentType = "";
            switch (job.getJobType()) {
                case JOB_ADVERT:
                    logo = R.drawable.job_advert;
                    recruitmentType = getString(R.string.are_you_interested_in_this_job);
                    break;
                case JOB_OFFER:
                    logo = R.drawable.job_offer;
                    recruitmentType = getString(R.string.you_have_job_offer);
                    break;
                case JOB_APPLICATION:
                    if (job.getStatus().equals("REJECTED")) {
                        recruitmentType = getString(R.string.this_job_has_been_canceled);
                    } else {
                        logo = R.drawable.ic20_agency_logo_unavailable;
                    }
                    break;
                case JOB_OPENING:
                    logo = R.drawable.ic20_agency_logo_unavailable;
                    break;
                case JOB_ASSIGNMENT:
                    if (job.getStatus().equals("CANCELLED")) {
                        recruitmentType = getString(R.string.this_job_has_been_canceled);
                    } else {
                        logo = R.drawable.job_assignment;
                        recruitmentType = getString(R.string.you_have_been_assigned_this_job);
                    }
                    break;
                default:
                    Log.e(ErrorReporter.getStepTag(), "Invalid job instance: " + job.getJobType());
                    logo = R.drawable.ic20_agency_logo_unavailable;
                    break;
            }
            ((ImageView) view.findViewById(R.id.logo)).setImageResource(logo);
            ((TextView) view.findViewById(R.id.job_instance)).setText(recruitmentType);
            ((TextView) view.findViewById(R.id.jobName)).setText(job.getTitle());
            ((TextView) view.findViewById(R.id.companyName)).setText(job.getClientName());

            // The pay label is currency, rate, a slash and the lowercase first letter of the job
            // instance: currency "$", rate 15 and instance "Hourly" give "$15/h", while an empty
            // instance gives "$15/".
            String jobPayRate = job.getJobInstance();
            if (!jobPayRate.isEmpty()) {
                jobPayRate = jobPayRate.substring(0, 1).toLowerCase(Locale.ROOT);
            }
            jobPayRate = job.getCurrency() + job.getPayRate() + "/" + jobPayRate;
            ((TextView) view.findViewById(R.id.payRate)).setText(jobPayRate);

            // Only switches the unread indicator on; for a read job it keeps whatever visibility
            // the layout gives it.
            if (!job.getRead()) {
                view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.timeRemaining)).setText(AppUtils.formatTimeAgo(job.getModifiedDate()));
        }

        // Applies passiveGrey to the four text fields that card_job_item shares with the
        // action-required layout.
        private void tintPassive(final View item) {
            final int passiveGrey = ContextCompat.getColor(activity, R.color.passiveGrey);
            final int[] fields = new int[]{R.id.jobName, R.id.companyName, R.id.payRate, R.id.timeRemaining};
            for (final int field : fields) {
                ((TextView) item.findViewById(field)).setTextColor(passiveGrey);
            }
        }

        // Binds the shared card for awaiting-response and history jobs. The company line shows the
        // job identifier instead of the client name, the status text and its background both come
        // from AppUtils, and the pay label follows the same rule as in bindActionRequiredItem.
        private void bindJobItem(final View view, final JobModel job) {
            ((TextView) view.findViewById(R.id.jobName)).setText(job.getTitle());
            ((TextView) view.findViewById(R.id.companyName)).setText(AppUtils.getJobIdentifier(job));

            final String jobStatus = AppUtils.getJobStatusText(activity, job);
            final TextView status = view.findViewById(R.id.status);
            status.setText(jobStatus);
            AppUtils.applyStatusBackground(activity, status, jobStatus);

            final String jobInstance = job.getJobInstance();
            final String payRateLabel = job.getCurrency() + job.getPayRate() + "/"
                    + (jobInstance.isEmpty() ? jobInstance : jobInstance.substring(0, 1).toLowerCase(Locale.ROOT));
            ((TextView) view.findViewById(R.id.payRate)).setText(payRateLabel);
            ((TextView) view.findViewById(R.id.job_instance)).setText(job.getJobType().toString());
            ((TextView) view.findViewById(R.id.date)).setText(AppUtils.formatDateRange(job));
            ((TextView) view.findViewById(R.id.location)).setText(AppUtils.getJobDistance(activity, job));

            final String timeRemainingText = AppUtils.formatTimeAgo(job.getModifiedDate());
            final TextView timeRemainingView = view.findViewById(R.id.timeRemaining);
            timeRemainingView.setText(timeRemainingText);
            timeRemainingView.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
        }

        // Each element must be a JSON object, and jobs whose parsed id is negative are skipped.
        // The container id picks the category stored on the job; an unknown id keeps STANDARD and
        // is logged. The isAdded check skips inflation once the fragment is detached.
        private void addJobs(final JsonArray jobs, final int layout) {
            for (final JsonElement jsonElement : jobs) {
                final JsonObject jsonObject = jsonElement.getAsJsonObject();
                final JobModel job = new JobModel(jsonObject);
                if (job.getJobId() >= 0) {
                    JobModel.ListCategory consent = JobModel.ListCategory.STANDARD;
                    if (layout == R.id.actionRequiredData) {
                        consent = JobModel.ListCategory.ACTION_REQUIRED;
                    } else if (layout == R.id.awaitingResponseData) {
                        consent = JobModel.ListCategory.AWAITING_RESPONSE;
                    } else if (layout == R.id.historyData) {
                        consent = JobModel.ListCategory.HISTORY;
                    } else {
                        Log.e(ErrorReporter.getStepTag(), "Invalid layout: " + layout);
                    }
                    job.setConsent(consent);
                    if (isAdded()) {
                        addJobCard(job, layout);
                    }
                    if (job.getConsent().equals(JobModel.ListCategory.ACTION_REQUIRED) && !job.getRead()) {
                    }
                }
            }
        }
    };

    /**
     * Handles the single-job request started by a card tap and opens the details screen with the
     * result; failures leave the current lists as they are.
     */
    private final ResponseCallback detailsCallback = new ResponseCallback() {
        @Override
        public void onFailure(Response<ResponseBody> httpResponse, String tag) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + "::service: " + AppUtils.getErrorMessage(httpResponse));
            final int code = httpResponse.code();
            // A 401 here also goes through TokenRefresher; on success onRefreshSucceeded reloads
            // the list rather than repeating this details request.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                new TokenRefresher(activity, getWorkerApi(), MyJobsFragment.this);
            } else {
                hideProgressDialog();
                final String error = AppUtils.getErrorMessage(httpResponse);
                showSnackBar(getString(R.string.error), error, -1, R.color.red, null);
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> httpResponse, String tag) {
            hideProgressDialog();
            final ResponseBody body = httpResponse.body();
            if (body != null) {
                try {
                    final JsonObject originalResponse = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "::service: " + tag + "::response: " + originalResponse.toString());
                    // Only data.results is needed; the whole object is handed to openJobDetails as
                    // the job payload.
                    if (originalResponse.has("data") && (originalResponse.get("data").getAsJsonObject().has("results"))) {
                        openJobDetails(originalResponse.get("data").getAsJsonObject().get("results").getAsJsonObject());
                    } else {
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
                    }
                } catch (final IOException exception) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", exception);
                    onJsonError(AppUtils.errorJson(exception.getMessage()), tag);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), tag);
            }
        }

        @Override
        public void onJsonError(JsonObject error, String tag) {
            hideProgressDialog();
            Log.d(ErrorReporter.getStepTag(), "::service: " + tag + "::response: " + error.toString());
            // As in the jobs callback, a "Request cancelled" error stops the spinner but raises no
            // snackbar.
            if (!"Request cancelled".equals(error.get("error").getAsString())) {
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
            }
        }

        // Builds the model from the details payload, marks it STANDARD, and records JOBS as the
        // previous screen in the bundle sent to JOB_DETAILS.
        private void openJobDetails(final JsonObject jsonObject) {
            final JobModel job = new JobModel(jsonObject);
            job.setConsent(JobModel.ListCategory.STANDARD);
            final Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            bundle.putSerializable("previousScreen", ScreenId.JOBS);
            activity.showScreen(ScreenId.JOB_DETAILS, bundle);
        }
    };
}
