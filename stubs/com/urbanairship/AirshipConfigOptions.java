// Stand-in for the Urban Airship SDK's settings, which can't be had here: nothing is sent, so the settings have no effect (obfuscated setter names kept).
package com.urbanairship;

public class AirshipConfigOptions {
    private AirshipConfigOptions() {
    }

    public static class Builder {
        /** setGcmSender */
        public Builder e(String sender) {
            return this;
        }

        /** setDevelopmentAppKey */
        public Builder b(String key) {
            return this;
        }

        /** setDevelopmentAppSecret */
        public Builder c(String secret) {
            return this;
        }

        /** setProductionAppKey */
        public Builder j(String key) {
            return this;
        }

        /** setProductionAppSecret */
        public Builder k(String secret) {
            return this;
        }

        /** setInProduction */
        public Builder g(boolean inProduction) {
            return this;
        }

        /** setNotificationIcon */
        public Builder c(int icon) {
            return this;
        }

        /** setNotificationAccentColor */
        public Builder b(int color) {
            return this;
        }

        /** setNotificationChannel */
        public Builder i(String channel) {
            return this;
        }

        /** build */
        public AirshipConfigOptions a() {
            return new AirshipConfigOptions();
        }
    }
}
