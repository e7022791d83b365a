// Stand-in for the Play services map's UI settings, which can't run here: the flags the app sets have no effect.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
