package com.caldatro.app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.caldatro.app.AppHarness;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The result codes the legacy clients hand to the screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest extends AppHarness {

    /** Waits for the task started by the given call and returns its code. */
    private static int codeOf(Consumer<ResultCallback> call) {
        int[] code = {Integer.MIN_VALUE};
        call.accept((result, message) -> code[0] = result);
        AppHarness.waitFor(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    /**
     * 3 on success, 1 for a wrong password and for a refused refresh, -1 for another server error,
     * 4 for OUT_OF_DATE, 2 without a network. Calls made while one runs wait in the queue and all answer.
     */
    @Test
    public void resultCodes() {
        WorkerApi client = AppHarness.logIn();
        int[] codes = {0, 0, 0};
        client.requestLogin(AppHarness.USER, "wrong-password", false, (code, message) -> codes[0] = code);
        client.requestJobByGlobalId("999", (code, message) -> codes[1] = code);
        client.requestCode40((code, message) -> codes[2] = code);
        AppHarness.waitFor(() -> codes[0] != 0 && codes[1] != 0 && codes[2] != 0);
        assertArrayEquals(new int[]{1, -1, 3}, codes);
        assertFalse(client.isSuspended());

        AppHarness.server().setMinAppVersion("99.0");
        try {
            assertEquals(4, codeOf(client::requestCode40));
        } finally {
            AppHarness.server().setMinAppVersion(null);
        }

        AppHarness.server().reset();
        assertEquals(1, codeOf(client::requestCode40));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(2, codeOf(client::requestCode40));
    }

    /** HttpTask, the GET client, refreshes an expired token on invalid_grant too, and parses the answer. */
    @Test
    public void httpTaskRefreshesExpiredToken() {
        WorkerApi client = AppHarness.logIn();
        String expired = client.getAccessToken();
        AppHarness.server().expireAccessTokens();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 7);

        assertEquals(3, codeOf(callback -> client.requestDateRange(new Date(), end.getTime(), callback)));
        assertFalse(expired.equals(client.getAccessToken()));
        assertFalse(client.getSchedule().getDay(Calendar.MONDAY).getSlots().isEmpty());
    }
}
