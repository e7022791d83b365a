package com.caldatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.monarch.workerapp.R;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the backend stand-in on 127.0.0.1, the app pointed at it through its own CUSTOM server
 * setting, and waiting for the app's calls, which finish on background threads and report on the main looper.
 * The test classes extend it, so each test starts with no snack bar queued and ends with no request in flight.
 */
public class AppHarness {

    public static final String USER = "alex.morgan";
    public static final String PASSWORD = "Shift2024";

    private static BackendServer server;

    protected AppHarness() {
    }

    /** Material's snack bar queue is one per process, which Robolectric does not reset between tests. */
    @Before
    public void emptySnackbarQueue() throws ReflectiveOperationException {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Answers that land after the test would reach the next test's environment. */
    @After
    public void finishRequests() {
        waitFor(() -> true);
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

    /** Opens the camera screen with its preview running, as on a device once the preview's surface is made. */
    public static CameraActivity openCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.cameraPreview)).getHolder());
        return camera;
    }

    /**
     * Runs the main looper until the condition holds and no request of the app is left running or queued: its client
     * is not suspended (it is while one of its requests runs or waits), no AsyncTask runs or waits in AsyncTask's
     * serial executor, and no OkHttp call (Retrofit's) runs.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // a request that finished before this idle has posted its result, which the idle then runs
            boolean finished = !requestsRunning();
            shadowOf(Looper.getMainLooper()).idle();
            if (finished && !requestsRunning() && condition.getAsBoolean()) {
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

    private static boolean requestsRunning() {
        WorkerApi client = ((GlobalClass) RuntimeEnvironment.getApplication()).getClient();
        if (client != null && client.isSuspended() || serialTaskActive()) {
            return true;
        }
        // each call gets a new OkHttp dispatcher thread, which is done once it waits for another task (getTask)
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            if (name.startsWith("OkHttp") && !name.equals("OkHttp ConnectionPool")
                    && Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask"))) {
                return true;
            }
        }
        return false;
    }

    /** The serial executor holds its task as active from its hand-over until the task has posted its result. */
    private static boolean serialTaskActive() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        try {
            Field active = serial.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (serial) {
                return active.get(serial) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
