// Stand-in for the Play services map's UI settings, which can't run here: only keeps the flags the app sets.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    /** setMapToolbarEnabled */
    public void a(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    /** setMyLocationButtonEnabled */
    public void b(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /** setZoomControlsEnabled */
    public void c(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
