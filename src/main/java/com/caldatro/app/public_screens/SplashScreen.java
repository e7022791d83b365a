/*
 * Routes the user after a delay of 1800 ms: to MainActivity when an access token is stored and any
 * stored session has the consent status ACCEPTED, and otherwise it wipes local user data and opens
 * PublicActivity. onCreate loads the session through the application object, and logout loads it
 * again after clearing. Both paths set the crash reporter's username key.
 */
package com.caldatro.app.public_screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import data.model.DatabaseTasks;

import com.google.gson.JsonObject;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.Session;
import com.caldatro.app.api.SessionManager;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import io.intercom.android.sdk.Intercom;

public class SplashScreen extends Activity {

    private GlobalClass app;
    private SharedPreferences preferences;
    private SessionManager userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // Get session data
        preferences = getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);
        app = (GlobalClass) getApplication();

        userSession = app.loadUserSession(this);

        //  Get the extras
        final Bundle bundle = getIntent().getExtras();

        new Handler().postDelayed(() -> {
            JsonObject jsonObject = AppUtils.parseJsonObject(preferences.getString("SESSION", ""));

            Session session = null;
            // session stays null when the stored object has no members, and a null session counts
            // as consent.
            if (jsonObject.size() > 0) {
                session = new Session(jsonObject);
            }

            Intent intent;
            if (!userSession.getAccessToken().isEmpty() && (session == null ||
                    "ACCEPTED".equals(session.getConsentStatus()))) {
                intent = new Intent(SplashScreen.this, MainActivity.class);

                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                ErrorReporter.setCrashKey("username", preferences.getString("PREFS_APP_USER", ""));
            } else {
                logout();
                intent = new Intent(SplashScreen.this, PublicActivity.class);
                ErrorReporter.setCrashKey("username", "tb_anonymous");
            }

            // CLEAR_TOP together with finish means the splash screen is not left behind the next
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }, 1800L);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the splash screen
    }

    private void logout() {
        // custom_url is saved first and written back after the preferences are cleared, so it
        // survives logout.
        String customUrl = AppUtils.getStringPref(preferences, "custom_url");

        // Delete image
        if (!deleteFile("picture.jpg")) {
            Log.e(ErrorReporter.getStepTag(), "Profile image file could not be removed!");
        }

        DatabaseTasks dbManager = new DatabaseTasks(getApplicationContext());
        dbManager.deleteDatabase();

        // Delete user session
        if (app.getClient() != null) {
            app.getClient().clearSession();
            preferences.edit().clear().apply();
        }

        SessionState.getInstance().reset();

        // Set anonymous user
        Intercom.client().registerUnidentifiedUser();

        AppUtils.putStringPref(preferences, "custom_url", customUrl);

        // Loaded again so the field no longer holds the session read before logout.
        userSession = app.loadUserSession(this);
    }
}
