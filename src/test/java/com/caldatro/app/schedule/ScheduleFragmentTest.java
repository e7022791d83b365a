package com.caldatro.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.WeeklyAvailability;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.TimePickerDialogFragment;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest extends AppHarness {

    private TimeZone machineZone;
    private static ActivityController<MainActivity> controller;

    /**
     * The app keeps availability in UTC and shows it in the device's zone. A zone off UTC without
     * daylight saving makes the conversions count, the same on every machine: the seed's Monday
     * 08:00-17:00 UTC shows as 13:30-22:30 here.
     */
    @Before
    public void useZoneOffUtc() {
        machineZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    /** J18: a free Sunday marked available, its start moved to 09:30, saved; the server and the reloaded month hold it. */
    @Test
    public void markedAndEditedDayIsSavedAndReloaded() {
        MainActivity main = openSchedule(true);
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        View save = main.findViewById(R.id.scheduleSaveButton);
        CustomCalendarDay sunday = selectDay(calendar, d -> d.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                && !d.hasExceptions() && !d.hasSlots());
        touchUp(main.findViewById(R.id.scheduleDayAvailableSwitch));
        assertEquals(View.VISIBLE, save.getVisibility());

        click(main.findViewById(R.id.scheduleDayAvailableTimesLayout));
        ScheduleExceptionHoursFragment hours = (ScheduleExceptionHoursFragment)
                main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_EXCEPTION_HOURS");
        LinearLayout slots = main.findViewById(R.id.exceptionHoursSlotsLayout);
        slots.getChildAt(0).findViewById(R.id.recurringHoursSlotFromLayout).performClick();
        pickTime(hours, "fromPicker", 9, 30);
        main.findViewById(R.id.exceptionHoursApplyButon).performClick();
        AppHarness.waitFor(() -> true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_EXCEPTION_HOURS"));
        assertEquals(View.VISIBLE, save.getVisibility());
        // Back is the schedule's again: it asks before leaving the app.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        save.performClick();
        AppHarness.waitFor(() -> save.getVisibility() != View.VISIBLE);
        AppHarness.waitFor(() -> calendar.getCurrentDay().hasSlots());
        Calendar start = (Calendar) sunday.getDate().clone();
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        boolean saved = false;
        for (JsonElement e : AppHarness.server().getState().getAsJsonObject("availability").getAsJsonArray("exceptions")) {
            JsonObject exception = e.getAsJsonObject();
            saved |= exception.get("start").getAsLong() == start.getTimeInMillis() && exception.get("available").getAsBoolean();
        }
        assertTrue(saved);
        WeeklyAvailability.TimeSlot reloaded = calendar.getCurrentDay().getSlots().get(0);
        assertEquals(start.getTimeInMillis(), reloaded.getStart().getTimeInMillis());
        assertEquals(View.INVISIBLE, save.getVisibility());
    }

    /** J19: Sunday switched on in the weekly pattern, kept while the app is paused, and applied; the reloaded calendar shows every free Sunday available all day. */
    @Test
    public void recurringHoursAreSavedAndShownOnTheCalendar() {
        MainActivity main = openSchedule(true);
        click(main.findViewById(R.id.scheduleRecurringHoursButton));
        ExpandableListView list = main.findViewById(R.id.recurringHoursPatternLayout);
        String sundayName = main.getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[Calendar.SUNDAY];
        View sundayRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView day = list.getChildAt(i).findViewById(R.id.recurringHoursGroupDayOfWeek);
            if (day != null && sundayName.contentEquals(day.getText())) sundayRow = list.getChildAt(i);
        }
        touchUp(sundayRow.findViewById(R.id.recurringHoursGroupSwitch));
        controller.pause().resume();
        main.findViewById(R.id.recurringHoursApplyButton).performClick();

        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_RECURRING_HOURS") == null);
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        AppHarness.waitFor(calendar::hasAvailability);
        GridView grid = calendar.findViewById(R.id.customCalendarGrid);
        int sundays = 0;
        for (int i = 0; i < grid.getCount(); i++) {
            CustomCalendarDay day = (CustomCalendarDay) grid.getItemAtPosition(i);
            if (day.getDate().get(Calendar.MONTH) == calendar.getCurrentDate().get(Calendar.MONTH)
                    && day.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !day.hasExceptions()) {
                assertTrue(day.isFullyCovered());
                sundays++;
            }
        }
        assertTrue(sundays >= 3);
    }

    /** J21: a busy day's shift row opens its details (times, company, address) and the footer the full map. */
    @Test
    public void busyDayShiftOpensDetailsAndMap() {
        MainActivity main = openSchedule(false);
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        selectDay(calendar, CustomCalendarDay::hasExceptions);
        View row = ((ViewGroup) main.findViewById(R.id.scheduleDayBusyList)).getChildAt(0);
        String title = text(row, R.id.scheduleShiftViewJob);
        String start = text(row, R.id.scheduleShiftViewStartTime);
        JsonObject job = null;
        for (JsonElement e : AppHarness.server().getState().getAsJsonArray("jobs")) {
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) job = e.getAsJsonObject();
        }
        row.performClick();

        ShiftDetailsFragment details = (ShiftDetailsFragment) main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_SHIFT_DETAILS");
        assertNotNull(details);
        assertEquals(title, text(details.getView(), R.id.assignmentCardJob));
        assertEquals(job.get("client_name").getAsString(), text(details.getView(), R.id.assignmentCardCompany));
        assertTrue(text(details.getView(), R.id.assignmentCardWorkedTime).startsWith(start + "-"));
        assertEquals(job.get("full_address").getAsString(), text(details.getView(), R.id.scheduleShiftDetailsAddress));

        details.getView().findViewById(R.id.scheduleShiftDetailsFooter).performClick();
        AppHarness.waitFor(() -> true);
        DialogFragment map = (DialogFragment) details.getChildFragmentManager().findFragmentByTag("fullMapDialog");
        assertEquals(job.get("full_address").getAsString(),
                ((TextView) map.getDialog().findViewById(R.id.fullMapDialogAddress)).getText().toString());
        details.getView().findViewById(R.id.scheduleShiftDetailsBackButton).performClick();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SCHEDULE"));
    }

    /** Unsaved edits stop the month from changing until the user discards them; cancelling keeps both. */
    @Test
    public void monthChangeWithUnsavedEditsAsksToDiscard() {
        MainActivity main = openSchedule(true);
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        View save = main.findViewById(R.id.scheduleSaveButton);
        int month = calendar.getCurrentDate().get(Calendar.MONTH);
        selectDay(calendar, d -> d.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && !d.hasExceptions());
        touchUp(main.findViewById(R.id.scheduleDayAvailableSwitch));

        main.findViewById(R.id.customCalendarNextMonth).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals(month, calendar.getCurrentDate().get(Calendar.MONTH));
        assertTrue(calendar.isModified());
        assertEquals(View.VISIBLE, save.getVisibility());

        main.findViewById(R.id.customCalendarNextMonth).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(calendar::hasAvailability);
        assertEquals((month + 1) % 12, calendar.getCurrentDate().get(Calendar.MONTH));
        assertFalse(calendar.isModified());
        assertEquals(View.INVISIBLE, save.getVisibility());
    }

    /** A start picked after the slot's end is refused with a notice; applying no change leaves nothing to save. */
    @Test
    public void startAfterEndIsRefusedAndUnchangedDayIsNotModified() {
        MainActivity main = openSchedule(true);
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        selectDay(calendar, d -> d.getDate().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && !d.hasExceptions());
        click(main.findViewById(R.id.scheduleDayAvailableTimesLayout));
        Fragment hours = main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_EXCEPTION_HOURS");
        View slot = ((ViewGroup) main.findViewById(R.id.exceptionHoursSlotsLayout)).getChildAt(0);
        String from = text(slot, R.id.recurringHoursSlotFromText);

        slot.findViewById(R.id.recurringHoursSlotFromLayout).performClick();
        pickTime(hours, "fromPicker", 23, 0);
        assertTrue(shows(main, main.getString(R.string.recurring_hours_add_slot_error)));
        slot = ((ViewGroup) main.findViewById(R.id.exceptionHoursSlotsLayout)).getChildAt(0);
        assertEquals(from, text(slot, R.id.recurringHoursSlotFromText));

        main.findViewById(R.id.exceptionHoursApplyButon).performClick();
        AppHarness.waitFor(() -> true);
        assertFalse(calendar.isModified());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.scheduleSaveButton).getVisibility());
    }

    /** Availability the server fails to give stays unsynchronised: days can't be marked and recurring hours don't open. */
    @Test
    public void unloadedAvailabilityBlocksEditing() {
        AppHarness.logIn();
        AppHarness.server().getState().remove("availability");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ic_schedule).performClick();
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        AppHarness.waitFor(() -> contains(main.getWindow().getDecorView(), main.getString(R.string.snack_bar_server_response_error_title)));
        assertFalse(calendar.hasAvailability());

        touchUp(main.findViewById(R.id.scheduleDayAvailableSwitch));
        assertTrue(shows(main, main.getString(R.string.availability_is_not_sync)));
        assertFalse(calendar.isModified());
        click(main.findViewById(R.id.scheduleRecurringHoursButton));
        assertTrue(shows(main, main.getString(R.string.sync_your_availability_before_doing_any_other_action)));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SCHEDULE_RECURRING_HOURS"));
    }

    /** J18: a weekly slot that ends at local midnight (17:00-18:30 UTC is 22:30-00:00 here) leaves the month loadable. */
    @Test
    public void weeklySlotEndingAtMidnightLoads() {
        AppHarness.logIn();
        AppHarness.server().getState().getAsJsonObject("availability").getAsJsonObject("repeatPattern")
                .add("monday", JsonParser.parseString("[{\"start\":\"17:00:00\",\"end\":\"18:30:00\"}]"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ic_schedule).performClick();
        AppHarness.waitFor(() -> true);
        assertTrue(((NewCustomCalendar) main.findViewById(R.id.scheduleNewCalendar)).hasAvailability());
    }

    /** A time zone change while the app is away rebuilds the schedule in the new zone. */
    @Test
    public void zoneChangeRebuildsTheSchedule() {
        MainActivity main = openSchedule(false);
        controller.pause();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        controller.resume();
        AppHarness.waitFor(() -> ((NewCustomCalendar) main.findViewById(R.id.scheduleNewCalendar)).hasAvailability());
        assertFalse(((NewCustomCalendar) main.findViewById(R.id.scheduleNewCalendar)).isTimeZoneChanged());
    }

    /** Logged in, on the schedule tab with the month loaded; without the seed's one-off exceptions when asked. */
    private static MainActivity openSchedule(boolean withoutExceptions) {
        AppHarness.logIn();
        if (withoutExceptions) {
            AppHarness.server().getState().getAsJsonObject("availability").add("exceptions", new JsonArray());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ic_schedule).performClick();
        NewCustomCalendar calendar = main.findViewById(R.id.scheduleNewCalendar);
        AppHarness.waitFor(calendar::hasAvailability);
        return main;
    }

    /** Taps the first day of the shown month that matches. */
    private static CustomCalendarDay selectDay(NewCustomCalendar calendar, Predicate<CustomCalendarDay> wanted) {
        GridView grid = calendar.findViewById(R.id.customCalendarGrid);
        for (int i = 0; i < grid.getCount(); i++) {
            CustomCalendarDay day = (CustomCalendarDay) grid.getItemAtPosition(i);
            if (day.getDate().get(Calendar.MONTH) == calendar.getCurrentDate().get(Calendar.MONTH) && wanted.test(day)) {
                grid.performItemClick(null, i, i);
                return day;
            }
        }
        throw new AssertionError("no such day this month");
    }

    static void click(View view) {
        view.performClick();
        AppHarness.waitFor(() -> true);
    }

    /** The switches act on the end of a touch only. */
    private static void touchUp(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void pickTime(Fragment host, String tag, int hour, int minute) {
        AppHarness.waitFor(() -> true);
        TimePickerDialog dialog = (TimePickerDialog) ((TimePickerDialogFragment)
                host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether a text view on the screen (snack bars included) shows the text. */
    static boolean shows(Activity activity, String text) {
        AppHarness.waitFor(() -> true);
        return contains(activity.getWindow().getDecorView(), text);
    }

    static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
