package com.caldatro.app.jobs;

import android.util.Log;

import com.caldatro.app.account.JobModel;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.tools.ErrorReporter;

import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/*
 * A class to build the API call to retrieve a specific job detail
 */

public class JobRequest {

    private JobModel job;

    public JobRequest(JobModel job) {
        this.job = job;
    }

    /**
     * Builds API request to retrieve job details
     *
     * @param api a WorkerApi instance containing API parameters
     * @param responseCallback callback handling the response
     * @return call retrieving the job details
     */
    public Call<ResponseBody> buildJobCall(WorkerApi api, ResponseCallback responseCallback) {

        // Create parameters for request query
        Map<String, Object> params = new HashMap<>();
        params.put("agencyid", job.getAgencyId());
        // Only an explicit false adds read=true; a null or true value leaves the parameter out.
        if (job.getRead() != null && !job.getRead())
            params.put("read", true);

        // Map job type to appropriate path
        String type;
        // A null job type makes this switch throw NullPointerException before the default branch
        // is reached.
        switch(job.getJobType()) {
            case JOB_ADVERT:
                type = "adverts";
                break;
            case JOB_OFFER:
                type = "offers";
                break;
            case JOB_ASSIGNMENT:
                type = "assignments";
                break;
            case JOB_APPLICATION:
                type = "applications";
                break;
            // After logging, control falls into the JOB_OPENING case, so unknown types still get a
            // request built.
            default:
                Log.e(ErrorReporter.getStepTag(), "Invalid job instance: " + job.getJobType());
                // Falls through: unknown types use the openings path like job openings
            case JOB_OPENING:
                type = "openings";
                break;
        }

        // Define API url and path for the request
        String url = api.getServerUrl() + "api/mobile/";
        // For an offer with id 42 this gives "offers/42"; for an opening it gives "openings/42".
        String path = type + "/" + job.getJobId();

        // Build request and return call
        return new ApiRequest(responseCallback)
                .getWithQueryAndToken(api.getAccessToken(), url, path, params);
    }
}
