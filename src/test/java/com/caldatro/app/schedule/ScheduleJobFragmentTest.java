package com.caldatro.app.schedule;

import static com.caldatro.app.schedule.ScheduleFragmentTest.click;
import static com.caldatro.app.schedule.ScheduleFragmentTest.contains;
import static com.caldatro.app.schedule.ScheduleFragmentTest.shows;
import static com.caldatro.app.schedule.ScheduleFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobFragmentTest extends AppHarness {

    /** J20 feed: a swiped job can be undone within 10 s; left alone, it is removed from the feed on the server. */
    @Test
    public void swipedJobIsRemovedUnlessUndone() {
        MainActivity main = openJobFeed();
        RecyclerView feed = main.findViewById(R.id.schedulePublicJobsRecycler);
        int count = feed.getAdapter().getItemCount();
        String first = text(feed.getChildAt(0), R.id.assignmentCardJob);

        swipe(feed, 0, -1);
        assertEquals(count - 1, feed.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.schedulePublicJobsRemoveLayout).getVisibility());
        main.findViewById(R.id.schedulePublicJobsRemoveUndo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHarness.waitFor(() -> true);
        assertEquals(count, feed.getAdapter().getItemCount());
        assertFalse(opening(first).has("removedFromFeed"));

        swipe(feed, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppHarness.waitFor(() -> opening(first).has("removedFromFeed"));
        assertTrue(shows(main, main.getString(R.string.the_job_was_removed)));
        assertEquals(count - 1, feed.getAdapter().getItemCount());
    }

    /** J20 apply: a feed job opens its details, applying sends the application, and the feed no longer lists the job. */
    @Test
    public void appliedFeedJobLeavesTheFeed() {
        MainActivity main = openJobFeed();
        RecyclerView feed = main.findViewById(R.id.schedulePublicJobsRecycler);
        String title = text(feed.getChildAt(0), R.id.assignmentCardJob);
        String id = opening(title).get("id").getAsString();
        click(feed.getChildAt(0));
        ScheduleJobDetailsFragment details = (ScheduleJobDetailsFragment)
                main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_JOBS_DETAILS_SEARCH");
        assertEquals(title, text(details.getView(), R.id.assignmentCardJob));

        click(details.getView().findViewById(R.id.scheduleJobDetailsMainButton));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        AppHarness.waitFor(() -> application(id) != null);
        assertEquals("APPLIED", application(id).get("status").getAsString());
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_JOBS_DETAILS_SEARCH") == null);
        assertTrue(shows(main, main.getString(R.string.snack_bar_action_apply_completed)));
        RecyclerView reloaded = main.findViewById(R.id.schedulePublicJobsRecycler);
        AppHarness.waitFor(() -> reloaded.getAdapter().getItemCount() == 4);
        layout(reloaded);
        for (int i = 0; i < reloaded.getChildCount(); i++) {
            assertFalse(title.equals(text(reloaded.getChildAt(i), R.id.assignmentCardJob)));
        }
    }

    /** An application the server refuses (already applied) shows its message and keeps the details open. */
    @Test
    public void refusedApplicationShowsTheServerMessage() {
        MainActivity main = openJobFeed();
        RecyclerView feed = main.findViewById(R.id.schedulePublicJobsRecycler);
        JsonObject job = opening(text(feed.getChildAt(0), R.id.assignmentCardJob));
        click(feed.getChildAt(0));
        JsonObject applied = job.deepCopy();
        applied.addProperty("job_instance", "application");
        applied.addProperty("status", "APPLIED");
        applied.add("opening", job.get("id"));
        AppHarness.server().getState().getAsJsonArray("jobs").add(applied);

        click(main.findViewById(R.id.scheduleJobDetailsMainButton));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        AppHarness.waitFor(() -> contains(main.getWindow().getDecorView(), "You have already applied for this job"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_JOBS_DETAILS_SEARCH"));
    }

    /** J20 applications: each card shows the job, its place, its status and dates; a card opens its details. */
    @Test
    public void applicationsShowStatusAndOpenDetails() {
        MainActivity main = openJobFeed();
        click(main.findViewById(R.id.tabScheduleApplicationsText));
        ListView list = main.findViewById(R.id.assignmentListTabListView);
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 2);

        View porter = list.getAdapter().getView(0, null, list);
        assertEquals("Kitchen Porter", text(porter, R.id.assignmentCardJob));
        assertEquals("London", text(porter, R.id.assignmentCardCompany));
        assertEquals(main.getString(R.string.tbapilib_application_status_awaiting), text(porter, R.id.assignmentCardReady));
        View care = list.getAdapter().getView(1, null, list);
        assertEquals("Care Assistant", text(care, R.id.assignmentCardJob));
        assertEquals(main.getString(R.string.tbapilib_application_status_rejected), text(care, R.id.assignmentCardReady));
        // Without shifts, the dates come from the schedule text: the job's creation to its expiry.
        JsonObject careJob = application("202");
        assertEquals(dayAndMonth(main, careJob.get("created").getAsLong()) + " - " + dayAndMonth(main, careJob.get("expire").getAsLong()),
                text(care, R.id.assignmentCardCalendar));

        list.performItemClick(care, 1, 1);
        AppHarness.waitFor(() -> true);
        ScheduleJobDetailsFragment details = (ScheduleJobDetailsFragment)
                main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_JOBS_DETAILS_APPLICATION");
        assertEquals("Care Assistant", text(details.getView(), R.id.assignmentCardJob));
        assertEquals(careJob.get("job_description").getAsString(), text(details.getView(), R.id.scheduleJobDetailsDescription));
    }

    /** Logged in, on the schedule's job screen with the feed loaded and laid out. */
    private static MainActivity openJobFeed() {
        AppHarness.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.ic_schedule));
        click(main.findViewById(R.id.schedulePublicJobsButton));
        RecyclerView feed = main.findViewById(R.id.schedulePublicJobsRecycler);
        AppHarness.waitFor(() -> feed.getAdapter().getItemCount() == 5);
        layout(feed);
        return main;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Drags the row sideways past half its width (direction -1 left, 1 right) and lets it slide out. */
    private static void swipe(RecyclerView list, int row, int direction) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f, x = 240;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + direction * 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + direction * 220, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x + direction * 230, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(list);
    }

    private static JsonObject opening(String title) {
        for (JsonElement job : AppHarness.server().getState().getAsJsonArray("jobs")) {
            JsonObject o = job.getAsJsonObject();
            if (o.get("job_instance").getAsString().equals("opening") && o.get("title").getAsString().equals(title)) return o;
        }
        throw new AssertionError("no opening " + title);
    }

    private static JsonObject application(String openingId) {
        for (JsonElement job : AppHarness.server().getState().getAsJsonArray("jobs")) {
            JsonObject o = job.getAsJsonObject();
            if (o.get("job_instance").getAsString().equals("application") && o.get("opening").getAsString().equals(openingId)) return o;
        }
        return null;
    }

    private static String dayAndMonth(Activity activity, long millis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return date.get(Calendar.DAY_OF_MONTH) + " " + activity.getResources().getStringArray(R.array.apilib_months)[date.get(Calendar.MONTH)];
    }
}
