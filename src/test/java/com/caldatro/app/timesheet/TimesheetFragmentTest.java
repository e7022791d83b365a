package com.caldatro.app.timesheet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimesheetFragmentTest extends AppHarness {

    /** The main screen of a logged-in worker, on its Timesheets tab. */
    static MainActivity start() {
        AppHarness.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.ic_timesheet).performClick();
        AppHarness.waitFor(() -> true);
        return main;
    }

    /** Taps a tab label and waits for its list to hold at least {@code rows} rows. */
    static ListView list(MainActivity main, int label, String tag, int rows) {
        TimesheetFragment timesheets = (TimesheetFragment) main.getSupportFragmentManager().findFragmentByTag("TIMESHEET");
        timesheets.getView().findViewById(label).performClick();
        AppHarness.waitFor(() -> timesheets.getChildFragmentManager().findFragmentByTag(tag) != null);
        ListView list = timesheets.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.assignmentListTabListView);
        AppHarness.waitFor(() -> list.getAdapter().getCount() >= rows);
        return list;
    }

    /** Taps a row and waits for the details screen it opens. */
    static TimeSheetDetailsFragment openRow(MainActivity main, ListView list, int position) {
        list.performItemClick(null, position, 0);
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TIMESHEET_DETAILS") != null);
        return (TimeSheetDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("TIMESHEET_DETAILS");
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** J22: each tab lists the server's timesheets of its state; only the client-approved one shows as approved. */
    @Test
    public void tabsListTheServersTimesheets() {
        MainActivity main = start();
        ListView inProgress = list(main, R.id.tabTimeSheetInProgressText, "TIME_SHEET_IN_PROGRESS", 1);
        assertEquals(1, inProgress.getAdapter().getCount());
        assertEquals("Warehouse Operative", text(row(inProgress, 0), R.id.assignmentCardJob));
        assertEquals("15h 30m", text(row(inProgress, 0), R.id.assignmentCardWorkedTime));

        ListView pending = list(main, R.id.tabTimeSheetPendingText, "TIME_SHEET_PENDING", 1);
        assertEquals("Event Steward", text(row(pending, 0), R.id.assignmentCardJob));

        ListView approved = list(main, R.id.tabTimeSheetApprovedText, "TIME_SHEET_APPROVED", 2);
        assertEquals(2, approved.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(approved, 0).findViewById(R.id.assignmentCardReady).getVisibility());
        assertEquals("Stock Counter", text(row(approved, 1), R.id.assignmentCardJob));
        assertEquals(View.GONE, row(approved, 1).findViewById(R.id.assignmentCardReady).getVisibility());
    }

    /** The approved tab loads 10 rows, and the next page when scrolled to the tenth. */
    @Test
    public void approvedTabLoadsPagesOfTenOnScroll() {
        MainActivity main = start();
        JsonArray timesheets = AppHarness.server().getState().getAsJsonArray("timesheets");
        JsonObject sent = timesheets.get(2).getAsJsonObject();
        for (int i = 1; i <= 12; i++) {
            JsonObject copy = sent.deepCopy();
            copy.addProperty("id", String.valueOf(5000 + i));
            copy.addProperty("date", sent.get("date").getAsLong() - i * 86400000L);
            timesheets.add(copy);
        }
        ListView approved = list(main, R.id.tabTimeSheetApprovedText, "TIME_SHEET_APPROVED", 1);
        assertEquals(10, approved.getAdapter().getCount());

        approved.setSelection(9);
        AppHarness.waitFor(() -> approved.getAdapter().getCount() > 10);
        assertEquals(14, approved.getAdapter().getCount());
    }
}
