/*
 * Application subclass that opens a private preferences file at startup, passes it to Intercom,
 * and then configures and starts Airship push. It also holds one shared WorkerApi client that
 * other code builds with createClient or loadUserSession, swaps with setClient, and reads with
 * getClient.
 */
package com.caldatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.intercom.IntercomHelper;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

public class GlobalClass extends MultiDexApplication {

    /**
     * Null until onCreate assigns it, so getPrefs returns null before then or if opening the file
     * throws.
     */
    private SharedPreferences prefs;

    /**
     * Null until createClient or setClient runs; each of those calls overwrites it.
     */
    private WorkerApi client;

    /**
     * takeOff must run before UAirship.shared(), which reads the configured instance.
     */
    private void configureAirship() {
        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
        builder.setGcmSender("YOUR_GCM_SENDER_ID");
        builder.setDevelopmentAppKey("YOUR_AIRSHIP_APP_KEY");
        builder.setDevelopmentAppSecret("YOUR_AIRSHIP_APP_SECRET");
        builder.setProductionAppKey("YOUR_AIRSHIP_APP_KEY");
        builder.setProductionAppSecret("YOUR_AIRSHIP_APP_SECRET");
        // With production mode on, the production key and secret are the ones in effect.
        builder.setInProduction(true);
        builder.setNotificationIcon(R.drawable.ic_notification);
        builder.setNotificationAccentColor(ContextCompat.getColor(this, R.color.primaryColor));
        builder.setNotificationChannel("customChannel");
        UAirship.takeOff(this, builder.build());

        // Mirror the system notification setting into Airship
        UAirship.shared().getPushManager().setUserNotificationsEnabled(NotificationManagerCompat.from(this).areNotificationsEnabled());
    }

    /**
     * Every call builds a fresh client and replaces the stored one, so references taken earlier
     * from getClient no longer match it.
     */
    public WorkerApi createClient(Context ctx){
        client = new WorkerApi(ctx,"YOUR_API_CLIENT_ID",false);
        return client;
    }

    public WorkerApi getClient() { return client; }

    /**
     * Builds the client from the stored session: the tokens, server mode and custom_url (read by
     * SessionManager) and the worker profile (read by WorkerApi), so a session survives a restart.
     */
    public WorkerApi loadUserSession(Context ctx) {
        // Goes through createClient, so the result also becomes the shared client.
        return createClient(ctx);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs is opened first because Intercom receives it. A throw at any step skips the rest;
        // an Intercom failure leaves Airship unconfigured, and the error is only logged.
        try {
            prefs = getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);
            IntercomHelper.initIntercom(this, prefs);
            configureAirship();
        }catch (Exception e){
            Log.e(ErrorReporter.getStepTag(), "OnCreateError", e);
        }
    }

    /**
     * No new client is built here, and passing null makes getClient return null.
     */
    public void setClient(WorkerApi client) { this.client = client; }

    public SharedPreferences getPrefs() { return prefs; }
}
