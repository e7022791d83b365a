/*
 * Runs one authenticated GET against one of six mobile endpoints on a background thread and feeds
 * the reply to the session's parser and then to a callback. doInBackground builds the URL from the
 * server address, the endpoint chosen by action and the query params, and loops: an access-denied
 * reply triggers at most one OAuth refresh-token POST, after which the request is retried. A
 * Handler timer can cancel the task after 45 seconds. On the UI thread, onPostExecute or
 * onCancelled turn the outcome into a small result code for ResultCallback and always clear the
 * session's suspended flag.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.caldatro.app.navigation.AppConstants;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Remote http Api integrations.
 */
public class HttpTask extends AsyncTask<Void, Integer, Integer> {

    /**************************************************************************
     *                              ATTRIBUTES
     **************************************************************************/

    private static final String[] endpoints = {
            "api/mobile/client/jobs",
            "api/mobile/client/locations",
            "api/mobile/me",
            "api/mobile/shifts",
            "api/mobile/user/picture",
            "api/mobile/user/getAvailability"

    };

    /**
     * The action value indexes endpoints (0 jobs, 1 locations, 2 me, 3 shifts, 4 picture, 5
     * availability) and picks the parser in handleResponse, so it must stay within 0..5.
     */
    private Context context;
    private ResultCallback listener;
    private int action;
    private Map<String, String> params;
    private SessionManager session;

    private String baseUrl;
    private HttpURLConnection connection;
    private Handler handler;
    private Runnable timeoutTask;
    private boolean timedOut;

    /**
     * Holds either an HTTP status or one of the internal codes: -1 cancelled or failed, 1 access
     * denied after a refresh, 2 refresh error, 3 success, 4 app out of date.
     */
    private int responseCode;
    private String responseBody;

    /**
     * Set by handleResponse from the parser's result and cleared by reportError; the listener gets
     * 3 only when this is true.
     */
    private boolean succeeded;

    /**
     * The WorkerApi is stored as a SessionManager here and cast to JsonResponseParser or WorkerApi
     * in handleResponse, so it must be all three types.
     */
    public HttpTask(WorkerApi session, int action, Map<String, String> params, ResultCallback listener) {
        this.session = session;
        this.context = session.getContext();
        this.action = action;
        this.params = params;
        this.listener = listener;
        init();
    }

    /**************************************************************************
     *                              LOGIC
     **************************************************************************/

    /**
     * Initializes class attributes.
     */
    private void init() {
        responseBody = "";
        baseUrl = session.getServerUrl();
        // Handler() binds to the Looper of the thread that builds the task, so the constructor
        // must run on a thread that has one, normally the UI thread.
        handler = new Handler();
        timeoutTask = () -> {
            Log.w(ErrorReporter.getStepTag(), "TIMEOUT! FORCED DISCONNECTION");
            timedOut = true;
            // timedOut is set before cancel(true) so that onCancelled can tell a timeout, which is
            // reported to the listener, from any other cancellation, which is not.
            cancel(true);
        };
        timedOut = false;
    }

    /**
     * Returns true when the body is a JSON object whose code is OUT_OF_DATE, and then also
     * overwrites responseCode with 4, which handleResponse passes to the listener unchanged. A
     * body that is not JSON is logged and yields false.
     */
    private boolean isOutOfDate() {
        session.logDebug(ErrorReporter.getStepTag(), "isInvalidVersion? rCode: " + responseCode + "\nresponse: " + responseBody);
        try {
            JSONObject jResponse = new JSONObject(responseBody);
            if (jResponse.has("code")) {
                if (jResponse.getString("code").contentEquals("OUT_OF_DATE")) {
                    responseCode = 4;
                    return true;
                }
            }

        } catch (Exception ex) {
            Log.e(ErrorReporter.getStepTag(), "parseInvalidVersion error", ex);
            ErrorReporter.logErrorWithLevel(6, "HttpGet", ex);
        }
        return false;
    }

    /**
     * Returns true only when the JSON body's error field is invalid_grant; a missing error field
     * or a non-JSON body throws inside the try and yields false.
     */
    private boolean isAccessDenied() {
        session.logDebug(ErrorReporter.getStepTag(), "serverDeniedAccess! rCode: " + responseCode + "\nresponse: " + responseBody);
        try {
            JSONObject jResponse = new JSONObject(responseBody);
            if (jResponse.getString("error").contentEquals("invalid_grant")) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(ErrorReporter.getStepTag(), "parseDeniedAccess error", ex);
            ErrorReporter.logErrorWithLevel(6, "HttpGet", ex);
        }
        return false;
    }

    /**
     * Refresh the athentication token to continue a session
     */
    private int refreshToken() {
        // Result codes: -1 if the task was cancelled after connecting, 1 if the server refused the
        // refresh with invalid_grant, 2 on any exception, otherwise the raw HTTP status.
        int refreshResponse = -2;
        session.logDebug(ErrorReporter.getStepTag(), "Refreshing Access Token");
        HttpURLConnection refreshTokenConnection = null;
        try {
            URL serverUrl = new URL(baseUrl + "oauth/v2/token");

            refreshTokenConnection = (HttpURLConnection) serverUrl.openConnection();
            refreshTokenConnection.setRequestMethod("POST");
            refreshTokenConnection.setDoInput(true);
            refreshTokenConnection.setDoOutput(true);
            refreshTokenConnection.setConnectTimeout(15000);
            refreshTokenConnection.setReadTimeout(30000);

            // The form body is written before connect(), and the reply replaces responseBody,
            // which doInBackground hands to ApiUtils.parseLogIn when the status is 200.
            OutputStream os = refreshTokenConnection.getOutputStream();
            HashMap<String, String> paramsToSend = new HashMap<>();
            paramsToSend.put("client_id", session.getSessionKey());
            paramsToSend.put("grant_type", "refresh_token");
            paramsToSend.put("refresh_token", session.getRefreshToken());
            ApiUtils.writeFormBody(os, paramsToSend);

            refreshTokenConnection.connect();

            if (isCancelled()) {
                return -1;
            }

            refreshResponse = refreshTokenConnection.getResponseCode();
            if (refreshTokenConnection.getErrorStream() != null) {
                responseBody = ApiUtils.readStream(refreshTokenConnection.getErrorStream(), refreshTokenConnection.getContentEncoding(), session.isBusy());
            } else if (refreshTokenConnection.getInputStream() != null) {
                responseBody = ApiUtils.readStream(refreshTokenConnection.getInputStream(), refreshTokenConnection.getContentEncoding(), session.isBusy());
            } else {
                responseBody = refreshTokenConnection.getResponseMessage();
            }
            // A non-200 reply that is not invalid_grant keeps its HTTP status, which
            // doInBackground turns into 2.
            if (refreshResponse != HttpURLConnection.HTTP_OK && isAccessDenied()) {
                refreshResponse = 1;
            }

            refreshTokenConnection.disconnect();
        } catch (Exception ex) {
            Log.e(ErrorReporter.getStepTag(), "Error during refresh token action!", ex);
            ErrorReporter.logErrorWithLevel(6, "HttpGet", ex);
            refreshResponse = 2;
        } finally {
            if (refreshTokenConnection != null) {
                refreshTokenConnection.disconnect();
            }
        }
        return refreshResponse;
    }

    /**************************************************************************
     *                            ASYNCDHTTP TASK
     **************************************************************************/

    @Override
    protected Integer doInBackground(Void... voids) {
        boolean requestSucceeded = false;

        try {
            // Limits the loop to one token refresh per task, so a second access-denied reply ends
            // it with code 1 instead of looping.
            boolean alreadyRefreshed = false;

            while (!requestSucceeded) {
                String urlAddress = baseUrl + endpoints[action];
                URL serverUrl = new URL(ApiUtils.buildUrl(urlAddress, params));
                session.logDebug(ErrorReporter.getStepTag(), "Action: " + action + " " + serverUrl.toString());

                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setRequestProperty("Accept-Encoding", "gzip,defalte,sdch");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
                connection.setRequestProperty("Cache-Control", "max-age=0");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("api-version", "1.0.0");
                String appVersion = "2.6.4(" + AppConstants.BUILD_NUMBER + ")";
                connection.setRequestProperty("app-version", appVersion);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Requests to any server that is not live carry the XDEBUG_SESSION cookie.
                if (!session.isLiveServer()) {
                    // Poner parametros para debug del Servidor
                    connection.setRequestProperty("Cookie", "XDEBUG_SESSION=PHPSTORM");
                }

                // The 45-second timer runs on the handler's thread and cancels the task if the
                // request hangs past the connect and read timeouts set above.
                handler.postDelayed(timeoutTask, 45000);
                connection.connect();

                // A cancel from the timer returns -1, so AsyncTask calls onCancelled instead of
                // onPostExecute.
                if (isCancelled()) {
                    return -1;
                }

                responseCode = connection.getResponseCode();
                // getErrorStream is non-null only for an error reply with a body, so error bodies
                // are read first and 2xx bodies come from the input stream.
                if (connection.getErrorStream() != null) {
                    responseBody = ApiUtils.readStream(connection.getErrorStream(), connection.getContentEncoding(), session.isBusy());
                } else if (connection.getInputStream() != null) {
                    responseBody = ApiUtils.readStream(connection.getInputStream(), connection.getContentEncoding(), session.isBusy());
                } else {
                    responseBody = connection.getResponseMessage();
                }

                // The || short-circuits: isOutOfDate, and its side effect of setting code 4, runs
                // only for non-200 replies.
                if (responseCode == HttpURLConnection.HTTP_OK || isOutOfDate()) {
                    requestSucceeded = true;
                } else if (isAccessDenied()) {
                    if (alreadyRefreshed) {
                        responseCode = 1;
                        requestSucceeded = true;
                    } else {
                        // If the session's tokens are no longer the same, the loop retries at once
                        // with the session's current access token, without calling refreshToken
                        // and without setting alreadyRefreshed.
                        if (!session.hasSameTokens()) {
                            continue;
                        }
                        responseCode = refreshToken();
                        alreadyRefreshed = true;
                        if (responseCode == -1) {
                            // La tarea fue cancelada
                            return -1;
                        } else if (responseCode == 1) {
                            // No se pudo realizar el refresco del token?
                            requestSucceeded = true;
                        } else if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Se refresco el Token, realizar paso de nuevo
                            ApiUtils.parseLogIn(session, responseBody);
                            // Leaving requestSucceeded false repeats the GET with the token stored
                            // by parseLogIn; a second denial then ends with code 1.
                            requestSucceeded = false;
                        } else {
                            requestSucceeded = true;
                            // Any other refresh status, or the exception code 2, is reported as 2;
                            // handleResponse later maps it to -1.
                            responseCode = 2;
                        }
                    }
                } else {
                    // otro error
                    requestSucceeded = true;
                }
            }
        } catch (Exception ex) {
            Log.e(ErrorReporter.getStepTag(), "Error en el asyncTask", ex);
            ErrorReporter.logErrorWithLevel(6, "HttpGet", ex);
            // Returning null leads onPostExecute to report code -1 with the connection-timeout
            // message.
            return null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (handler != null) {
                handler.removeCallbacks(timeoutTask);
            }
        }

        return responseCode;
    }

    @Override
    protected void onCancelled() {
        // Only a timer-driven cancel reaches the listener, with -1 and the timeout message; other
        // cancels stay silent.
        if (timedOut) {
            if (listener != null) {
                listener.onResult(-1, context.getString(R.string.tbapilib_error_connection_timeout));
            }
        }
        session.setSuspended(false);
    }

    @Override
    protected void onPostExecute(Integer rCode) {
        // null means doInBackground threw, so the listener receives the timeout text as the
        // response.
        if (rCode == null) {
            responseCode = -1;
            responseBody = context.getString(R.string.tbapilib_error_connection_timeout);
            handleResponse(responseBody);

        } else if (rCode != -1) {
            handleResponse(responseBody);

        } // else onCancelled() is executed
    }

    /**************************************************************************
     *                           RESULT HANDLER
     **************************************************************************/

    private void reportError(Exception ex, String message) {
        succeeded = false;
        Log.e(ErrorReporter.getStepTag(), message + " " + action, ex);
        ErrorReporter.logException(ex);
    }

    private void handleResponse(String response) {
        session.logDebug(ErrorReporter.getStepTag(), "onPostDone!\nrCode: " + responseCode + "\nresponse:" + response);
        succeeded = true;
        // Codes -1 and 1 skip parsing. Any other code, including 4 and error statuses such as 500,
        // is passed to the parser, whose result decides succeeded.
        if (responseCode != -1 && responseCode != 1) {
            switch (action) {
                case 0:
                    // session is a WorkerApi, which is a JsonResponseParser.
                    succeeded = ((JsonResponseParser) session).parseJobs(response);
                    break;
                case 1:
                    succeeded = ((JsonResponseParser) session).parseLocations(response);
                    break;
                case 2:
                    succeeded = ((JsonResponseParser) session).parseDetails(response);
                    break;
                case 3:
                    succeeded = ((JsonResponseParser) session).parseShifts(response);
                    break;
                case 4:
                    succeeded = ((JsonResponseParser) session).parseWorkerPictures(response);
                    break;
                case 5:
                    // parseSchedule's result is not checked, so succeeded stays true here unless
                    // it throws.
                    try {
                        ((WorkerApi)session).parseSchedule(response);
                    } catch (Exception e) {
                        reportError(e, "WorkerSession/parseAvailability");
                    }
                    break;
            }
        }

        // The listener sees 3 only when the reply was HTTP 200 and parsing succeeded; every other
        // code except 1 and 4 becomes -1.
        if (succeeded && responseCode == HttpURLConnection.HTTP_OK) {
            responseCode = 3;
            // CALLBACK SYNCHRONIZE bien realizado
        } else if (responseCode != 1 && responseCode != 4) {
            responseCode = -1;
            if (!succeeded && session.isLiveServer()) {
                response = context.getString(R.string.tbapilib_error_server_response);
            }
        }

        // A task cancelled after doInBackground has finished does not call the listener, but the
        // session is still unsuspended below.
        if (listener != null && !isCancelled()) {
            listener.onResult(responseCode, response);
        }
        session.setSuspended(false);
    }

}
