package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caldatro.monarch.workerapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    /** J1, logged in: each bottom tab opens its screen, highlights its tab, and the dashboard tab comes back. */
    @Test
    public void bottomTabsOpenTheirScreens() {
        AppHarness.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DASHBOARD"));

        int[][] tabs = {{R.id.ic_jobs, R.id.ic_jobs_text}, {R.id.ic_schedule, R.id.ic_schedule_text},
                {R.id.ic_timesheet, R.id.ic_timesheet_text}, {R.id.ic_messages, R.id.ic_messages_text},
                {R.id.ic_dashboard, R.id.ic_dashboard_text}};
        String[] screens = {"JOBS", "SCHEDULE", "TIMESHEET", "MESSAGES", "DASHBOARD"};
        int selected = ContextCompat.getColor(main, R.color.secondaryColor);
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i][0]).performClick();
            AppHarness.waitFor(() -> true);
            assertNotNull(screens[i], main.getSupportFragmentManager().findFragmentByTag(screens[i]));
            assertEquals(screens[i], selected, ((TextView) main.findViewById(tabs[i][1])).getCurrentTextColor());
        }
    }
}
