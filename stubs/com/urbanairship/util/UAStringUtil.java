// Stand-in for the Urban Airship SDK's string helper, which can't be had here.
package com.urbanairship.util;

public final class UAStringUtil {
    private UAStringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
