package com.caldatro.app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.intercom.android.sdk.Intercom;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ManagePersonalDataFragmentTest extends AppHarness {

    /** The personal data screen, reached from the messages tab and the settings, with its agencies loaded. */
    private static MainActivity openPersonalData() {
        MainActivity main = ProfileSettingsFragmentTest.openSettings();
        main.findViewById(R.id.manageMyPersonalData).performClick();
        AppHarness.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter() != null
                || main.findViewById(R.id.linearLayoutNoAgency).getVisibility() == View.VISIBLE);
        return main;
    }

    private static JsonObject agencyRequests(int index) {
        return AppHarness.server().getState().getAsJsonArray("agencies").get(index).getAsJsonObject().getAsJsonObject("requests");
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void clickAndWait(MainActivity main, int id, int requests) {
        main.findViewById(id).performClick();
        AppHarness.waitFor(() -> AppHarness.server().getReceived("gdprRequests").size() == requests);
        AppHarness.waitFor(() -> true);
    }

    /** J28: the agencies with a GDPR agreement are listed; one's screen sends a request, then cancels it. */
    @Test
    public void sendAndCancelRequest() {
        AppHarness.logIn();
        MainActivity main = openPersonalData();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Brightside Staffing", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Northgate Recruitment", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        shadowOf(list).performItemClick(1);
        assertEquals("Northgate Recruitment", text(main, R.id.agencyName));
        assertEquals(View.GONE, main.findViewById(R.id.deleteAllMyDataCancel).getVisibility());

        main.findViewById(R.id.deleteAllMyDataOption).performClick();
        clickAndWait(main, R.id.submitButton, 1);
        assertTrue(agencyRequests(1).getAsJsonObject("dataRemoval").get("value").getAsBoolean());
        assertEquals(View.VISIBLE, main.findViewById(R.id.deleteAllMyDataCancel).getVisibility());
        assertTrue(text(main, R.id.deleteAllMyDataLastRequest).startsWith("Last request "));
        ShadowDialog.getLatestDialog().dismiss();

        clickAndWait(main, R.id.deleteAllMyDataCancel, 2);
        assertFalse(agencyRequests(1).getAsJsonObject("dataRemoval").get("value").getAsBoolean());
        assertEquals(View.GONE, main.findViewById(R.id.deleteAllMyDataCancel).getVisibility());
    }

    /** An active request is locked and shows its date; submitting nothing sends nothing; leaving with a selection asks first. */
    @Test
    public void activeRequestIsLockedAndEmptySubmitSendsNothing() {
        AppHarness.logIn();
        MainActivity main = openPersonalData();
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        long requested = agencyRequests(0).getAsJsonObject("dataAccessRequest").get("lastRequest").getAsLong();
        String date = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
                .format(Instant.ofEpochMilli(requested).atZone(ZoneId.systemDefault()));
        assertEquals("Last request " + date, text(main, R.id.gainAccessToAllDataCollectedLastRequest));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gainAccessToAllDataCollectedCancel).getVisibility());

        main.findViewById(R.id.gainAccessToAllDataCollectedOption).performClick();
        main.findViewById(R.id.submitButton).performClick();
        AppHarness.waitFor(() -> true);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gainAccessToAllDataCollectedStatus).getVisibility());
        assertTrue(AppHarness.server().getReceived("gdprRequests").isEmpty());

        main.findViewById(R.id.stopFutherUsageOfMyDataOption).performClick();
        main.findViewById(R.id.closeButton).performClick();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.you_have_unsubmitted_requests), ((TextView) discard.findViewById(R.id.title)).getText().toString());
        discard.findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter() != null);
        assertTrue(AppHarness.server().getReceived("gdprRequests").isEmpty());
    }

    /** The account can be deleted only once no agency is listed; the deletion then leads to a support ticket. */
    @Test
    public void deleteAccountOnlyWithoutAgencies() {
        AppHarness.logIn();
        MainActivity main = openPersonalData();
        main.findViewById(R.id.deleteAccountBtn).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.unable_delete), ((TextView) warning.findViewById(R.id.content)).getText().toString());
        warning.findViewById(R.id.neutralButton).performClick();

        for (JsonElement agency : AppHarness.server().getState().getAsJsonArray("agencies")) {
            agency.getAsJsonObject().addProperty("gdprAgree", false);
        }
        main.findViewById(R.id.backButton).performClick();
        main.findViewById(R.id.manageMyPersonalData).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.linearLayoutNoAgency).getVisibility() == View.VISIBLE);
        int composerShown = Intercom.client().messageComposerShown;
        main.findViewById(R.id.deleteAccountBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Dialog submitted = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.deletion_request_submitted), ((TextView) submitted.findViewById(R.id.title)).getText().toString());
        submitted.findViewById(R.id.positiveButton).performClick();
        assertEquals(composerShown + 1, Intercom.client().messageComposerShown);
    }
}
