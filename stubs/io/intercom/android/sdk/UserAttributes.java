// Stand-in for the Intercom SDK's user attributes, which can't be had here.
package io.intercom.android.sdk;

public class UserAttributes {
    private UserAttributes() {
    }

    public static class Builder {
        public Builder withCustomAttribute(String key, Object value) {
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes();
        }
    }
}
