package com.caldatro.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest extends AppHarness {

    /** The main screen on the messages tab, with the list loaded. */
    private static MainActivity openMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.ic_messages).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return main;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** J25: the list shows the agency messages; a REPLY message is answered, and the server holds the reply. */
    @Test
    public void readAndReplyToMessage() {
        AppHarness.logIn();
        MainActivity main = openMessages();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sam Carter", text(row(main, 0), R.id.title));
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.read).getVisibility());

        shadowOf(list).performItemClick(0);
        AppHarness.waitFor(() -> true);
        assertEquals("Hi Alex, can you confirm you will bring safety boots tomorrow?",
                text(main.getWindow().getDecorView(), R.id.notificationsMessageText));
        ((TextView) main.findViewById(R.id.notificationsMessageReplyText)).setText("Yes, I will.");
        main.findViewById(R.id.notificationsMessageReplyButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.listView) != null
                && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        JsonObject reply = AppHarness.server().getReceived("replies").get(0);
        assertEquals("4001", reply.get("replyID").getAsString());
        assertEquals("Yes, I will.", reply.get("message").getAsString());
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.read).getVisibility());
    }

    /** J25, J32: with an expired access token the tab refreshes it and then shows the messages. */
    @Test
    public void messagesLoadAfterATokenRefresh() {
        AppHarness.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        AppHarness.server().expireAccessTokens();
        main.findViewById(R.id.ic_messages).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(2, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** The date column counts elapsed days (today, yesterday, day and month, +1year); no messages shows the empty state. */
    @Test
    public void listDatesAndEmptyList() {
        AppHarness.logIn();
        JsonArray messages = AppHarness.server().getState().getAsJsonArray("messages");
        long now = System.currentTimeMillis(), day = 86400000L;
        for (long age : new long[]{10 * day, 400 * day}) {
            JsonObject old = messages.get(1).getAsJsonObject().deepCopy();
            old.addProperty("id", "5" + age);
            old.addProperty("time", now - age);
            messages.add(old);
        }
        MainActivity main = openMessages();
        String tenDaysAgo = DateTimeFormatter.ofPattern("dd MMM", Locale.getDefault())
                .format(Instant.ofEpochMilli(now - 10 * day).atZone(ZoneId.systemDefault()));
        assertEquals("today", text(row(main, 0), R.id.date));
        assertEquals("yesterday", text(row(main, 1), R.id.date));
        assertEquals(tenDaysAgo, text(row(main, 2), R.id.date));
        assertEquals("+1year", text(row(main, 3), R.id.date));

        AppHarness.server().getState().add("messages", new JsonArray());
        main.findViewById(R.id.settings).performClick();
        main.findViewById(R.id.profileSettingsBackButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_results).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
    }

    /** An empty reply is not sent; a message that is not of type REPLY offers no reply box. */
    @Test
    public void emptyReplyIsNotSentAndInfoTakesNoReply() {
        AppHarness.logIn();
        MainActivity main = openMessages();
        ListView list = main.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.notificationsMessageReplyButton).performClick();
        AppHarness.waitFor(() -> true);
        assertTrue(AppHarness.server().getReceived("replies").isEmpty());
        assertNotNull(main.findViewById(R.id.notificationsMessageText));

        main.findViewById(R.id.backButton).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(1);
        AppHarness.waitFor(() -> true);
        assertEquals("Your payslip for last week is ready.", text(main.getWindow().getDecorView(), R.id.notificationsMessageText));
        assertEquals(View.GONE, main.findViewById(R.id.notificationsMessageReplyLayout).getVisibility());
    }
}
