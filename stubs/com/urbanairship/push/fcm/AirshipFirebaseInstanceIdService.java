// Stand-in for the Urban Airship SDK's token refresh hook, which can't be had here: records the refresh on the push manager (obfuscated name kept).
package com.urbanairship.push.fcm;

import android.content.Context;

import com.urbanairship.UAirship;

public class AirshipFirebaseInstanceIdService {
    /** processTokenRefresh */
    public static void a(Context context) {
        UAirship.D().o().updateRegistration();
    }
}
