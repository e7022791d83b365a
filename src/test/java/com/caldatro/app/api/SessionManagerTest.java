package com.caldatro.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldatro.app.AppHarness;
import com.caldatro.app.api.SessionManager.ServerMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which server and which tokens the client's calls take, as the stored preferences set them. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest extends AppHarness {

    private static WorkerApi newClient() {
        return new WorkerApi(RuntimeEnvironment.getApplication(), "YOUR_API_CLIENT_ID");
    }

    /** CUSTOM takes custom_url (EU without one); "<x>-mode" + "activated" at log in switch and keep the mode; an unknown code falls back on the URL. */
    @Test
    public void serverModeSelection() {
        SharedPreferences prefs = AppHarness.pointAtServer();
        assertEquals(AppHarness.server().getBaseUrl(), newClient().getServerUrl());

        WorkerApi client = newClient();
        String[] answer = new String[2];
        client.requestLogin("us-mode", "activated", false, (code, message) -> answer[0] = code + " " + message);
        assertEquals("5 CUSTOM_MODE_US", answer[0]);
        assertEquals("https://us.server.example/", newClient().getServerUrl());
        client.requestLogin("custom-mode", "activated", false, (code, message) -> answer[1] = code + " " + message);
        assertEquals("5 CUSTOM", answer[1]);
        assertEquals(ServerMode.CUSTOM, newClient().getServerMode());
        assertFalse(client.applyModeFlag("dev9-mode", "activated"));
        assertFalse(client.applyModeFlag("eu-mode", "on"));

        prefs.edit().remove("custom_url").commit();
        assertEquals("https://eu.server.example/", newClient().getServerUrl());

        prefs.edit().putString("TB_API_SP_SERVER_CODE", "RETIRED").putString("custom_url", "https://apac.server.example/").commit();
        assertEquals(ServerMode.CUSTOM_MODE_APAC, newClient().getServerMode());
        assertEquals("CUSTOM_MODE_APAC", prefs.getString("TB_API_SP_SERVER_CODE", ""));
    }

    /** A client whose tokens another one has refreshed meanwhile takes the stored ones instead of refreshing with a spent token. */
    @Test
    public void staleClientTakesStoredTokens() {
        WorkerApi client = AppHarness.logIn();
        AppHarness.server().expireAccessTokens();
        int[] codes = {0, 0};
        newClient().requestCode40((code, message) -> codes[0] = code);
        AppHarness.waitFor(() -> codes[0] != 0);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        String stored = prefs.getString("TB_API_SP_ACCESS_TOKEN", "");

        client.requestCode40((code, message) -> codes[1] = code);
        AppHarness.waitFor(() -> codes[1] != 0);
        assertEquals(3, codes[0]);
        assertEquals(3, codes[1]);
        assertEquals(stored, client.getAccessToken());
        assertEquals(stored, prefs.getString("TB_API_SP_ACCESS_TOKEN", ""));
    }
}
