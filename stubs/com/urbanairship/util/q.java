// Stand-in for the Urban Airship SDK's string helper, which can't be had here (obfuscated name kept).
package com.urbanairship.util;

public final class q {
    private q() {
    }

    /** isEmpty */
    public static boolean c(String value) {
        return value == null || value.isEmpty();
    }
}
