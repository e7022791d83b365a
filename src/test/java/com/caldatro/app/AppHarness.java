package com.caldatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.session.SessionState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the backend stand-in on 127.0.0.1, the app pointed at it through its own CUSTOM server
 * setting, and waiting for the app's calls, which finish on background threads and report on the main looper.
 */
public final class AppHarness {

    public static final String USER = "alex.morgan";
    public static final String PASSWORD = "Shift2024";

    private static BackendServer server;

    private AppHarness() {
    }

    /** The stand-in, started once for all tests and put back to its seed state by {@link #pointAtServer()}. */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = new BackendServer().start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Seed state on the server, and the app's preferences holding only the CUSTOM server mode and its URL. */
    public static SharedPreferences pointAtServer() {
        server().reset();
        SessionState.getInstance().reset();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("TB_API_SP_SERVER_CODE", "CUSTOM")
                .putString("custom_url", server.getBaseUrl()).commit();
        return prefs;
    }

    /**
     * A stored session as the login screen leaves it: tokens from the stand-in and the worker's profile, both
     * fetched through the app's own client, which is returned.
     */
    public static WorkerApi logIn() {
        pointAtServer();
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        WorkerApi client = app.loadUserSession(app);
        int[] result = {0, 0};
        client.requestLogin(USER, PASSWORD, false, (code, message) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        client.requestCode40((code, message) -> result[1] = code);
        waitFor(() -> result[1] != 0);
        if (result[0] != 3 || result[1] != 3) {
            throw new AssertionError("log in failed: " + result[0] + ", " + result[1]);
        }
        return client;
    }

    /**
     * Runs the main looper until the condition holds and no request of the app's client is left running or queued
     * (they run one after another on AsyncTask's threads and report on the main looper).
     */
    public static void waitFor(BooleanSupplier condition) {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // a request that finished before this idle has posted its result, which the idle then runs
            boolean finished = requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            if (finished && requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                    && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
