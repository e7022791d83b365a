// Stand-in for Play services location, which can't run here (no Play services app): entry point to the clients below.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    /** getFusedLocationProviderClient */
    public static FusedLocationProviderClient a(Context context) {
        return getFusedLocationProviderClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /** getSettingsClient */
    public static SettingsClient b(Activity activity) {
        return getSettingsClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
