package com.caldatro.app.timesheet;

import static com.caldatro.app.timesheet.TimesheetFragmentTest.list;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.openRow;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.row;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.start;
import static com.caldatro.app.timesheet.TimesheetFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetDetailsFragmentTest extends AppHarness {

    static final long HOUR = 3600000L;

    /** A time of a seeded shift on the server: "in" or "out" of shift {@code shift} of timesheet {@code sheet}. */
    static long serverTime(int sheet, int shift, String key) {
        return sheet(sheet).getAsJsonArray("shifts").get(shift).getAsJsonObject().get(key).getAsLong();
    }

    static JsonObject sheet(int sheet) {
        return AppHarness.server().getState().getAsJsonArray("timesheets").get(sheet).getAsJsonObject();
    }

    static <T extends Fragment> T screen(MainActivity main, String tag) {
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked") T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        AppHarness.waitFor(() -> true);
    }

    /** Sets the open date-time picker to {@code millis} and confirms. */
    static void pick(Fragment host, String tag, long millis) {
        AppHarness.waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        View picker = host.getChildFragmentManager().findFragmentByTag(tag).getView();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        ((DatePicker) picker.findViewById(R.id.dateTimePickerDatePicker))
                .updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        TimePicker timePicker = picker.findViewById(R.id.dateTimePickerTimePicker);
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        picker.findViewById(R.id.dateTimePickerRightButton).performClick();
        AppHarness.waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) == null);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String dialogText(Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    static ViewGroup shiftRows(Fragment details) {
        return details.getView().findViewById(R.id.timeSheetDetailsShiftsList);
    }

    /** J23: a shift with a break is added, the earliest shift removed, the timesheet sent; the server holds it and the reload shows it. */
    @Test
    public void addRemoveAndSendReachTheServer() {
        MainActivity main = start();
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetInProgressText, "TIME_SHEET_IN_PROGRESS", 1), 0);
        assertEquals(2, shiftRows(details).getChildCount());
        long in = serverTime(0, 1, "out") + 12 * HOUR;

        click(details, R.id.timeSheetDetailsAddButton);
        ShiftDetailsFragment shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        click(shift, R.id.shiftViewCheckInAction);
        pick(shift, "datePicker", in);
        click(shift, R.id.shiftViewCheckOutAction);
        pick(shift, "datePicker", in + 8 * HOUR);
        click(shift, R.id.timeSheetDetailsShiftAddBreakButton);
        pick(shift, "breakStartPicker", in + 3 * HOUR);
        pick(shift, "breakEndPicker", in + 3 * HOUR + 45 * 60000);
        click(shift, R.id.timeSheetDetailsShiftMainButton);
        details = screen(main, "TIMESHEET_DETAILS");
        assertEquals(3, shiftRows(details).getChildCount());

        shiftRows(details).getChildAt(0).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        click(shift, R.id.timeSheetDetailsShiftRemoveButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        details = screen(main, "TIMESHEET_DETAILS");
        assertEquals(2, shiftRows(details).getChildCount());

        click(details, R.id.timeSheetDetailsMainButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        screen(main, "TIMESHEET");
        JsonObject sheet = sheet(0);
        assertEquals("pending", sheet.get("state").getAsString());
        JsonArray shifts = sheet.getAsJsonArray("shifts");
        assertEquals(2, shifts.size());
        assertEquals("9002", shifts.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject added = shifts.get(1).getAsJsonObject();
        assertEquals(in, added.get("in").getAsLong());
        assertEquals(in + 8 * HOUR, added.get("out").getAsLong());
        assertEquals(in + 3 * HOUR, added.getAsJsonArray("breaks").get(0).getAsJsonObject().get("in").getAsLong());

        ListView pending = list(main, R.id.tabTimeSheetPendingText, "TIME_SHEET_PENDING", 2);
        assertEquals("15h 15m", text(row(pending, 0), R.id.assignmentCardWorkedTime));
    }

    /** The shift screen's checks: empty check-in, check-out before check-in, overlapping shifts, a break outside its shift. */
    @Test
    public void shiftScreenRefusesWrongTimes() {
        MainActivity main = start();
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetInProgressText, "TIME_SHEET_IN_PROGRESS", 1), 0);
        long firstIn = serverTime(0, 0, "in");
        click(details, R.id.timeSheetDetailsAddButton);
        ShiftDetailsFragment shift = screen(main, "TIMESHEET_DETAILS_SHIFT");

        click(shift, R.id.timeSheetDetailsShiftMainButton);
        assertEquals(string(R.string.time_sheet_details_alert_dialog_empty_check_in), dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        click(shift, R.id.shiftViewCheckInAction);
        pick(shift, "datePicker", firstIn + HOUR);
        click(shift, R.id.shiftViewCheckOutAction);
        pick(shift, "datePicker", firstIn);
        assertEquals(string(R.string.tbapilib_alert_time_sheet_message_check_out_before_check_in), ShadowToast.getTextOfLatestToast());
        click(shift, R.id.shiftViewCheckOutAction);
        pick(shift, "datePicker", firstIn + 2 * HOUR);
        click(shift, R.id.timeSheetDetailsShiftMainButton);
        assertEquals(string(R.string.time_sheet_details_alert_dialog_date_conflict), dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        click(shift, R.id.timeSheetDetailsShiftAddBreakButton);
        pick(shift, "breakStartPicker", firstIn + HOUR / 2);
        pick(shift, "breakEndPicker", firstIn + 3 * HOUR / 2);
        assertEquals(string(R.string.tbapilib_alert_time_sheet_message_break_before_check_in), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) shift.getView().findViewById(R.id.timeSheetDetailsShiftBreaksList)).getChildCount());

        // Leaving with changes asks first; discarding drops the new shift.
        click(shift, R.id.timeSheetDetailsShiftBackButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        details = screen(main, "TIMESHEET_DETAILS");
        assertEquals(2, shiftRows(details).getChildCount());

        // A saved shift moved onto another is refused and keeps its time, so it saves as it was.
        shiftRows(details).getChildAt(1).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        click(shift, R.id.shiftViewCheckInAction);
        pick(shift, "datePicker", serverTime(0, 0, "out") - HOUR);
        assertEquals(string(R.string.time_sheet_details_alert_dialog_date_conflict), dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        click(shift, R.id.timeSheetDetailsShiftMainButton);
        details = screen(main, "TIMESHEET_DETAILS");

        // A break start moved past the break's end is refused and the break keeps its times.
        String breaks = text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryBreaks);
        shiftRows(details).getChildAt(0).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        ((ViewGroup) shift.getView().findViewById(R.id.timeSheetDetailsShiftBreaksList)).getChildAt(0)
                .findViewById(R.id.shiftViewCheckInAction).performClick();
        pick(shift, "breakEditor", serverTime(0, 0, "out") - HOUR);
        click(shift, R.id.timeSheetDetailsShiftMainButton);
        details = screen(main, "TIMESHEET_DETAILS");
        assertEquals(breaks, text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryBreaks));
    }

    /** J23: a break edit that is discarded is neither shown, counted nor sent. */
    @Test
    public void discardedBreakEditIsNeitherShownNorSent() {
        MainActivity main = start();
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetInProgressText, "TIME_SHEET_IN_PROGRESS", 1), 0);
        String breaks = text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryBreaks);
        String worked = text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryWorkedTime);
        long breakOut = firstBreak().get("out").getAsLong();
        shiftRows(details).getChildAt(0).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        ShiftDetailsFragment shift = screen(main, "TIMESHEET_DETAILS_SHIFT");
        ((ViewGroup) shift.getView().findViewById(R.id.timeSheetDetailsShiftBreaksList)).getChildAt(0)
                .findViewById(R.id.shiftViewCheckOutAction).performClick();
        pick(shift, "breakEditor", breakOut + 10 * 60000);
        click(shift, R.id.timeSheetDetailsShiftBackButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        details = screen(main, "TIMESHEET_DETAILS");
        assertEquals(breaks, text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryBreaks));
        assertEquals(worked, text(shiftRows(details).getChildAt(0), R.id.timeSheetDetailsShiftSummaryWorkedTime));

        click(details, R.id.timeSheetDetailsMainButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        screen(main, "TIMESHEET");
        assertEquals(breakOut, firstBreak().get("out").getAsLong());
    }

    private static JsonObject firstBreak() {
        return sheet(0).getAsJsonArray("shifts").get(0).getAsJsonObject().getAsJsonArray("breaks").get(0).getAsJsonObject();
    }

    /** A change the server refuses shows its message, and the screen stays. */
    @Test
    public void refusedUpdateShowsTheServersMessage() {
        MainActivity main = start();
        TimeSheetDetailsFragment details = openRow(main, list(main, R.id.tabTimeSheetInProgressText, "TIME_SHEET_IN_PROGRESS", 1), 0);
        sheet(0).addProperty("editable", "0");
        click(details, R.id.timeSheetDetailsMainButton);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("This timesheet can no longer be changed"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TIMESHEET_DETAILS"));
        assertEquals("new", sheet(0).get("state").getAsString());
    }
}
