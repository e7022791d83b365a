// Stand-in for the Play services map camera move, which can't be had here: the map has no camera to move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
