package com.caldatro.app.navigation;

public final class AppConstants {

    /** The build of version 2.6.4, sent inside the app-version header (the About screen shows it too). */
    public static final int BUILD_NUMBER = 6;

    private AppConstants() {
    }
}
