package com.caldatro.app.timesheet;

import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.HOUR;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.click;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.pick;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.screen;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.serverTime;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.sheet;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.shiftRows;
import static com.caldatro.app.timesheet.TimeSheetDetailsFragmentTest.string;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.list;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.openRow;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.row;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.start;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetSignatureActivityTest extends AppHarness {

    /** Taps "Sign" on the details screen and waits for the sign summary it loads. */
    static void loadSummary(TimeSheetDetailsFragment details) {
        click(details, R.id.timeSheetDetailsSignText);
        AppHarness.waitFor(() -> text(details.getView(), R.id.timeSheetDetailsMainButton)
                .equals(string(R.string.time_sheet_details_main_button_sign)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 30, 0));
    }

    /** The pending timesheet's sign summary, then the signature screen its "Sign" button opens. */
    static TimeSheetSignatureActivity openSignature(MainActivity main, Intent[] started) {
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetPendingText, "TIME_SHEET_PENDING", 1), 0);
        loadSummary(details);
        assertEquals(1, ((android.view.ViewGroup) details.getView().findViewById(R.id.timeSheetDetailsSignSummaryList)).getChildCount());
        click(details, R.id.timeSheetDetailsMainButton);
        started[0] = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TimeSheetSignatureActivity.class, started[0]).setup().get();
    }

    /** J24: an approver signs the pending timesheet; the server holds it signed and the approved tab shows it. */
    @Test
    public void signedTimesheetShowsAsApproved() {
        MainActivity main = start();
        Intent[] started = new Intent[1];
        TimeSheetSignatureActivity signature = openSignature(main, started);
        ((Spinner) signature.findViewById(R.id.timeSheetSignatureApprovedBy)).setSelection(1);
        draw(signature.findViewById(R.id.timeSheetSignatureSurface));
        signature.findViewById(R.id.timeSheetSignatureApproveButton).performClick();
        AppHarness.waitFor(signature::isFinishing);

        JsonObject sheet = sheet(1);
        assertEquals("sent", sheet.get("state").getAsString());
        assertEquals("1", sheet.get("clientApproved").getAsString());
        assertEquals("73", sheet.get("signedBy").getAsString());
        JsonObject upload = AppHarness.server().getReceived("uploads").get(0);
        assertEquals("signature", upload.get("kind").getAsString());
        assertEquals("3002", upload.get("timesheetRefID").getAsString());

        shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, null);
        screen(main, "TIMESHEET");
        ListView approved = list(main, R.id.tabTimeSheetApprovedText, "TIME_SHEET_APPROVED", 3);
        assertEquals("Event Steward", text(row(approved, 0), R.id.assignmentCardJob));
        assertEquals(View.VISIBLE, row(approved, 0).findViewById(R.id.assignmentCardReady).getVisibility());
    }

    /** Submitting asks for the signature first, then for an approver, and sends nothing until both are there. */
    @Test
    public void submitNeedsSignatureAndApprover() {
        MainActivity main = start();
        TimeSheetSignatureActivity signature = openSignature(main, new Intent[1]);
        signature.findViewById(R.id.timeSheetSignatureApproveButton).performClick();
        assertEquals(string(R.string.time_sheet_signature_alert_dialog_signature_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        draw(signature.findViewById(R.id.timeSheetSignatureSurface));
        signature.findViewById(R.id.timeSheetSignatureApproveButton).performClick();
        assertEquals(string(R.string.time_sheet_signature_alert_dialog_approver_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppHarness.waitFor(() -> true);
        assertEquals("pending", sheet(1).get("state").getAsString());
        assertTrue(AppHarness.server().getReceived("uploads").isEmpty());
    }

    /** Unsent edits are sent first when "Sign" is tapped; the summary then follows, and back leaves the screen. */
    @Test
    public void unsentEditsAreSentBeforeTheSummary() {
        MainActivity main = start();
        sheet(1).addProperty("editable", "1");
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetPendingText, "TIME_SHEET_PENDING", 1), 0);
        long out = serverTime(1, 0, "out") + HOUR;
        shiftRows(details).getChildAt(0).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        ShiftDetailsFragment shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        click(shift, R.id.shiftViewCheckOutAction);
        pick(shift, "datePicker", out);
        click(shift, R.id.timeSheetDetailsShiftMainButton);
        TimeSheetDetailsFragment edited = screen(main, "TIMESHEET_DETAILS");

        click(edited, R.id.timeSheetDetailsSignText);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(() -> text(edited.getView(), R.id.timeSheetDetailsMainButton)
                .equals(string(R.string.time_sheet_details_main_button_sign)));
        assertEquals(out, serverTime(1, 0, "out"));

        main.onBackPressed();
        screen(main, "TIMESHEET");
    }
}
