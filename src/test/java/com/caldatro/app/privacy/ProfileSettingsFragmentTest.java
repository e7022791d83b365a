package com.caldatro.app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.monarch.workerapp.R;

import data.model.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest extends AppHarness {

    /** The settings screen, reached from the messages tab. */
    static MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> true);
        main.findViewById(R.id.ic_messages).performClick();
        main.findViewById(R.id.settings).performClick();
        return main;
    }

    /** Confirms "Log out" and waits until the main screen has closed. */
    private static void logOut(MainActivity main) {
        main.findViewById(R.id.logOutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppHarness.waitFor(main::isFinishing);
    }

    /** The HTTP status the stand-in answers to a call with this access token. */
    private static int statusFor(String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHarness.server().getBaseUrl() + "api/workers/req").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection.getResponseCode();
    }

    /** J27: the switches write their preferences, and the screen shows them again when reopened. */
    @Test
    public void switchesKeepTheirPreferences() {
        AppHarness.logIn();
        MainActivity main = openSettings();
        main.findViewById(R.id.profileSettingsTutorialSwitch).performClick();
        main.findViewById(R.id.profileSettingsHoursSwitch).performClick();
        main.findViewById(R.id.profileSettingsMilesSwitch).performClick();
        SharedPreferences prefs = main.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("PREFS_TUTORIAL_AVAILABILITY", true));
        assertFalse(prefs.getBoolean("PREFS_TUTORIAL_OFFLINE", true));
        assertFalse(prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true));
        assertTrue(prefs.getBoolean("PREFS_SET_MILES", false));

        main.findViewById(R.id.profileSettingsBackButton).performClick();
        main.findViewById(R.id.settings).performClick();
        assertFalse(((Switch) main.findViewById(R.id.profileSettingsTutorialSwitch)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.profileSettingsHoursSwitch)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.profileSettingsMilesSwitch)).isChecked());
    }

    /** J27: log out ends the session on the server, wipes all but custom_url, the database and the picture, and opens the public side. */
    @Test
    public void logOutWipesTheSessionAndOpensPublicSide() throws IOException {
        AppHarness.logIn();
        MainActivity main = openSettings();
        SharedPreferences prefs = main.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        String customUrl = prefs.getString("custom_url", null);
        String accessToken = prefs.getString("TB_API_SP_ACCESS_TOKEN", "");
        new DatabaseHelper(main).insertLog("101", "Warehouse Operative", "IN", "53.46,-2.32", "OK", "now", "now", "ONLINE", "0.0", "1", "ok");
        assertTrue(new File(main.getFilesDir(), "picture.jpg").createNewFile());

        logOut(main);
        assertEquals(401, statusFor(accessToken));
        assertEquals(Map.of("custom_url", customUrl), prefs.getAll());
        assertFalse(main.getDatabasePath("CaldaTro.db").exists());
        assertFalse(new File(main.getFilesDir(), "picture.jpg").exists());
        assertEquals(PublicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A log out refused for a stale access token refreshes the token and is sent again with the new one. */
    @Test
    public void logOutWithExpiredTokenRefreshesFirst() throws IOException {
        AppHarness.logIn();
        MainActivity main = openSettings();
        AppHarness.server().expireAccessTokens();
        SharedPreferences prefs = main.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        String[] saved = {null};
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            if ("TB_API_SP_ACCESS_TOKEN".equals(key) && p.contains(key)) saved[0] = p.getString(key, null);
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);

        logOut(main);
        assertEquals(401, statusFor(saved[0]));
        assertEquals(PublicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
