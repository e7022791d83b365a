// Stand-in for the Urban Airship SDK's token refresh hook, which can't be had here: records the refresh on the push manager.
package com.urbanairship.push.fcm;

import android.content.Context;

import com.urbanairship.UAirship;

public class AirshipFirebaseInstanceIdService {
    public static void processTokenRefresh(Context context) {
        UAirship.shared().getPushManager().updateRegistration();
    }
}
