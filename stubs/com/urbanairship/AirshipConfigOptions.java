// Stand-in for the Urban Airship SDK's settings, which can't be had here: nothing is sent, so the settings have no effect.
package com.urbanairship;

public class AirshipConfigOptions {
    private AirshipConfigOptions() {
    }

    public static class Builder {
        public Builder setGcmSender(String sender) {
            return this;
        }

        public Builder setDevelopmentAppKey(String key) {
            return this;
        }

        public Builder setDevelopmentAppSecret(String secret) {
            return this;
        }

        public Builder setProductionAppKey(String key) {
            return this;
        }

        public Builder setProductionAppSecret(String secret) {
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            return this;
        }

        public Builder setNotificationIcon(int icon) {
            return this;
        }

        public Builder setNotificationAccentColor(int color) {
            return this;
        }

        public Builder setNotificationChannel(String channel) {
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions();
        }
    }
}
