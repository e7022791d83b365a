package com.caldatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.session.SessionState;

import java.io.IOException;
import java.io.UncheckedIOException;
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

    /** Runs the main looper until the condition holds, while the app's requests run on their threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
