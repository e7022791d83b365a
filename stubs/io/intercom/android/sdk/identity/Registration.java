// Stand-in for the Intercom SDK's user registration, which can't be had here.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
