// Stand-in for the Urban Airship SDK, which can't be had here: keeps the application and a push manager; nothing is sent.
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

    /** A later call replaces the earlier one. */
    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application);
    }

    public static UAirship shared() {
        if (shared == null)
            throw new IllegalStateException("takeOff must be called before shared()");
        return shared;
    }

    public static Context getApplicationContext() {
        return shared().application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
