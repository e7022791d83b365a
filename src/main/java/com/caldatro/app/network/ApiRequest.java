package com.caldatro.app.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each call builds a new client and service for the given base URL and enqueues the request
 * asynchronously. The outcome goes to one ResponseCallback. The returned Call can be cancelled.
 */
public class ApiRequest {

    private ResponseCallback callback;

    public ApiRequest(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * The POST carries no body. Only the path and the bearer token are sent.
     */
    public Call<ResponseBody> postWithToken(final String token, final String baseUrl, final String path) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.postEmpty(path);
        return enqueue(call, path);
    }

    public Call<ResponseBody> get(final String baseUrl, final String path) {
        ApiService service = new ApiClient().createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.get(path);
        return enqueue(call, path);
    }

    public Call<ResponseBody> postForm(final String baseUrl, final String path, final Map<String, Object> params) {
        ApiService service = new ApiClient().createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.postForm(path, params);
        return enqueue(call, path);
    }

    public Call<ResponseBody> getWithQuery(final String baseUrl, final String path, final Map<String, Object> query) {
        ApiService service = new ApiClient().createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.getWithQuery(path, query);
        return enqueue(call, path);
    }

    /**
     * The token goes in the Authorization header as "Bearer <token>", and the fields are form
     * encoded.
     */
    public Call<ResponseBody> postFormWithToken(final String token, final String baseUrl, final String path, final Map<String, Object> params) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.postForm(path, params);
        return enqueue(call, path);
    }

    public Call<ResponseBody> getWithQueryAndToken(final String token, final String baseUrl, final String path, final Map<String, Object> query) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.getWithQuery(path, query);
        return enqueue(call, path);
    }

    /**
     * The filter lists are sent as repeated array parameters marked encoded, so their values must
     * already be URL encoded.
     */
    public Call<ResponseBody> getFiltered(final String token, final String baseUrl, final String path, final List<String> arrFiltering, final List<String> arrCategories, final Map<String, Object> query) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.getFiltered(path, arrFiltering, arrCategories, query);
        return enqueue(call, path);
    }

    public Call<ResponseBody> getWithToken(final String token, final String baseUrl, final String path) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.get(path);
        return enqueue(call, path);
    }

    public Call<ResponseBody> postJsonWithToken(final String token, final String baseUrl, final String path, final JsonObject body) {
        ApiService service = new ApiClient(token).createService(ApiService.class, baseUrl);
        Call<ResponseBody> call = service.postJson(path, body);
        return enqueue(call, path);
    }

    /**
     * The same callback receives every outcome. HTTP responses go to onSuccess or onFailure.
     * Transport errors and cancellations go only to onJsonError.
     */
    private Call<ResponseBody> enqueue(Call<ResponseBody> call, final String path) {

        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> cll, Response<ResponseBody> r) {
                ResponseBody body = r.errorBody();
                if (r.isSuccessful() || body == null) {
                    callback.onSuccess(r, path);
                } else {
                    callback.onFailure(r, path);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> cll, Throwable t) {
                Log.d(ErrorReporter.getStepTag(), t.toString(), t);
                // Cancellation is reported with the fixed text "Request cancelled". TokenRefresher
                // matches this exact string to hide the error message.
                if (cll.isCanceled()) {
                    Log.d(ErrorReporter.getStepTag(), "request was cancelled", t);
                    callback.onJsonError(AppUtils.errorJson("Request cancelled"), path);
                } else {
                    callback.onJsonError(AppUtils.errorJson(t.toString()), path);
                }
            }
        });

        return call;
    }
}
