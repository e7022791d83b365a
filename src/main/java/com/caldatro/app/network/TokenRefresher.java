package com.caldatro.app.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Creating an instance sends the refresh request at once; there is no separate start call. If the
 * reply lacks either token, the listener hears of an error and a failure.
 */
public class TokenRefresher {

    private Context context;
    private WorkerApi tokenStore;
    private TokenRefreshListener listener;

    public TokenRefresher(Context context, WorkerApi tokenStore, TokenRefreshListener listener) {
        this.context = context;
        this.tokenStore = tokenStore;
        this.listener = listener;

        ApiRequest client = new ApiRequest(refreshCallback);
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", "CLIENT_ID_PLACEHOLDER");
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", tokenStore.getRefreshToken());
        // An empty or malformed server URL makes Retrofit throw from this constructor.
        client.postForm(tokenStore.getServerUrl(), "oauth/v2/token", params);
    }

    private ResponseCallback refreshCallback = new ResponseCallback() {
        @Override
        public void onFailure(Response<ResponseBody> r, String service) {
            String response = AppUtils.getErrorMessage(r);
            Log.d(ErrorReporter.getStepTag(), "onError::Service: " + service + "::Response: " + response);

            listener.onRefreshError(response);
            listener.onRefreshFailed();
        }

        @Override
        public void onSuccess(Response<ResponseBody> r, String service) {

            ResponseBody body = r.body();
            if (body != null) {

                try {

                    JsonObject responseJson = AppUtils.parseJsonObject(body.string());
                    Log.d(ErrorReporter.getStepTag(), "onSuccess::Service: " + service);
                    if (responseJson.has("access_token") && responseJson.has("refresh_token")) {
                        saveTokens(responseJson);
                    } else {
                        onJsonError(AppUtils.errorJson(context.getString(R.string.bad_response)), service);
                    }

                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "IOException when refresh token", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }

            } else {
                onJsonError(AppUtils.errorJson(context.getString(R.string.bad_response)), service);
            }
        }

        @Override
        public void onJsonError(JsonObject errorJson, String service) {

            Log.d(ErrorReporter.getStepTag(), "onFailure::Service: " + service + "::response: " + errorJson.toString());
            // A cancelled request yields an empty message so the caller can stay silent. Any other
            // failure yields the generic error string.
            String error = "Request cancelled".equals(errorJson.get("error").getAsString()) ? "" : context.getString(R.string.error);

            listener.onRefreshError(error);
            listener.onRefreshFailed();
        }

        private void saveTokens(final JsonObject json) {

            //GET TOKENS
            String accessToken = json.get("access_token").getAsString();
            String refreshToken = json.get("refresh_token").getAsString();

            //GLOBAL VARIABLE
            SessionState.getInstance().getRoute().setToken(accessToken);
            SessionState.getInstance().getRoute().setRefreshToken(refreshToken);

            //CLIENT
            tokenStore.setAccessToken(accessToken);
            tokenStore.setRefreshToken(refreshToken);

            // The setters update memory, and saveTokens persists both tokens. The listener hears
            // of success only after both steps.
            tokenStore.saveTokens(accessToken, refreshToken);

            listener.onRefreshSucceeded();
        }
    };
}
