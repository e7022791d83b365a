package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.monarch.workerapp.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J32: the session's upkeep on the main screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest extends AppHarness {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SP_FILE_TB", 0);
    }

    private static MainActivity openDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView header = main.findViewById(R.id.dashboardShiftInfoHeader);
        AppHarness.waitFor(() -> header.getText().length() > 0 || main.isFinishing());
        return main;
    }

    /** The next activity the given one started, past the permission requests. */
    private static String nextActivity(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Expired tokens: the dashboard's call (legacy client, invalid_grant) and the jobs list (Retrofit, 401) refresh and go through. */
    @Test
    public void callWithExpiredTokenSucceedsAfterRefresh() {
        AppHarness.logIn();
        String loginToken = prefs().getString("TB_API_SP_ACCESS_TOKEN", "");
        AppHarness.server().expireAccessTokens();
        MainActivity main = openDashboard();
        assertEquals(main.getString(R.string.dashboard_header_late),
                ((TextView) main.findViewById(R.id.dashboardShiftInfoHeader)).getText().toString());
        String refreshed = prefs().getString("TB_API_SP_ACCESS_TOKEN", "");
        assertNotEquals(loginToken, refreshed);

        AppHarness.server().expireAccessTokens();
        main.findViewById(R.id.ic_jobs).performClick();
        AppHarness.waitFor(() -> {
            LinearLayout actionRequired = main.findViewById(R.id.actionRequiredData);
            return actionRequired != null && actionRequired.getChildCount() > 0;
        });
        assertNotEquals(refreshed, prefs().getString("TB_API_SP_ACCESS_TOKEN", ""));
        assertFalse(main.isFinishing());
    }

    /** A refused refresh (the server forgot the session) logs out: only custom_url is kept, the public side opens. */
    @Test
    public void refusedRefreshEndsTheSession() {
        AppHarness.logIn();
        MainActivity main = openDashboard();
        AppHarness.server().reset();
        main.findViewById(R.id.ic_jobs).performClick();
        AppHarness.waitFor(main::isFinishing);

        assertEquals(PublicActivity.class.getName(), nextActivity(main));
        assertEquals(main.getString(R.string.invalid_grant), ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("custom_url", AppHarness.server().getBaseUrl()), prefs().getAll());
    }

    /** OUT_OF_DATE from the server reaches the dashboard as code 4, which opens the upgrade screen. */
    @Test
    public void outOfDateOpensUpgradeScreen() {
        AppHarness.logIn();
        AppHarness.server().setMinAppVersion("99.0");
        try {
            MainActivity main = openDashboard();
            assertTrue(main.isFinishing());
            assertEquals(UpgradeRequiredActivity.class.getName(), nextActivity(main));
        } finally {
            AppHarness.server().setMinAppVersion(null);
        }
    }
}
