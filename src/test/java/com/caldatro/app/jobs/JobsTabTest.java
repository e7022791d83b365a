package com.caldatro.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTabTest extends AppHarness {

    private static ActivityController<MainActivity> controller;

    /**
     * J15: the overview fills its three sections; "see all" of a long section opens its list, paged on scrolling,
     * whose cards open their details.
     */
    @Test
    public void overviewShowsSectionsAndSeeAllPagesASection() {
        AppHarness.logIn();
        for (int i = 0; i < 4; i++) {
            addJob(109, 150 + i, "title", "Old Job " + i); // history: 3 in the seed, 7 now
        }
        MainActivity main = openJobsTab();
        AppHarness.waitFor(() -> find(main.findViewById(R.id.historyData), "Warehouse Operative") != null);

        assertNotNull(find(main.findViewById(R.id.actionRequiredData), "Retail Assistant"));
        assertNotNull(find(main.findViewById(R.id.awaitingResponseData), "Kitchen Porter"));
        // 5 cards, each after a line
        assertEquals(10, ((ViewGroup) main.findViewById(R.id.historyData)).getChildCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.action_required_see_all).getVisibility()); // exactly 5
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_see_all).getVisibility());

        main.findViewById(R.id.history_see_all).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.section_view_list_result) != null);
        RecyclerView list = main.findViewById(R.id.section_view_list_result);
        assertEquals("History", ((TextView) main.findViewById(R.id.section_view_title)).getText().toString());
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Coming back to the app keeps the section and its page, without a second copy of it.
        controller.pause().stop().start().resume();
        AppHarness.waitFor(() -> true);
        assertEquals(5, list.getAdapter().getItemCount());
        list.scrollToPosition(4);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.scrollToPosition(6);
        AppHarness.waitFor(() -> find(list, "Old Job 3") != null);

        // A card of the list opens its details, and back leads to the list again.
        clickable(find(list, "Old Job 3")).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("JOB_DETAILS") != null);
        assertEquals("Old Job 3", text(main, R.id.jobName));
        main.findViewById(R.id.backButton).performClick();
        AppHarness.waitFor(() -> find(main.findViewById(R.id.section_view_list_result), "Warehouse Operative") != null);
    }

    /** J16: an unread offer opens marked read, its map opens, and accepting it moves it to awaiting response. */
    @Test
    public void offerOpensReadShowsMapAndIsAccepted() {
        AppHarness.logIn();
        MainActivity main = openJobsTab();
        openCard(main, "Retail Assistant");
        assertTrue(job(105).get("is_read").getAsBoolean());
        assertEquals("Job Offer", text(main, R.id.title));

        main.findViewById(R.id.auxButton).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MAP") != null);
        assertEquals("22 Briggate, Leeds LS1 6HD", text(main, R.id.full_address));
        main.findViewById(R.id.backButton).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("JOB_DETAILS") != null);

        main.findViewById(R.id.mainButton).performClick();
        confirm();
        AppHarness.waitFor(() -> find(main.findViewById(R.id.awaitingResponseData), "Retail Assistant") != null);
        assertEquals("CWAIT", job(105).get("status").getAsString());
        assertNull(find(main.findViewById(R.id.actionRequiredData), "Retail Assistant"));
    }

    /** J16, the other replies: interest in an advert, declining an assignment, "got it" on a cancelled one. */
    @Test
    public void advertAssignmentAndCancelledRepliesReachTheServer() {
        AppHarness.logIn();
        MainActivity main = openJobsTab();
        openCard(main, "Barista");
        main.findViewById(R.id.mainButton).performClick();
        confirm();
        AppHarness.waitFor(() -> "CONFIRMED".equals(job(104).get("status").getAsString()));

        openCard(main, "Event Steward");
        main.findViewById(R.id.secondaryButton).performClick();
        confirm();
        AppHarness.waitFor(() -> "REJECTED".equals(job(102).get("status").getAsString()));

        openCard(main, "Driver's Mate");
        assertEquals(View.GONE, main.findViewById(R.id.secondaryButton).getVisibility());
        assertEquals("Got it", text(main, R.id.mainButton));
        main.findViewById(R.id.mainButton).performClick();
        AppHarness.waitFor(() -> find(main.findViewById(R.id.historyData), "Driver's Mate") != null);
        assertTrue(job(103).get("is_aware").getAsBoolean());
        assertEquals(List.of("YES", "NO"), replies("reply"));
        assertNotNull(find(main.findViewById(R.id.awaitingResponseData), "Barista"));
    }

    /** J16: a reply sent with an expired access token is sent again once the token is refreshed. */
    @Test
    public void replyIsResentAfterTokenRefresh() {
        AppHarness.logIn();
        MainActivity main = openJobsTab();
        openCard(main, "Event Steward");
        AppHarness.server().expireAccessTokens();
        main.findViewById(R.id.mainButton).performClick();
        confirm();
        AppHarness.waitFor(() -> find(main.findViewById(R.id.historyData), "Event Steward") != null);
        assertEquals("CONFIRMED", job(102).get("status").getAsString());
        assertEquals(List.of("102"), replies("id"));
    }

    /** J17: keywords, categories, time period and radius each narrow the openings; the hit is applied to. */
    @Test
    public void filtersNarrowOpeningsAndAHitIsAppliedTo() {
        AppHarness.logIn();
        // Copies of opening 202 that each miss one filter.
        addJob(202, 301, "title", "Night Nurse");
        addJob(202, 302, "category", "Retail");
        addJob(202, 303, "shifts", job(205).get("shifts"));
        addJob(202, 304, "lat", 53.8);
        MainActivity main = openSearchWithLocation();
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() > 0);

        tap(main, R.id.filter);
        tap(main, R.id.keywordsLinear);
        ((EditText) main.findViewById(R.id.keywordsEditText)).setText("assistant,");
        tap(main, R.id.applyButton);
        tap(main, R.id.industryLinear);
        AppHarness.waitFor(() -> find(main.findViewById(R.id.categories), "Healthcare") != null);
        clickable(find(main.findViewById(R.id.categories), "Healthcare")).performClick();
        tap(main, R.id.applyButton);
        tap(main, R.id.timeLinear);
        Calendar day = Calendar.getInstance();
        pickDate(main, R.id.fromEditText, day);
        day.add(Calendar.DAY_OF_MONTH, 6);
        pickDate(main, R.id.toEditText, day);
        tap(main, R.id.applyButton);
        tap(main, R.id.locationLinear);
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(50);
        tap(main, R.id.applyButton);
        assertEquals("assistant", text(main, R.id.keywordsValues));
        assertEquals("Healthcare", text(main, R.id.industryValues));
        assertEquals("50", text(main, R.id.locationValues));

        main.findViewById(R.id.applyButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.list_result) != null
                && results(main).getAdapter().getItemCount() == 1);
        assertEquals("Filters(4)", text(main, R.id.filter));
        View hit = find(results(main), "Care Assistant");
        clickable(hit).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("JOB_DETAILS") != null);
        assertEquals("Apply now", text(main, R.id.mainButton));
        main.findViewById(R.id.mainButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.list_result) != null);
        JsonObject application = job(10000);
        assertEquals(202, application.get("opening").getAsInt());
        assertEquals("APPLIED", application.get("status").getAsString());
    }

    /** A time period must end after it starts: Apply stays disabled until it does, then the period is kept. */
    @Test
    public void timePeriodEndingBeforeItStartsCantBeApplied() {
        AppHarness.logIn();
        MainActivity main = openJobsTab();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        tap(main, R.id.filter);
        tap(main, R.id.timeLinear);
        Calendar day = Calendar.getInstance();
        pickDate(main, R.id.toEditText, day);
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(main, R.id.fromEditText, day);
        assertFalse(main.findViewById(R.id.applyButton).isClickable());

        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(main, R.id.toEditText, day);
        assertTrue(main.findViewById(R.id.applyButton).isClickable());
        tap(main, R.id.applyButton);
        assertNotNull(SessionState.getInstance().getData().get(FiltersFragment.FilterPage.TIME_PERIOD));
        assertTrue(text(main, R.id.timeValues).endsWith(DateFormatter.formatCalendar(day, "dd MMM yyyy")));
    }

    /** A radius without a known location still lists the openings, warns, and "try again" narrows them once known. */
    @Test
    public void radiusWithoutLocationWarnsAndTryAgainNarrows() {
        AppHarness.logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = openJobsTab();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        tap(main, R.id.filter);
        tap(main, R.id.locationLinear);
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(50);
        tap(main, R.id.applyButton);
        tap(main, R.id.applyButton);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(results(main).getAdapter().getItemCount() >= 5);

        simulateLocation(51.5, -0.12); // central London: 202 and 203 are within 50 km
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() == 2);
    }

    /** Keywords typed in the search box narrow the list and show on the filter page; after a search that found nothing the next one pages; cancelling discards the keywords. */
    @Test
    public void searchBoxKeywordsNarrowAndCancelDiscardsThem() {
        AppHarness.logIn();
        MainActivity main = openJobsTab();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() > 0);
        EditText search = main.findViewById(R.id.search_edit_frame);
        search.setText("astronaut");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHarness.waitFor(() -> main.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        // The search that found nothing doesn't stop the next one from paging.
        search.setText("");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() == 5);
        results(main).scrollToPosition(4);
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() == 6);
        search.setText("kitchen.porter");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHarness.waitFor(() -> results(main).getAdapter().getItemCount() == 1);
        assertEquals("kitchen porter", search.getText().toString());

        tap(main, R.id.filter);
        assertEquals("kitchen porter", text(main, R.id.keywordsValues));
        main.findViewById(R.id.cancelButton).performClick();
        confirm();
        AppHarness.waitFor(() -> main.findViewById(R.id.list_result) != null
                && results(main).getAdapter().getItemCount() >= 5);
        assertEquals("", text(main, R.id.search_edit_frame));
    }

    // ---- helpers

    private static MainActivity openJobsTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.ic_jobs).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.viewPager) != null);
        return main;
    }

    /** The search tab with location allowed and a fix in central London. */
    private static MainActivity openSearchWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = openJobsTab();
        simulateLocation(51.5, -0.12);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        return main;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void simulateLocation(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        AppHarness.waitFor(() -> true);
    }

    private static void openCard(MainActivity main, String title) {
        AppHarness.waitFor(() -> main.findViewById(R.id.actionRequiredData) != null
                && find(main.findViewById(R.id.container), title) != null);
        clickable(find(main.findViewById(R.id.container), title)).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("JOB_DETAILS") != null);
    }

    /** Clicks a view once it is shown, and lets the screen it opens settle. */
    private static void tap(MainActivity main, int id) {
        AppHarness.waitFor(() -> main.findViewById(id) != null);
        main.findViewById(id).performClick();
        AppHarness.waitFor(() -> true);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    private static void pickDate(MainActivity main, int field, Calendar day) {
        main.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
    }

    private static RecyclerView results(MainActivity main) {
        return main.findViewById(R.id.list_result);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The first view under root showing exactly this text, or null. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The card or row around a view: its nearest ancestor that takes clicks. */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static JsonObject job(int id) {
        for (JsonElement job : AppHarness.server().getState().getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("id").getAsInt() == id) {
                return job.getAsJsonObject();
            }
        }
        return null;
    }

    /** A copy of a job on the server with another id and one field changed. */
    private static void addJob(int from, int id, String key, Object value) {
        JsonObject copy = job(from).deepCopy();
        copy.addProperty("id", id);
        copy.add(key, new Gson().toJsonTree(value));
        AppHarness.server().getState().getAsJsonArray("jobs").add(copy);
    }

    private static List<String> replies(String key) {
        List<String> values = new ArrayList<>();
        AppHarness.server().getReceived("jobReplies").forEach(reply -> values.add(reply.get(key).getAsString()));
        return values;
    }
}
