// Stand-in for the Play services map polyline options, which can't be had here: nothing is drawn.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    /** addAll */
    public PolylineOptions a(Iterable<LatLng> points) {
        return this;
    }

    /** width */
    public PolylineOptions a(float width) {
        return this;
    }

    /** color */
    public PolylineOptions f(int color) {
        return this;
    }
}
