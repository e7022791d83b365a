// Stand-in for the Urban Airship SDK's push manager, which can't be had here: a notifications flag and a channel id made on the device.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private final SharedPreferences prefs;
    private boolean userNotificationsEnabled;
    private int registrationUpdates;

    public PushManager(Context context) {
        prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    /** Made once per install and kept; no server is told. */
    public String getChannelId() {
        String id = prefs.getString("channel_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("channel_id", id).apply();
        }
        return id;
    }

    /** Counts the channel updates that a new push token asks for; nothing is sent. */
    public void updateRegistration() {
        registrationUpdates++;
    }

    public int getRegistrationUpdates() {
        return registrationUpdates;
    }
}
