package com.caldatro.app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.monarch.workerapp.R;

import data.model.DatabaseHelper;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileAboutFragmentTest extends AppHarness {

    /** The about screen, reached from the messages tab and the settings. */
    private static MainActivity openAbout() {
        MainActivity main = ProfileSettingsFragmentTest.openSettings();
        main.findViewById(R.id.profileSettingsAboutButtonText).performClick();
        return main;
    }

    /** J29: "send report" sends the rows of the SQLite log table to the server as an HTML table. */
    @Test
    public void sendReportSendsTheLogTable() {
        AppHarness.logIn();
        MainActivity main = openAbout();
        new DatabaseHelper(main).insertLog("101", "Warehouse Operative", "CHECK_IN", "53.4631,-2.321", "WORKING",
                "2026-03-02 08:01:00", "2026-03-02 08:00:00", "OFFLINE", "5.0", "1", "Checked in");

        main.findViewById(R.id.profileAboutReportButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(() -> !AppHarness.server().getReceived("reports").isEmpty());
        String report = AppHarness.server().getReceived("reports").get(0).get("logReport").getAsString();
        assertTrue(report, report.contains("<tr><td>101</td><td>Warehouse Operative</td><td>53.4631</td><td>-2.321</td>"
                + "<td>2026-03-02 08:01:00</td><td>2026-03-02 08:00:00</td><td>WORKING</td><td>CHECK_IN</td><td>OFFLINE</td>"
                + "<td>Checked in</td></tr>"));
    }

    /** J29: the FAQ opens over the about screen and closes back to it, the terms open without their buttons, help opens the support chat. */
    @Test
    public void faqTermsAndHelp() {
        AppHarness.logIn();
        MainActivity main = openAbout();
        main.findViewById(R.id.profileAboutFAQButton).performClick();
        AppHarness.waitFor(() -> true);
        ExpandableListView faq = main.findViewById(R.id.profileFAQList);
        assertTrue(faq.getExpandableListAdapter().getGroupCount() > 0);
        main.onBackPressed();
        AppHarness.waitFor(() -> true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PROFILE_FAQ"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PROFILE_ABOUT"));

        main.findViewById(R.id.profileAboutTermsButton).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        TermsAndConditionsActivity termsActivity = Robolectric.buildActivity(TermsAndConditionsActivity.class, terms).setup().get();
        assertEquals(View.GONE, termsActivity.findViewById(R.id.bottomButtons).getVisibility());

        int helpCenterShown = Intercom.client().helpCenterShown;
        main.findViewById(R.id.profileAboutHelpButton).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.positiveButton).performClick();
        assertEquals(helpCenterShown + 1, Intercom.client().helpCenterShown);
    }
}
