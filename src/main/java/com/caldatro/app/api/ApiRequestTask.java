/*
 * Sends one POST request for a numbered action on a background thread and hands a result code and
 * response text to a callback on the main thread. The constructor fixes the action, which indexes
 * the endpoint table, along with the parameters and an optional binary body. init() prepares a
 * 45-second timer that cancels the task. doInBackground() builds and sends the request; when the
 * server answers invalid_grant it refreshes the access token once and repeats the request.
 * onPostExecute() passes the body to onResponse(), which runs the per-action parser on the session
 * and reduces the code to 3 (success), 1 (access denied), 4 (out of date) or -1 (any other
 * failure).
 */
package com.caldatro.app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.caldatro.app.navigation.AppConstants;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance runs a single request and is driven by the AsyncTask lifecycle, so the usual rule
 * holds that execute() may be called only once per instance.
 */
public class ApiRequestTask extends AsyncTask<Void, Integer, Integer> {

    // Rutas de la API, indexadas por el numero de accion
    private static final String[] endpoints = new String[]{
            "oauth/v2/token",                            // 0
            "public/getJobFeed",                        // 1
            "api/mobile/public/registration",                // 2
            "api/logout",                            // 3
            "api/mobile/shifts/checkin",                // 4
            "api/mobile/shifts/checkin/multiple",        // 5
            "api/mobile/shifts/checkin/picture",            // 6
            "api/mobile/shifts/checkout",            // 7
            "api/mobile/shifts/checkout/multiple",    // 8
            "api/mobile/shifts/checkout/picture",        // 9
            "api/addNewShift",            // 10
            "api/MyAssignments",                // 11
            "api/setAvailability",        // 12
            "api/mobile/user/setAvailability",    // 13
            "api/CheckIn",                                // 14
            "api/CheckOut",                                // 15
            "api/getIntercomHash",        // 16
            "api/initialCheck",            // 17
            "api/isAvailableNow",                        // 18
            "api/applyJobFeed",            // 19
            "api/getJobFeedAuthenticated",                // 20
            "api/getMyApplications",                // 21
            "api/loginSet",                        // 22
            "api/logsEventsReport",                        // 23
            "api/myMessages",                                // 24
            "api/myNextAction",                                // 25
            "api/mobile/device",                                // 26
            "api/getProfilePic",                                // 27
            "api/radiusAlert",                                // 28
            "api/removeJobFromFeed",                // 29
            "api/replyMessage",                                // 30
            "api/setAvailableNow",                                // 31
            "api/unsetAvailableNow",                                // 32
            "api/getSummaryTimesheets",                                // 33
            "api/getTimesheetProfile",                                // 34
            "api/getSentTimesheets",                                // 35
            "api/signTimesheetRef",                                // 36
            "api/getSignTimesheetSummary",                                // 37
            "api/updateTimesheet",                                // 38
            "api/mobile/user/edit",                                // 39
            "api/workers/req",                                // 40
    };

    /**
     * Receives the final code and text; it may be null, in which case results are dropped.
     */
    private ResultCallback callback;
    private SessionManager session;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    /**
     * Form fields, multipart fields, or for action 13 the carrier of the raw JSON under key
     * C_TYPE_JSON.
     */
    private Map<String, String> params;
    /**
     * Index into endpoints; it also selects the header set, the body format, the signature type
     * and the parser branch in onResponse.
     */
    private int action;
    /**
     * When non-null the request is sent as multipart/form-data with these bytes attached; when
     * null it is a plain form post.
     */
    private byte[] body;

    /**
     * Only matters for multipart uploads: action 36 (signTimesheetRef) labels the file part
     * "signature", and every other action uses "usercheck".
     */
    private String getSignatureType() {
        String type = "usercheck";
        if (action == 36)
            type = "signature";
        return type;
    }

    // Se agrega un timeout para forzar el cierre de conexiones que caigan del servidor
    private Handler handler;
    private Runnable timeoutTask;
    /**
     * Set only by timeoutTask, so onCancelled can tell a timeout apart from a cancel made
     * elsewhere, which stays silent.
     */
    private boolean timedOut;

    private String baseUrl;
    /**
     * Kept as a field rather than a local so the finally block in doInBackground can disconnect it
     * whichever way the loop ends.
     */
    private HttpURLConnection connection;
    /**
     * Shared by the main request and refreshAccessToken: after a refresh it holds the token
     * response, which is what parseLogIn reads.
     */
    private String responseBody;
    /**
     * Starts as the HTTP status and is then overwritten with internal codes: 4 from
     * isOutOfDateVersion, 1 or 2 after a failed refresh, and 3 or -1 in onResponse.
     */
    private int responseCode;
    /**
     * Cleared by any parser that reports failure and by onParseError; combined with code 200 it
     * decides whether the result becomes 3.
     */
    private boolean success;

    /**
     * Stored as a SessionManager but later cast back to WorkerApi, and for check-in/out actions to
     * JsonResponseParser, so the object passed in must be both for those actions.
     */
    ApiRequestTask(WorkerApi session, int action, Map<String, String> params, byte[] body, ResultCallback callback) {
        this.session = session;
        this.context = session.getContext();
        this.action = action;
        this.params = params;
        this.body = body;
        this.callback = callback;
        init();
    }

    // Inicializar los valores
    private void init() {
        responseBody = "";
        baseUrl = session.getServerUrl();
        // A Handler built without an explicit Looper binds to the constructing thread's Looper, so
        // the task must be created on a thread that has one, normally the main thread.
        handler = new Handler();
        // Runs on the handler's thread. It marks the timeout before calling cancel(true), which
        // interrupts the worker, so onCancelled sees timedOut already set.
        timeoutTask = () -> {
            Log.w(ErrorReporter.getStepTag(), "TIMEOUT! FORCED DISCONNECTION");
            timedOut = true;
            cancel(true);
        };
        timedOut = false;
    }

    // Se verifica que la respuesta del servidor tenga el codigo interno de version vigente
    private boolean isOutOfDateVersion() {
        // Called only from the loop condition and only when the status is not 200. A side effect
        // is that it rewrites responseCode to 4 so onResponse keeps that code.
        session.logDebug(ErrorReporter.getStepTag(), "isInvalidVersion? rCode: " + responseCode + "\nresponse: " + responseBody);
        try {
            JSONObject error = new JSONObject(responseBody);
            // has() guards the key, so a JSON body without "code" simply returns false; a body
            // that is not JSON throws, is logged and also returns false.
            if (error.has("code") && error.getString("code").contentEquals("OUT_OF_DATE")) {
                responseCode = 4;
                return true;
            }
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseInvalidVersion error", e);
            ErrorReporter.logErrorWithLevel(6, "HttpPost", e);
        }
        return false;
    }

    // El servidor reporta que debe recibir otro access token
    private boolean isAccessDenied() {
        // True only for a JSON body whose "error" field equals invalid_grant. A missing "error"
        // key throws JSONException, which is logged at level 6 and yields false.
        session.logDebug(ErrorReporter.getStepTag(), "isServerDeniedAccess? rCode: " + responseCode + "\nresponse: " + responseBody);
        try {
            JSONObject error = new JSONObject(responseBody);
            if (error.getString("error").contentEquals("invalid_grant")) {
                return true;
            }
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseDeniedAccess error", e);
            ErrorReporter.logErrorWithLevel(6, "HttpPost", e);
        }
        return false;
    }

    // Refrescar el Access Token
    private int refreshAccessToken() {
        // Returns the HTTP status of the refresh call, or 1 when it was refused with
        // invalid_grant, 2 on any exception, and -1 if the task was cancelled meanwhile.
        session.logDebug(ErrorReporter.getStepTag(), "Refreshing Access Token");
        // A local that shadows the field on purpose, so the main request's connection object is
        // left untouched.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "oauth/v2/token");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            // Obtaining the output stream already opens the connection, so the body is written
            // before connect(), which is then a no-op.
            OutputStream os = connection.getOutputStream();
            Map<String, String> params = new HashMap<>();
            params.put("client_id", session.getSessionKey());
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", session.getRefreshToken());
            ApiUtils.writeFormBody(os, params);

            connection.connect();
            // Checked after the network call, so a timeout that fired during the refresh stops the
            // loop here instead of letting it use a half-read reply.
            if (isCancelled()) {
                return -1;
            }

            int rCode = connection.getResponseCode();
            if (connection.getErrorStream() != null) {
                responseBody = ApiUtils.readStream(connection.getErrorStream(), connection.getContentEncoding(), session.isBusy());
            } else if (connection.getInputStream() != null) {
                responseBody = ApiUtils.readStream(connection.getInputStream(), connection.getContentEncoding(), session.isBusy());
            } else {
                responseBody = connection.getResponseMessage();
            }
            // Access Denied
            if (rCode != 200 && isAccessDenied()) {
                // Marks a rejected refresh token so the caller can report it as access denied
                // rather than as a generic failure.
                rCode = 1;
            }
            connection.disconnect();
            return rCode;
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error during refresh token action!", e);
            ErrorReporter.logErrorWithLevel(6, "HttpPost", e);
            // A network or parsing exception during the refresh turns into code 2, which the
            // caller reports and onResponse later maps to -1.
            return 2;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Ejecutar la solicitud http
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            try {
                // done ends the loop; isRepeat ensures the request is repeated at most once after
                // a successful token refresh.
                boolean done = false;
                boolean isRepeat = false;
                // Each pass opens a new connection and reads the access token from the session
                // again, so a repeat after a refresh sends the new token.
                while (!done) {
                    String queryUrl = baseUrl + endpoints[action];
                    URL url = new URL(queryUrl);
                    session.logDebug(ErrorReporter.getStepTag(), "Action: " + action + " " + url.toString());
                    session.logDebug(ErrorReporter.getStepTag(), "Access Token: " + (session.getAccessToken() != null ? "[set]" : "null"));
                    connection = (HttpURLConnection) url.openConnection();

                    // Separador del cuerpo multipart
                    String boundary = "***" + System.currentTimeMillis() + "***";
                    // Cabeceras comunes de la API
                    if (action >= 2) {
                        // Actions 0 (token) and 1 (public job feed) skip this block and go out
                        // without an Authorization header.
                        connection.setRequestProperty("Accept-Encoding", "gzip,defalte,sdch");
                        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                        connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
                        connection.setRequestProperty("Cache-Control", "max-age=0");
                        connection.setRequestProperty("Connection", "keep-alive");
                        connection.setRequestProperty("api-version", "1.0.0");
                        // For example, a build number of 57 produces the header value "2.6.4(57)".
                        String appVer = "2.6.4(" + AppConstants.BUILD_NUMBER + ")";
                        connection.setRequestProperty("app-version", appVer);
                        // A fixed debugging cookie is added only when the session is not pointed
                        // at the live server.
                        if (!session.isLiveServer())
                            connection.setRequestProperty("Cookie", "XDEBUG_SESSION=PHPSTORM");
                        // The boundary is built from the current time, e.g. 123456 gives
                        // "***123456***", and the same string must be passed to writeMultipartBody
                        // below.
                        if (body != null)
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);

                    // api/mobile/user/setAvailability envia el cuerpo como JSON
                    if (action == 13) {
                        // setAvailability on the mobile route sends raw JSON. params must contain
                        // C_TYPE_JSON, because write(null) throws and the task then ends in the
                        // outer catch.
                        try (OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream())) {
                            String request = params.get("C_TYPE_JSON");
                            outWriter.write(request);
                            outWriter.flush();
                        }
                    } else {
                        OutputStream os = connection.getOutputStream();
                        if (body != null)
                            ApiUtils.writeMultipartBody(os, params, boundary, getSignatureType(), body);
                        else
                            ApiUtils.writeFormBody(os, params);
                    }
                    // Posted on every pass and only removed in finally, so the timer from the
                    // first pass keeps running during a refresh and repeat, and 45 seconds bounds
                    // the whole exchange.
                    handler.postDelayed(timeoutTask, 45000L);
                    connection.connect();

                    // Si se cancela la solicitud
                    if (isCancelled()) {
                        // Returning -1 here leaves the result to onCancelled, because AsyncTask
                        // does not call onPostExecute for a cancelled task.
                        return -1;
                    }

                    // Leer la respuesta
                    responseCode = connection.getResponseCode();
                    // The error stream is preferred because a 4xx/5xx reply carries its JSON body
                    // there, and isOutOfDateVersion and isAccessDenied need that body.
                    if (connection.getErrorStream() != null) {
                        responseBody = ApiUtils.readStream(connection.getErrorStream(), connection.getContentEncoding(), session.isBusy());
                    } else if (connection.getInputStream() != null) {
                        responseBody = ApiUtils.readStream(connection.getInputStream(), connection.getContentEncoding(), session.isBusy());
                    } else {
                        responseBody = connection.getResponseMessage();
                    }
                    // Wrong Version
                    if (responseCode == 200 || isOutOfDateVersion() || !isAccessDenied()) {
                        // The loop stops here on 200, on an out-of-date reply (code now 4), or on
                        // any failure that is not invalid_grant, which keeps its raw HTTP status.
                        done = true;
                        continue;
                    }
                    // Access Denied
                    if (isRepeat || action == 0) {
                        // A second invalid_grant after a refresh, or a rejection of the token
                        // request itself, is final: it is reported as code 1 with no further
                        // refresh.
                        responseCode = 1;
                        done = true;
                        continue;
                    }
                    // If the session's tokens no longer match, the loop repeats with the token the
                    // session now holds, without refreshing and without setting isRepeat.
                    if (!session.hasSameTokens())
                        continue;
                    // Example: checkin (action 4) gets 401 with {"error":"invalid_grant"}, the
                    // refresh returns 200, parseLogIn stores the new tokens, the repeat gets 200,
                    // and onResponse turns that into 3.
                    int refreshCode = refreshAccessToken();
                    if (refreshCode == -1)
                        return -1;
                    // responseBody now holds the refresh reply, not the original request's body,
                    // so it is the token payload that gets parsed.
                    if (refreshCode == 200) {
                        ApiUtils.parseLogIn(session, responseBody);
                        isRepeat = true;
                        continue;
                    }
                    // A refused refresh (1) becomes access denied; any other refresh status or
                    // exception becomes 2, which onResponse later turns into -1.
                    if (refreshCode == 1)
                        responseCode = 1;
                    else
                        responseCode = 2;
                    done = true;
                }
                return responseCode;
            } catch (Exception e) {
                Log.e(ErrorReporter.getStepTag(), "Error en el asyncTask", e);
                ErrorReporter.logErrorWithLevel(6, "HttpPost", e);
                // Returning null tells onPostExecute that an unexpected exception occurred; it
                // reports this with the connection-timeout message.
                return null;
            }
        } finally {
            // Disconnect
            if (connection != null)
                connection.disconnect();
            // Removes every pending post of timeoutTask, including those from earlier passes, so
            // no cancel fires after the task has finished.
            if (handler != null)
                handler.removeCallbacks(timeoutTask);
        }
    }

    // When the request is cancelled
    @Override
    protected void onCancelled() {
        // Releases the session in every cancel case, because onResponse, which normally does this,
        // is not reached.
        session.setSuspended(false);
        // If it was cancelled by timeout
        if (timedOut && callback != null) {
            // Only a cancel caused by the timer reaches the callback, with -1 and the timeout
            // message; other cancels end without a callback.
            callback.onResult(-1, context.getString(R.string.tbapilib_error_connection_timeout));
        }
    }

    // Use result to compare and specify actions by result
    @Override
    protected void onPostExecute(Integer result) {
        // A null result comes from the exception path in doInBackground. It is forced to -1 with
        // the timeout text, and onResponse keeps the -1 and only logs and releases the session.
        if (result == null) {
            responseCode = -1;
            responseBody = context.getString(R.string.tbapilib_error_connection_timeout);
            onResponse(responseBody);
        } else if (result != -1)
            onResponse(responseBody);
    }

    // Registra un error al analizar la respuesta
    private void onParseError(Exception e) {
        // Marking the result unsuccessful makes the final mapping report -1, and on the live
        // server it replaces the text with the generic error message.
        success = false;
        Log.e(ErrorReporter.getStepTag(), "Error! parsing response from " + action, e);
        ErrorReporter.logException(e);
    }

    // Procesa la respuesta del servidor
    private void onResponse(String response) {
        // response is a local copy that the parser branches may replace with a message extracted
        // from the server reply, and that replacement is what the callback receives.
        session.logDebug(ErrorReporter.getStepTag(), "onPostDone!\nrCode: " + responseCode + "\nresponse:" + response);
        success = true;
        // Codes -1 and 1 skip parsing. Code 4 still enters the switch, where most branches do
        // nothing because they require 200.
        if (responseCode != -1 && responseCode != 1)
            switch (action) {
                // A token reply with 200 counts as success only if the session accepts the login
                // data.
                case 0: // oauth/v2/token
                    if (responseCode == 200) {
                        success = session.parseLogin(response);
                    }
                    break;
                case 1: // public/getJobFeed
                case 20: // api/getJobFeedAuthenticated
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseShiftList(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                // Parsed whatever the status, since the bundle builder is given responseCode and
                // can pull a message out of an error reply as well.
                case 2: // api/mobile/public/registration
                    try {
                        Bundle b = ((WorkerApi) session).parseResponseBundle(responseCode, response);
                        success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                        response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                    } catch (JSONException e) {
                        onParseError(e);
                    }
                    break;
                // Check-in/out replies are parsed for any status, so the server's own message can
                // replace the raw body even on failures.
                case 4: // api/mobile/shifts/checkin
                case 7: // api/mobile/shifts/checkout
                    try {
                        Bundle b = ((JsonResponseParser) session).parseActionResult(response);
                        success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                        response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                    } catch (JSONException e) {
                        onParseError(e);
                    }
                    break;
                // The multiple check-in/out variants use the multi-result parser, again for any
                // status.
                case 5: // api/mobile/shifts/checkin/multiple
                case 8: // api/mobile/shifts/checkout/multiple
                    try {
                        Bundle b = ((JsonResponseParser) session).parseMultiResult(response);
                        success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                        response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                    } catch (JSONException e) {
                        onParseError(e);
                    }
                    break;
                case 10: // api/addNewShift
                    if (responseCode == 200) {
                        try {
                            Bundle b = ((WorkerApi) session).parseResultBundle(response);
                            success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                            response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                        } catch (JSONException e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 11: // api/MyAssignments
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).modeForUrl(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                // The callback receives only the hash_android string from inside "results" instead
                // of the full body; a missing key fails the parse.
                case 16: // api/getIntercomHash
                    if (responseCode == 200) {
                        try {
                            JSONObject jsRoot = new JSONObject(response);
                            JSONObject jsResult = jsRoot.getJSONObject("results");
                            response = jsResult.getString("hash_android");
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 19: // api/applyJobFeed
                    if (responseCode == 200) {
                        try {
                            Bundle b = ((WorkerApi) session).parseJobsResponse(response);
                            success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                            response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 21: // api/getMyApplications
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseJobApplications(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 22: // api/loginSet
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseTimesheetProfile(response);
                        } catch (JSONException e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 24: // api/myMessages
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseNotifications(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 25: // api/myNextAction
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseAssignment(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 33: // api/getSummaryTimesheets
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseTimesheets(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 34: // api/getTimesheetProfile
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseTimesheetProfile(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 35: // api/getSentTimesheets
                    if (responseCode == 200) {
                        try {
                            ((WorkerApi) session).parseSentTimesheets(session, response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                case 38: // api/updateTimesheet
                    if (responseCode == 200) {
                        try {
                            Bundle b = ((WorkerApi) session).parseResultBundle(response);
                            success = b.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                            response = b.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                // The parser's boolean becomes the success flag directly, so a 200 reply that the
                // parser rejects ends up as -1.
                case 40: // api/workers/req
                    if (responseCode == 200) {
                        try {
                            success = ((WorkerApi) session).parseWorkersRequest(response);
                        } catch (Exception e) {
                            onParseError(e);
                        }
                    }
                    break;
                default:
                    break;
            }

        // Si no se ha reportado un error
        if (success && responseCode == 200)
            responseCode = 3;
        // Cuando no se ha identificado el error o hubo un problema al analizar la respuesta
        else if (responseCode != 1 && responseCode != 4) {
            // Example: action 11 answered 404 leaves success true, so the code becomes -1 but the
            // raw body is kept; only results where success is false get the generic text on the
            // live server.
            responseCode = -1;
            // En el servidor de produccion, mostrar un mensaje generico
            if (!success && session.isLiveServer())
                response = context.getString(R.string.tbapilib_error_server_response);
        }

        // Indicar que la sesion ha terminado
        session.setSuspended(false);
        // Si no fue cancelada
        if (callback != null && !isCancelled()) {
            // The isCancelled check keeps a timed-out task from also delivering a late result
            // after onCancelled has already reported it.
            callback.onResult(responseCode, response);
        }
    }
}
