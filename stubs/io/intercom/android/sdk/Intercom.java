// Stand-in for the Intercom SDK, which can't be had here: counts the composer and help center openings and keeps the pushes and push token; nothing is sent or shown.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static Intercom client;

    public int messageComposerShown;
    public int helpCenterShown;
    public String pushToken;
    public final List<Map<String, String>> pushes = new ArrayList<>();

    private Intercom() {
    }

    /** Starts afresh. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null)
            client = new Intercom();
        return client;
    }

    public void registerUnidentifiedUser() {
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void updateUser(UserAttributes attributes) {
    }

    public void logout() {
    }

    public void displayMessageComposer() {
        messageComposerShown++;
    }

    public void displayHelpCenter() {
        helpCenterShown++;
    }
}
