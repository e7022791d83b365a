// Stand-in for the Urban Airship SDK, which can't be had here: keeps the application and a push manager; nothing is sent (obfuscated names kept).
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;

    private final Application application;
    private final PushManager pushManager;

    private UAirship(Application application) {
        this.application = application;
        pushManager = new PushManager(application);
    }

    /** takeOff: a later call replaces the earlier one. */
    public static void a(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application);
    }

    /** shared */
    public static UAirship D() {
        if (shared == null)
            throw new IllegalStateException("takeOff must be called before shared()");
        return shared;
    }

    /** getApplicationContext */
    public static Context u() {
        return D().application;
    }

    /** getPushManager */
    public PushManager o() {
        return pushManager;
    }
}
