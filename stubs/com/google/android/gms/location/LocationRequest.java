// Stand-in for Play services' location request, which can't be had here: keeps the settings the app sets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private int priority;

    /** setInterval */
    public LocationRequest c(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority */
    public LocationRequest f(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
