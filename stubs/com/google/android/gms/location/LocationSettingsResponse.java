// Stand-in for Play services' location settings answer, which can't be had here: it only says the check passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
