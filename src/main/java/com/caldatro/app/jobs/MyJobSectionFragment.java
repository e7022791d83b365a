package com.caldatro.app.jobs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.JobAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/*
 * Shows the user a list of their jobs from a specific section on the "My Jobs" page; from here they can view details of
 * each listed job on the details screen, or they can return to the My Jobs page.
 */

public class MyJobSectionFragment extends BaseFragment {

    /**
     * Set from the "data" argument. It picks the API section, the card layout and the category
     * tagged on each job.
     */
    private JobModel.ListCategory section;
    private WorkerApi config;
    private MainActivity activity;
    private View rootView;
    private JobAdapter adapter;
    private Call<ResponseBody> call;
    /**
     * Index of the first job in the next page. It moves in steps of 5 to match the "limit" in
     * loadJobs.
     */
    private int offset;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Once true, reaching the end of the list no longer requests another page.
     */
    private boolean allLoaded;
    /**
     * Kept in the same order as the adapter's cards so a click position can find its job.
     */
    private ArrayList<JobModel> jobs;
    private JobModel selectedJob;
    private boolean retryDetail;
    private boolean loadPending;

    /**
     * Default instantiation
     *
     * @return a new instance
     */
    public static MyJobSectionFragment newInstance() {
        return new MyJobSectionFragment();
    }

    /**
     * Handles the response to the request for all jobs in this section
     */
    private ResponseCallback jobsCallback = new ResponseCallback() {

        /**
         * Called when the API request receives a valid response; attempts to put response into JSON object and then
         * hand off to helper method
         *
         * @param response API response
         * @param service specific service hit with request
         */
        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {

            // Stops the swipe-refresh spinner before the result is handled.
            hideProgressDialog();
            loadPending = false;
            ResponseBody body = response.body();
            if(body != null) {
                try {
                    JsonObject jsonObject = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "::response: " + jsonObject.toString());

                    // Send parsed response to helper method in order to instantiate and display jobs
                    if(jsonObject.has("data") && jsonObject.get("data").getAsJsonObject().has("results")
                            && jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject().has("hits")
                            && jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").isJsonObject()) {
                        // Only a response with data.results.hits present gets parsed; if any level
                        // is missing, bad_response is reported instead.
                        parseJobs(jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").
                                getAsJsonObject());
                    }
                    else
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
                }
                catch(IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }
            }

            // Display error message on invalid body
            else
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
        }

        /**
         * Parses and displays the jobs list inside the given JSON object
         *
         * @param jobsList JSON object containing jobs list
         */
        private void parseJobs(JsonObject jobsList) {

            // Fetch jobs and instantiate as objects
            JsonArray jobs = jobsList.get(sectionParam()).getAsJsonArray();
            // An empty page sets allLoaded only when it is the first page. An empty later page
            // leaves it false, so the next end-of-list event requests again.
            if(jobs.size() > 0) {

                // Create jobs from JSON containing job details
                ArrayList<JobModel> jobArray = new ArrayList<>();
                for(JsonElement job : jobs) {
                    JsonObject jobJson = job.getAsJsonObject();
                    JobModel jobModel = new JobModel(jobJson);
                    // Jobs with a negative id go into neither list, which keeps the adapter and
                    // the jobs list aligned.
                    if(jobModel.getJobId() >= 0) {

                        // Tag the job with the current section
                        JobModel.ListCategory category;
                        // The three known sections tag jobs with themselves; any other value is
                        // logged and tagged STANDARD.
                        switch(section) {
                            case HISTORY:
                                category = JobModel.ListCategory.HISTORY;
                                break;
                            case AWAITING_RESPONSE:
                                category = JobModel.ListCategory.AWAITING_RESPONSE;
                                break;
                            case ACTION_REQUIRED:
                                category = JobModel.ListCategory.ACTION_REQUIRED;
                                break;
                            default:
                                Log.e(ErrorReporter.getStepTag(), "Invalid current section: " +
                                        String.valueOf(section));
                                category = JobModel.ListCategory.STANDARD;
                                break;
                        }
                        jobModel.setConsent(category);

                        jobArray.add(jobModel);
                        // Must be added in the same order as jobArray, because clicks look jobs up
                        // here by adapter position.
                        MyJobSectionFragment.this.jobs.add(jobModel);
                    }
                }

                // Display jobs on cards
                adapter.addJobs(jobArray);
            }
            else {

                // If the first request returns nothing, stop loading further pages
                if(offset == 0)
                    allLoaded = true;
            }
        }

        /**
         * Called on error during online request; displays appropriate error message
         *
         * @param body response containing any errors
         * @param service specific service called
         */
        @Override
        public void onJsonError(JsonObject body, String service) {

            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + body.toString());
            hideProgressDialog();
            // A "Request cancelled" error, or a detached fragment, skips the snackbar. Any error
            // other than "Request cancelled" then returns the screen to My Jobs.
            boolean cancelled = "Request cancelled".equals(body.get("error").getAsString());
            if(!cancelled && getContext() != null)
                showSnackBar(getString(R.string.error), body.toString(), -1, R.color.red,
                        null);
            if(!cancelled)
                onBackPressed();
        }

        /**
         * Called on HTTP error; displays appropriate error message
         *
         * @param response response containing any errors
         * @param service specific service called
         */
        @Override
        public void onFailure(Response<ResponseBody> response, String service) {

            int code = response.code();
            Log.d(ErrorReporter.getStepTag(), "::code: " + code + "::response: " + response.toString());

            // If the token is expired, refresh it
            if(code == 401) {
                // On 401 a token refresh is started instead of showing an error. The spinner is
                // left running and the screen stays open.
                retryDetail = false;
                new TokenRefresher(activity, getWorkerApi(), MyJobSectionFragment.this);
            }

            else {
                hideProgressDialog();
                if(getContext() != null) {
                    String message = AppUtils.getErrorMessage(response);
                    showSnackBar(getString(R.string.error), message, -1, R.color.red,
                            null);
                }
                onBackPressed();
            }
        }
    };

    /**
     * Handles the response to the request for details of the job selected from the job list
     */
    private ResponseCallback detailCallback = new ResponseCallback() {

        /**
         * Called on valid response to detail request; decodes JSON object and sends it to {@link MainActivity} in
         * order to navigate to the job details screen
         *
         * @param response JSON response containing job data
         * @param service specific service hit with request
         */
        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            hideProgressDialog();

            ResponseBody body = response.body();
            if(body != null) {
                try {
                    JsonObject jsonObject = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: "
                            + jsonObject.toString());

                    // Navigate to job details screen and send job in order to display
                    if(jsonObject.has("data") && jsonObject.get("data").getAsJsonObject().has("results"))
                        openDetail(jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject());
                    else
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
                }
                catch(IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }
            }

            // Display error message on invalid body
            else
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
        }

        /**
         * Opens the details screen for the given job
         *
         * @param job JSON object representing job data
         */
        private void openDetail(JsonObject job) {
            JobModel jobModel = new JobModel(job);
            // The section is set directly here, with no STANDARD fallback as in parseJobs.
            jobModel.setConsent(section);

            Bundle bundle = new Bundle();
            bundle.putSerializable("job", jobModel);
            bundle.putSerializable("previousScreen", ScreenId.MY_JOB_SECTION);
            // The section goes under "data", the same key this fragment reads in onViewCreated.
            bundle.putSerializable("data", section);
            activity.showScreen(ScreenId.JOB_DETAILS, bundle);
        }

        /**
         * Called on error during online request; displays appropriate error message
         *
         * @param body response containing any errors
         * @param service specific service called
         */
        @Override
        public void onJsonError(JsonObject body, String service) {
            // Unlike the list callback, detail errors keep the user on this list.
            hideProgressDialog();
            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + body.toString());
            if(!"Request cancelled".equals(body.get("error").getAsString()) && getContext() != null)
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red,
                        null);
        }

        /**
         * Called on HTTP error; displays appropriate error message
         *
         * @param response response containing any errors
         * @param service specific service called
         */
        @Override
        public void onFailure(Response<ResponseBody> response, String service) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + AppUtils.getErrorMessage(response));

            // If the token is expired, refresh it
            if(response.code() == 401) {
                retryDetail = true;
                new TokenRefresher(activity, getWorkerApi(), MyJobSectionFragment.this);
            }

            else {
                hideProgressDialog();

                if(getContext() != null) {
                    String message = AppUtils.getErrorMessage(response);
                    showSnackBar(getString(R.string.error), message, -1, R.color.red,
                            null);
                }
            }
        }
    };

    /**
     * Clear jobs list
     */
    private void resetList() {
        offset = 0;
        allLoaded = false;
        jobs = new ArrayList<>();
        adapter.clearJobs();
    }

    /**
     * Build and send online request to retrieve jobs list
     */
    private void loadJobs() {
        loadPending = true;
        Map<String, Object> params = new HashMap<>();
        // The page size 5 must match the offset step in the last-item listener.
        params.put("limit", 5);
        params.put("offset", offset);
        params.put("section", sectionParam());
        String url = config.getServerUrl() + "api/mobile/";
        // The call field keeps only the newest request, and that is the one onPause cancels.
        call = new ApiRequest(jobsCallback).getWithQueryAndToken(getWorkerApi().getAccessToken(),
                url, "jobs", params);
        showRefreshing();
    }

    /**
     * Return section parameter for API that corresponds to the selected job section
     *
     * @return the selected section in API syntax
     */
    private String sectionParam() {

        switch(section) {
            case HISTORY:
                return "history";

            case AWAITING_RESPONSE:
                return "awaitingResponse";

            case ACTION_REQUIRED:
                return "actionRequired";

            default:
                break;
        }

        // Also reached for any section other than the three above, sending an empty section value.
        return "";
    }

    /**
     * Configure view and adapter to display jobs properly
     */
    private void setupViews() {
        config = activity.getSession();
        offset = 0;
        allLoaded = false;
        jobs = new ArrayList<>();
        loadPending = true;

        // Display title according to selected section type
        TextView title = rootView.findViewById(R.id.section_view_title);
        // The title text comes from the section's toString.
        title.setText(section.toString());

        // Reload the list on swipe to refresh
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
        swipeRefresh.setOnRefreshListener(() -> {
            // The offset is reset before loading, so a refresh refetches from the first page into
            // an emptied list.
            resetList();
            loadJobs();
        });

        // Create recycler view and set layout
        RecyclerView recycler = rootView.findViewById(R.id.section_view_list_result);
        recycler.setLayoutManager(new LinearLayoutManager(activity));

        // Set divider between list items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(activity, R.drawable.card_divider);
        if(divider != null) {
            dividerItemDecoration.setDrawable(divider);
        }
        recycler.addItemDecoration(dividerItemDecoration);

        int card = R.layout.card_job_item;

        // Display "action required" cards differently
        if(section.equals(JobModel.ListCategory.ACTION_REQUIRED))
            card = R.layout.card_job_item_action_required;

        // Set card layout
        adapter = new JobAdapter(activity, new ArrayList<>(),
                card);
        adapter.setOnItemClickListener((view, position) -> {
            // The position indexes the jobs list, which mirrors the adapter's order.
            JobModel selected = jobs.get(position);
            selectedJob = selected;
            // This replaces the list call, so onPause cancels a pending detail request rather than
            // a page load.
            call = new JobRequest(selected).buildJobCall(getWorkerApi(), detailCallback);
            showRefreshing();
        });

        // Load more items once the end is reached
        adapter.setOnLastItemListener((JobAdapter.OnLastItemListener) position -> {
            if(!allLoaded && jobs.size() >= offset + 5) {
                // Pages are requested at offsets 0, 5, 10 and so on.
                offset += 5;
                loadJobs();
            }
        });
        adapter.setOnFirstItemListener((JobAdapter.OnFirstItemListener) position -> {
        });
        recycler.setAdapter(adapter);

        // Back button
        View back = rootView.findViewById(R.id.back);
        back.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Stop the "swipe to refresh" animation
     */
    @Override
    protected void hideProgressDialog() {
        // Turns the spinner off only when it is on.
        if(swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRefreshSucceeded() {
        this.hideProgressDialog();
        if(retryDetail) {
            retryDetail = false;
            call = new JobRequest(selectedJob).buildJobCall(getWorkerApi(), detailCallback);
            showRefreshing();
        }
        else
            this.loadJobs();
    }

    /**
     * Return to My Jobs page
     */
    @Override
    protected void onBackPressed() {
        activity.navigateTo(ScreenId.JOBS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_job_section, container, false);

        return rootView;
    }

    /**
     * Cancel any running API call
     */
    @Override
    public void onPause() {
        // The error callbacks skip the snackbar when the error is "Request cancelled".
        if(call != null) {
            hideProgressDialog();
            call.cancel();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A start requests the page at the current offset only when that page has not yet
        // arrived.
        if(loadPending)
            loadJobs();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Retrieve data from arguments
        Bundle bundle = getArguments();

        // Verify that all necessary data is present; set up views and display jobs list if so
        if(bundle != null) {
            section = (JobModel.ListCategory) bundle.getSerializable("data");
            // Without a section there is nothing to list, so the user goes back to My Jobs.
            if(section == null)
                onBackPressed();
            else
                setupViews();
        }

        // Return to My Jobs page
        else
            onBackPressed();
    }

    /**
     * Start the "swipe to refresh" animation
     */
    protected void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }
}
