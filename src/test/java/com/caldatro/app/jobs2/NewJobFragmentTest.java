package com.caldatro.app.jobs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewJobFragmentTest extends AppHarness {

    private MainActivity main;

    /** J14: "Add shift" on the dashboard, an assignment picked from MyAssignments, an overnight shift, sent to the agency. */
    @Test
    public void extraShiftIsSentForPickedAssignment() {
        openNewJob();
        main.findViewById(R.id.newJobExistJobButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.jobPickerList) != null
                && ((ListView) main.findViewById(R.id.jobPickerList)).getChildCount() == 2);
        ((ListView) main.findViewById(R.id.jobPickerList)).getChildAt(1).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.jobPickerList) == null);
        assertEquals("Stock Counter", ((TextView) main.findViewById(R.id.resumedAssignmentName)).getText().toString());

        main.findViewById(R.id.newJobAddShiftButton).performClick();
        Dialog shiftDialog = ShadowDialog.getLatestDialog();
        pickTime(shiftDialog, R.id.addJobShiftDialogLayoutFrom, 22);
        pickTime(shiftDialog, R.id.addJobShiftDialogLayoutTo, 6);
        shiftDialog.findViewById(R.id.addJobShiftDialogConfirmButton).performClick();
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.newJobShiftsList)).getChildCount());

        main.findViewById(R.id.newJobMainButton).performClick();
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DASHBOARD_NEW_JOB") == null);
        JsonObject sent = AppHarness.server().getReceived("newShifts").get(0);
        assertEquals("110", sent.get("assignID").getAsString());
        JsonObject shift = sent.getAsJsonArray("shifts").get(0).getAsJsonObject();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime start = LocalDateTime.parse(shift.get("start").getAsString(), format);
        LocalDateTime end = LocalDateTime.parse(shift.get("end").getAsString(), format);
        assertEquals("22:00", start.toLocalTime().toString().substring(0, 5));
        assertEquals(start.toLocalDate().plusDays(1).atTime(6, 0), end.withSecond(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    /** J14: sending without a picked assignment, or in free-text mode without a position, only warns. */
    @Test
    public void missingAssignmentOrPositionOnlyWarns() {
        openNewJob();
        main.findViewById(R.id.newJobMainButton).performClick();
        assertTrue(latestDialogShows(main.getString(R.string.you_must_pick_an_existing_assignment)));

        main.findViewById(R.id.newJobExistJobSwitch).performClick();
        main.findViewById(R.id.newJobMainButton).performClick();
        assertTrue(latestDialogShows(main.getString(R.string.you_must_insert_a_job_position)));
        AppHarness.waitFor(() -> true);
        assertTrue(AppHarness.server().getReceived("newShifts").isEmpty());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("DASHBOARD_NEW_JOB").isAdded());
    }

    private void openNewJob() {
        AppHarness.logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dashboardAddShiftButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.newJobMainButton) != null);
    }

    private void pickTime(Dialog shiftDialog, int layoutId, int hour) {
        Dialog before = ShadowDialog.getLatestDialog();
        shiftDialog.findViewById(layoutId).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> !picker.isShowing());
    }

    private static boolean latestDialogShows(String text) {
        return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
