// Stand-in for the Play services map's UI settings, which can't run here: the flags the app sets have no effect.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    /** setMapToolbarEnabled */
    public void a(boolean enabled) {
    }

    /** setMyLocationButtonEnabled */
    public void b(boolean enabled) {
    }

    /** setZoomControlsEnabled */
    public void c(boolean enabled) {
    }
}
