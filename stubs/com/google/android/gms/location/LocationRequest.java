// Stand-in for Play services' location request, which can't be had here: the provider stand-in takes every fix, so the settings have no effect.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** setInterval */
    public LocationRequest c(long millis) {
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        return this;
    }

    /** setPriority */
    public LocationRequest f(int priority) {
        return this;
    }
}
