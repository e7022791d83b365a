// Stand-in for the Intercom SDK's user registration, which can't be had here.
package io.intercom.android.sdk.identity;

public class Registration {
    public Registration withUserId(String userId) {
        return this;
    }
}
