// Stand-in for the Intercom SDK, which can't be had here: records registration, user updates, composer and help center; nothing is sent or shown.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static Intercom client;

    public final String apiKey;
    public final String appId;
    public boolean registered;
    public String userId;
    public final Map<String, Object> userAttributes = new HashMap<>();
    public int messageComposerShown;
    public int helpCenterShown;
    public String pushToken;
    public final List<Map<String, String>> pushes = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Starts afresh with these keys. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null)
            client = new Intercom(null, null);
        return client;
    }

    public void registerUnidentifiedUser() {
        registered = true;
        userId = null;
    }

    public void registerIdentifiedUser(Registration registration) {
        registered = true;
        userId = registration.getUserId();
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes.putAll(attributes.customAttributes);
    }

    public void logout() {
        registered = false;
        userId = null;
        userAttributes.clear();
    }

    public void displayMessageComposer() {
        messageComposerShown++;
    }

    public void displayHelpCenter() {
        helpCenterShown++;
    }
}
