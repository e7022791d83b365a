package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.tools.TouchInterceptMapFragment;
import com.caldatro.monarch.workerapp.R;

import data.model.DatabaseHelper;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The dashboard against the stand-in, whose seed shift started 30 minutes ago and is not yet checked in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends AppHarness {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** J10: the seed shift shows as late and is cached in SQLite, which shows it again offline, with the main button's label and the map on its card. */
    @Test
    public void currentShiftShowsLateIsCachedAndMapped() {
        AppHarness.logIn();
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_in_text);
        AppHarness.waitFor(() -> !rows("SELECT id, action FROM assignment").isEmpty());
        assertEquals(List.of("101|CHECKIN"), rows("SELECT id, action FROM assignment"));
        assertTrue(main.getPrefs().contains("PREFS_TIME_OFFSET"));

        setConnected(false);
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_in_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardOfflineModeBubble).getVisibility());
        ExpandableListView card = main.findViewById(R.id.dashboardShiftExpandableView);
        card.expandGroup(0);
        AppHarness.waitFor(() -> !dashboard().getChildFragmentManager().getFragments().isEmpty());
        LatLng[] marker = new LatLng[1];
        ((TouchInterceptMapFragment) dashboard().getChildFragmentManager().getFragments().get(0))
                .getMapAsync(map -> marker[0] = map.getMarkers().get(0).getPosition());
        assertEquals(53.4631, marker[0].latitude, 1e-6);
        assertEquals(-2.321, marker[0].longitude, 1e-6);
    }

    /** J10: a shift in an hour is next, one past its end while clocked in has ended, none at all shows no shifts. */
    @Test
    public void headerFollowsNextEndedAndNoShift() {
        AppHarness.logIn();
        long now = System.currentTimeMillis();
        shift("101", 1).addProperty("start", now + 3600000L);
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_next_shift);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_in_text);

        JsonObject shift = shift("101", 1);
        shift.addProperty("start", now - 28800000L);
        shift.addProperty("end", now - 600000L);
        shift.addProperty("clock", "IN");
        shift.addProperty("code", "WORKING");
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_ended_shift);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);

        AppHarness.server().getState().getAsJsonArray("jobs").forEach(job -> job.getAsJsonObject().addProperty("status", "CANCELLED"));
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_no_shifts);
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.dashboardShiftExpandableView))
                .getExpandableListAdapter().getGroupCount());
    }

    /** J11: the main button checks in with the location the device reports, and the attempt is logged in SQLite. */
    @Test
    public void mainButtonChecksInWithLocationAndLogsIt() {
        AppHarness.logIn();
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4629);
        fix.setLongitude(-2.3205);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.waitFor(() -> main.getLastLocation() != null);

        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_ending_shift);
        JsonObject check = AppHarness.server().getReceived("checks").get(0);
        assertEquals("CHECKIN WORKING 101 53.4629 -2.3205 12.0", check.get("action").getAsString() + " "
                + check.get("status").getAsString() + " " + check.get("assignID").getAsString() + " "
                + check.get("lat").getAsString() + " " + check.get("lng").getAsString() + " " + check.get("accuracy").getAsString());
        AppHarness.waitFor(() -> !rows("SELECT type FROM log").isEmpty());
        assertEquals(List.of("CHECKIN|WORKING|ONLINE|53.4629,-2.3205"), rows("SELECT action, status, type, location FROM log"));
    }

    /** J11: an assignment that requires a photo checks in only once the camera hands one back; a cancelled photo sends nothing. */
    @Test
    public void photoRequiredCheckGoesThroughCamera() throws Exception {
        AppHarness.logIn();
        job("101").addProperty("pictureIn", true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);

        main.findViewById(R.id.dashboardMainButton).performClick();
        CameraActivity camera = camera();
        camera.onBackPressed();
        shadowOf(main).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), null);
        AppHarness.waitFor(() -> true);
        assertTrue(AppHarness.server().getReceived("checks").isEmpty());

        main.findViewById(R.id.dashboardMainButton).performClick();
        camera = camera();
        camera.findViewById(R.id.cameraCaptureButton).performClick();
        Intent picture = shadowOf(camera).getResultIntent();
        try (FileOutputStream out = new FileOutputStream(picture.getStringExtra("E_CAMERA_PICTURE_URI"))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.getIntent(), Activity.RESULT_OK, picture);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        assertEquals("CHECKIN", AppHarness.server().getReceived("checks").get(0).get("action").getAsString());
        assertEquals("checkIn", AppHarness.server().getReceived("uploads").get(0).get("kind").getAsString());
    }

    /** J11: the status dialog puts a working shift on travel, and the main button then resumes work. */
    @Test
    public void statusDialogChangesStatusAndMainButtonResumes() {
        AppHarness.logIn();
        shift("101", 1).addProperty("clock", "IN");
        shift("101", 1).addProperty("code", "WORKING");
        open();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardAddStatusButton).getVisibility());

        main.findViewById(R.id.dashboardAddStatusButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dashboardStatusDialogTravelLayout).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_pause_text);
        assertEquals("TRAVELLING", shift("101", 1).get("code").getAsString());

        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        JsonObject resume = AppHarness.server().getReceived("checks").get(1);
        assertEquals("CHECKOUT TRAVELLING", resume.get("action").getAsString() + " " + resume.get("status").getAsString());
        assertEquals("WORKING", shift("101", 1).get("code").getAsString());
    }

    /**
     * J12: offline, a check is queued with the server-corrected time (here the device runs an hour ahead)
     * and the screen goes on as checked in; the next online action uploads it, then sends its own check.
     */
    @Test
    public void offlineCheckIsQueuedWithServerTimeAndUploadedOnNextAction() {
        AppHarness.logIn();
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        main.getPrefs().edit().putLong("PREFS_TIME_OFFSET", 3600000L).commit();
        setConnected(false);
        long clicked = System.currentTimeMillis();
        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboardOfflineModeBubble).getVisibility());
        List<String> queued = rows("SELECT action, status, time FROM check_offline");
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).startsWith("CHECKIN|WORKING|"));
        long queuedTime = Instant.parse(queued.get(0).split("\\|")[2]).toEpochMilli();
        assertEquals(clicked - 3600000L, queuedTime, 10000.0);
        assertTrue(AppHarness.server().getReceived("checks").isEmpty());
        AppHarness.waitFor(() -> rows("SELECT action FROM assignment").equals(List.of("CHECKOUT")));

        setConnected(true);
        main.findViewById(R.id.dashboardMainButton).performClick();
        AppHarness.waitFor(() -> AppHarness.server().getReceived("checks").size() == 2);
        JsonObject synced = AppHarness.server().getReceived("checks").get(0);
        assertEquals("CHECKIN", synced.get("action").getAsString());
        long sentTime = LocalDateTime.parse(synced.get("time").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(queuedTime, sentTime, 1000.0);
        assertEquals("CHECKOUT", AppHarness.server().getReceived("checks").get(1).get("action").getAsString());
        AppHarness.waitFor(() -> rows("SELECT type FROM log").size() == 3);
        assertEquals(List.of("OFFLINE", "SYNC", "ONLINE"), rows("SELECT type FROM log"));
        assertTrue(rows("SELECT _id FROM check_offline").isEmpty());
    }

    /** J12: checks made while the server can't be reached, the second one behind a sync that fails, reach it in order once it is back. */
    @Test
    public void checksMadeWhileTheServerIsUnreachableAreSentInOrderLater() throws Exception {
        AppHarness.logIn();
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        try (ServerSocket closed = new ServerSocket(0)) {
            main.getPrefs().edit().putString("custom_url", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        }
        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        main.findViewById(R.id.dashboardAddStatusButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dashboardStatusDialogBreakLayout).performClick();
        AppHarness.waitFor(() -> rows("SELECT status FROM check_offline").equals(List.of("WORKING", "BREAK")));

        main.getPrefs().edit().putString("custom_url", AppHarness.server().getBaseUrl()).commit();
        open();
        AppHarness.waitFor(() -> rows("SELECT _id FROM check_offline").isEmpty());
        List<JsonObject> checks = AppHarness.server().getReceived("checks");
        assertEquals("CHECKIN WORKING, CHECKIN BREAK", checks.get(0).get("action").getAsString() + " "
                + checks.get(0).get("status").getAsString() + ", " + checks.get(1).get("action").getAsString() + " "
                + checks.get(1).get("status").getAsString());
    }

    /** J12: a queued check that the server refuses as "In service" is dropped, and the queue goes on. */
    @Test
    public void syncDropsCheckTheServerRefuses() {
        AppHarness.logIn();
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_late);
        setConnected(false);
        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_check_out_text);
        // meanwhile the agency clocked the worker in
        shift("101", 1).addProperty("clock", "IN");
        shift("101", 1).addProperty("code", "WORKING");

        setConnected(true);
        main.findViewById(R.id.dashboardMainButton).performClick();
        AppHarness.waitFor(() -> AppHarness.server().getReceived("checks").size() == 1);
        assertEquals("CHECKOUT", AppHarness.server().getReceived("checks").get(0).get("action").getAsString());
        AppHarness.waitFor(() -> rows("SELECT type FROM log").size() == 3);
        assertTrue(rows("SELECT type, response FROM log").get(1).matches("SYNC\\|.*In service.*"));
        assertTrue(rows("SELECT _id FROM check_offline").isEmpty());
    }

    /** J13: with the next shift more than three hours away, the main button toggles availability on the server. */
    @Test
    public void mainButtonTogglesAvailabilityWhenNoShiftIsNear() {
        AppHarness.logIn();
        job("101").getAsJsonArray("shifts").remove(1);
        AppHarness.server().getState().addProperty("availableNow", true);
        open();
        waitForText(R.id.dashboardShiftInfoHeader, R.string.dashboard_header_next_shift);
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_available_text);

        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_unavailable_text);
        assertFalse(AppHarness.server().getState().get("availableNow").getAsBoolean());

        main.findViewById(R.id.dashboardMainButton).performClick();
        waitForText(R.id.dashboardMainButtonTextLayoutAction, R.string.dashboard_main_button_available_text);
        assertTrue(AppHarness.server().getState().get("availableNow").getAsBoolean());
        assertTrue(AppHarness.server().getReceived("checks").isEmpty());
    }

    private void open() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private BaseFragment dashboard() {
        return (BaseFragment) main.getSupportFragmentManager().findFragmentByTag("DASHBOARD");
    }

    /** Runs the camera screen the dashboard started. */
    private CameraActivity camera() {
        AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        return AppHarness.openCamera(intent);
    }

    private void waitForText(int viewId, int stringId) {
        String expected = main.getString(stringId);
        AppHarness.waitFor(() -> expected.contentEquals(((TextView) main.findViewById(viewId)).getText()));
    }

    private void setConnected(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI,
                        0, true, state));
    }

    private static JsonObject job(String id) {
        for (var job : AppHarness.server().getState().getAsJsonArray("jobs"))
            if (job.getAsJsonObject().get("id").getAsString().equals(id)) return job.getAsJsonObject();
        throw new AssertionError("no job " + id);
    }

    private static JsonObject shift(String jobId, int index) {
        return job(jobId).getAsJsonArray("shifts").get(index).getAsJsonObject();
    }

    /** The rows of a query on the app's database, columns joined by "|". */
    private List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase(); Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) columns.add(cursor.getString(i));
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }
}
