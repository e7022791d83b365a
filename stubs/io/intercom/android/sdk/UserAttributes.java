// Stand-in for the Intercom SDK's user attributes, which can't be had here.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public static class Builder {
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(customAttributes));
        }
    }
}
