// Stand-in for the Intercom SDK's push client, which can't be had here: recognises its pushes by a marker key and records pushes and token on Intercom.client().
package io.intercom.android.sdk.push;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

import java.util.Map;

public class IntercomPushClient {
    /** A push whose data holds this key is Intercom's. */
    public static final String MARKER_KEY = "intercom_push";

    public boolean isIntercomPush(Map<String, String> data) {
        return data.containsKey(MARKER_KEY);
    }

    public void handlePush(Application application, Map<String, String> data) {
        Intercom.client().pushes.add(data);
    }

    public void sendTokenToIntercom(Application application, String token) {
        Intercom.client().pushToken = token;
    }
}
