/*
 * Keeps one app session's API state: which server the app talks to, the access and refresh tokens,
 * and a queue of deferred background tasks. The server choice and the tokens are backed by one
 * private preferences file. The constructor reads that file through loadState, and clearSession
 * wipes the file and reads it again, which resets the server to the EU live mode. A server choice
 * flows from applyModeFlag or setServerMode into the stored mode name, and getServerUrl turns the
 * current mode into a base URL. parseLogin stores tokens from a login response through saveTokens,
 * and queued tasks wait until setSuspended(false) starts one.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import java.util.ArrayList;

import org.json.JSONObject;

public class SessionManager {

    public enum ServerMode {

        CUSTOM_MODE_DOCKER, // Local server at 10.0.2.2.
        CUSTOM_MODE_STAGING, // Staging server.
        CUSTOM_MODE_US, // US live server.
        CUSTOM_MODE_EU, // EU live server. (default setting)
        CUSTOM_MODE_APAC, // APAC live server.

        CUSTOM_MODE_DEV1, // Development server.
        CUSTOM_MODE_DEV2, // Development server.
        CUSTOM_MODE_DEV3, // Development server.
        CUSTOM_MODE_DEV4, // Development server.
        CUSTOM_MODE_DEV5, // Development server.

        CUSTOM_MODE_QA1, // For QA purposes, targeting the QA1 environment
        CUSTOM_MODE_QA2, // For QA purposes, targeting the QA2 environment
        CUSTOM_MODE_QA3, // For QA purposes, targeting the QA3 environment
        CUSTOM_MODE_QA4, // For QA purposes, targeting the QA4 environment
        CUSTOM_MODE_QA5, // For QA purposes, targeting the QA5 environment

        CUSTOM; // Uses the URL stored under "custom_url".

        /**
         * Looks up a mode by its exact constant name. An unknown or null name gives CUSTOM_MODE_EU
         * rather than throwing as valueOf would.
         */
        public static ServerMode fromName(String name) {

            for (ServerMode mode : ServerMode.values()) {

                if (mode.name().equals(name)) {

                    return mode;
                }
            }

            return CUSTOM_MODE_EU;
        }
    }

    private String sessionKey;
    private Context context;

    /**
     * In-memory copies of the stored tokens. hasSameTokens, the getters and saveTokens keep them
     * in step with the preferences, while the two setters change only memory.
     */
    private String accessToken;
    private String refreshToken;
    private ServerMode serverMode;

    private boolean debugEnabled;
    private boolean suspended;
    private boolean busy;

    /**
     * Used as a stack: queueTask appends and popTask takes from the end, so the most recently
     * queued task is tried first.
     */
    private ArrayList<AsyncTask<Void, Integer, Integer>> pendingTasks;
    private SharedPreferences preferences;

    public SessionManager(Context context, String sessionKey, boolean debugEnabled) {

        this.context = context;
        this.sessionKey = sessionKey;
        // All keys live in this one private file, so clearSession erases the tokens and the server
        // choice alike.
        this.preferences = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        this.debugEnabled = debugEnabled;

        loadState();
    }

    private void loadState() {

        try {

            // The stored value is a ServerMode constant name. When none is stored the EU live name
            // is used, so a fresh install starts in CUSTOM_MODE_EU. A stored name that matches no
            // constant makes valueOf throw.
            this.serverMode = ServerMode.valueOf(preferences.getString("TB_API_SP_SERVER_CODE",
                    ServerMode.CUSTOM_MODE_EU.toString()));

        } catch (IllegalArgumentException ex) {

            ErrorReporter.logError("SESSION",ex);

            // Recovery rebuilds the mode from a stored URL. It tries custom_url first and
            // TB_API_SP_SERVER_URL when that is empty, and modeForUrl maps anything other than the
            // three live URLs to EU.
            String url = preferences.getString("custom_url", "");

            if ("".equals(url)) {

                url = preferences.getString("TB_API_SP_SERVER_URL", "");
            }

            this.serverMode = modeForUrl(url);

            // Writes the recovered name back so the next load succeeds at valueOf.
            preferences.edit().putString("TB_API_SP_SERVER_CODE", serverMode.name()).apply();
        }

        accessToken = preferences.getString("TB_API_SP_ACCESS_TOKEN", "");
        refreshToken = preferences.getString("TB_API_SP_REFRESH_TOKEN", "");
        // Each load starts with an empty task queue, so clearSession drops queued tasks as well as
        // resetting the two flags.
        pendingTasks = new ArrayList<>();

        this.suspended = false;
        this.busy = false;
    }

    /**
     * Compares the stored tokens with the in-memory ones. On any difference it adopts the stored
     * pair and returns false, so a second call right after returns true unless the file changed
     * again.
     */
    public boolean hasSameTokens() {

        String access = preferences.getString("TB_API_SP_ACCESS_TOKEN","");
        String refresh = preferences.getString("TB_API_SP_REFRESH_TOKEN","");

        if (access.contentEquals(accessToken) && refresh.contentEquals(refreshToken)) {

            return true;

        } else {

            accessToken = access;
            refreshToken = refresh;

            return false;
        }
    }

    public void clearSession() {

        // commit writes synchronously and reports success. State is reloaded only if the clear was
        // written; otherwise memory keeps the old session.
        boolean requested = preferences.edit().clear().commit();

        if (requested) {

            loadState();
        }
    }

    public String getAccessToken() {

        // A null token, left by setAccessToken or saveTokens with null, is refilled from the
        // stored value (or an empty string) and cached.
        if (accessToken == null) {

            accessToken = preferences.getString("TB_API_SP_ACCESS_TOKEN", "");
        }

        return accessToken;
    }

    public String getSessionKey() {

        return sessionKey;
    }

    public Context getContext() {

        return context;
    }

    public ServerMode getServerMode() {

        return serverMode;
    }

    public SharedPreferences getPreferences() {

        return preferences;
    }

    public String getRefreshToken() {

        if (refreshToken == null) {

            refreshToken = preferences.getString("TB_API_SP_REFRESH_TOKEN", "");
        }

        return refreshToken;
    }

    public String getServerUrl() {

        // Maps the mode to a base URL. The three live modes also write their URL into custom_url
        // on each call, so switching to CUSTOM later keeps the last live server. The staging,
        // development, QA and local modes leave custom_url alone.
        switch (serverMode) {

            case CUSTOM_MODE_US:

                AppUtils.putStringPref(preferences, "custom_url", "https://us.server.example/");

                return "https://us.server.example/";

            case CUSTOM_MODE_EU:

                AppUtils.putStringPref(preferences, "custom_url", "https://eu.server.example/");

                return "https://eu.server.example/";

            case CUSTOM_MODE_APAC:

                AppUtils.putStringPref(preferences, "custom_url", "https://apac.server.example/");

                return "https://apac.server.example/";

            case CUSTOM_MODE_STAGING:

                return "https://staging.server.example/";

            case CUSTOM_MODE_DEV1:

                return "https://d1.server.example/";

            case CUSTOM_MODE_DEV2:

                return "https://d2.server.example/";

            case CUSTOM_MODE_DEV3:

                return "https://d3.server.example/";

            case CUSTOM_MODE_DEV4:

                return "https://d4.server.example/";

            case CUSTOM_MODE_DEV5:

                return "https://d5.server.example/";

            case CUSTOM_MODE_QA1:

                return "https://qa1.server.example/";

            case CUSTOM_MODE_QA2:

                return "https://qa2.server.example/";

            case CUSTOM_MODE_QA3:

                return "https://qa3.server.example/";

            case CUSTOM_MODE_QA4:

                return "https://qa4.server.example/";

            case CUSTOM_MODE_QA5:

                return "https://qa5.server.example/";

            case CUSTOM_MODE_DOCKER:

                return "http://10.0.2.2:8080/";

            case CUSTOM:

                // CUSTOM returns whatever custom_url holds, and falls back to the EU live URL when
                // it is missing or empty.
                String customUrl = AppUtils.getStringPref(preferences, "custom_url");

                return customUrl == null || customUrl.isEmpty() ? "https://eu.server.example/" : customUrl;

            // Reached only by a constant with no case above. It logs, records a crash key naming
            // the mode, and pins custom_url to the EU live URL.
            default:

                // This should never happen!
                Log.e(ErrorReporter.getStepTag(), "Invalid server url. App sets EU live server by default.");

                ErrorReporter.setCrashKey("Session error", "Invalid server url. App sets EU live server by default." +
                        serverMode);

                AppUtils.putStringPref(preferences, "custom_url", "https://eu.server.example/");

                return "https://eu.server.example/";
        }
    }

    /**
     * Checks the active network only; no active network gives false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cManager =  (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isDebugEnabled() { return debugEnabled; }

    /**
     * Only the three regional live modes count. CUSTOM does not, even when custom_url holds a live
     * URL.
     */
    public boolean isLiveServer() {

        return serverMode == ServerMode.CUSTOM_MODE_EU || serverMode == ServerMode.CUSTOM_MODE_US
                || serverMode == ServerMode.CUSTOM_MODE_APAC;
    }

    public boolean isBusy() {

        return busy;
    }

    public boolean isSuspended() {

        return suspended;
    }

    /**
     * Removes and returns the last queued task, or null when the queue is empty.
     */
    protected AsyncTask<Void, Integer, Integer> popTask() {

        if (pendingTasks != null && !pendingTasks.isEmpty()) {

            return pendingTasks.remove(pendingTasks.size() - 1);
        }

        return null;
    }

    /**
     * Only exact string matches count. Any other string, including an empty one, falls to the
     * default, which records the URL in a crash key and picks EU.
     */
    private ServerMode modeForUrl(String url) {

        if ("https://eu.server.example/".equals(url)) {

            return ServerMode.CUSTOM_MODE_EU;
        }

        switch (url) {

            case "https://us.server.example/":

                return ServerMode.CUSTOM_MODE_US;

            case "https://apac.server.example/":

                return ServerMode.CUSTOM_MODE_APAC;

            default:

                ErrorReporter.setCrashKey("SESSION", "Invalid live URL: " + url);

                return ServerMode.CUSTOM_MODE_EU;
        }
    }

    /**
     * Changes only the in-memory token; the stored value stays until saveTokens. hasSameTokens
     * will then see a difference and bring the stored one back.
     */
    public void setAccessToken(String token) {

        this.accessToken = token;
    }

    public void setRefreshToken(String token) {

        this.refreshToken = token;
    }

    /**
     * Commits both tokens plus the current server URL under both URL keys, which loadState's
     * recovery path reads if the stored mode name cannot be parsed. For live modes, getServerUrl
     * also writes custom_url through AppUtils, outside this editor.
     */
    public void saveTokens(String access, String refresh) {

        this.accessToken = access;
        this.refreshToken = refresh;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("TB_API_SP_ACCESS_TOKEN", access);
        editor.putString("TB_API_SP_REFRESH_TOKEN", refresh);
        editor.putString("TB_API_SP_SERVER_URL", getServerUrl());
        editor.putString("custom_url", getServerUrl());
        editor.commit();
    }

    public void logDebug(String tag, String message) {

        if (isDebugEnabled()) {

            Log.d(tag, message == null ? "null" : message);
        }
    }

    public void setServerMode(ServerMode mode) {

        // The field changes only after the new name is committed, keeping memory and file in step.
        // Tokens and stored URLs are not touched.
        if (getPreferences().edit().putString("TB_API_SP_SERVER_CODE", mode.toString()).commit()) {

            this.serverMode = mode;
        }
    }

    public void setSuspended(boolean suspended) {

        // Resuming with tasks queued pops tasks from the end, discarding cancelled or finished
        // ones, until one can run. Only that one is started and the rest stay queued. Example:
        // with queue [A, B, C] and C cancelled, C is dropped, B executes and A waits.
        if (!suspended && !pendingTasks.isEmpty()) {

            boolean run = false;

            do {

                    AsyncTask<Void, Integer, Integer> task = popTask();

                    if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {

                        run = true;
                        task.execute();
                    }
                }
                while (!run && !pendingTasks.isEmpty());

        } else {

            // Suspending, or resuming with an empty queue, only updates the flag.
            this.suspended = suspended;
        }
    }

    /**
     * Switches the server by flag name when state is exactly "activated"; any other state returns
     * false. Both strings must be non-null.
     */
    public boolean applyModeFlag(String flag, String state) {

        if (state.contentEquals("activated")) {

            // A flag containing "dev" or "qa" is decided by that switch alone. An unmatched one
            // such as "dev9-mode" returns false without reaching the checks below.
            if (flag.contains("dev")) {

                switch (flag) {

                    case "dev1-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV1);
                        return true;

                    case "dev2-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV2);
                        return true;

                    case "dev3-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV3);
                        return true;

                    case "dev4-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV4);
                        return true;

                    case "dev5-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV5);
                        return true;

                    default:

                        return false;
                }
            }

            if (flag.contains("qa")) {

                switch (flag) {

                    case "qa1-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA1);
                        return true;

                    case "qa2-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA2);
                        return true;

                    case "qa3-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA3);
                        return true;

                    case "qa4-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA4);
                        return true;

                    case "qa5-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA5);
                        return true;

                    default:

                        return false;
                }
            }

                // Remaining flags must match exactly. Each returns true even if setServerMode's
                // commit failed.
                if (flag.contentEquals("docker-mode")) {

                    setServerMode(ServerMode.CUSTOM_MODE_DOCKER);
                    return true;

                } else if (flag.contentEquals("stag-mode")) {

                    setServerMode(ServerMode.CUSTOM_MODE_STAGING);
                    return true;

                } else if (flag.contentEquals("us-mode")) {

                    setServerMode(ServerMode.CUSTOM_MODE_US);
                    return true;

                } else if (flag.contentEquals("eu-mode")) {

                    setServerMode(ServerMode.CUSTOM_MODE_EU);
                    return true;

                } else if (flag.contentEquals("apac-mode")) {

                    setServerMode(ServerMode.CUSTOM_MODE_APAC);
                    return true;

                } else if (flag.contentEquals("custom-mode")) {

                    setServerMode(ServerMode.CUSTOM);
                    return true;
                    }
                }

                return false;
            }

            /**
             * Expects a JSON object with access_token and refresh_token strings. Malformed JSON or
             * a missing key is logged and gives false, and nothing is saved unless both values
             * were read.
             */
            protected boolean parseLogin(String response) {

        try {

            JSONObject jsonObj = new JSONObject(response);
            String authToken = jsonObj.getString("access_token");
            String refreshToken = jsonObj.getString("refresh_token");

            saveTokens(authToken, refreshToken);
            return true;

        } catch (Exception ex) {

            Log.e(ErrorReporter.getStepTag(), "parseLogIn error", ex);

            return false;
        }
    }

    protected void queueTask(AsyncTask<Void, Integer, Integer> task) {

        // Queued tasks are not run here; this class starts them only from setSuspended(false).
        pendingTasks.add(task);
    }
}
