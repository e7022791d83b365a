// Stand-in for the Urban Airship SDK's settings, which can't be had here: keeps what the app sets (obfuscated setter names kept).
package com.urbanairship;

public class AirshipConfigOptions {
    public final String gcmSender;
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final int notificationIcon;
    public final int notificationAccentColor;
    public final String notificationChannel;

    private AirshipConfigOptions(Builder builder) {
        gcmSender = builder.gcmSender;
        developmentAppKey = builder.developmentAppKey;
        developmentAppSecret = builder.developmentAppSecret;
        productionAppKey = builder.productionAppKey;
        productionAppSecret = builder.productionAppSecret;
        inProduction = builder.inProduction;
        notificationIcon = builder.notificationIcon;
        notificationAccentColor = builder.notificationAccentColor;
        notificationChannel = builder.notificationChannel;
    }

    public static class Builder {
        private String gcmSender;
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private int notificationIcon;
        private int notificationAccentColor;
        private String notificationChannel;

        /** setGcmSender */
        public Builder e(String sender) {
            gcmSender = sender;
            return this;
        }

        /** setDevelopmentAppKey */
        public Builder b(String key) {
            developmentAppKey = key;
            return this;
        }

        /** setDevelopmentAppSecret */
        public Builder c(String secret) {
            developmentAppSecret = secret;
            return this;
        }

        /** setProductionAppKey */
        public Builder j(String key) {
            productionAppKey = key;
            return this;
        }

        /** setProductionAppSecret */
        public Builder k(String secret) {
            productionAppSecret = secret;
            return this;
        }

        /** setInProduction */
        public Builder g(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        /** setNotificationIcon */
        public Builder c(int icon) {
            notificationIcon = icon;
            return this;
        }

        /** setNotificationAccentColor */
        public Builder b(int color) {
            notificationAccentColor = color;
            return this;
        }

        /** setNotificationChannel */
        public Builder i(String channel) {
            notificationChannel = channel;
            return this;
        }

        /** build */
        public AirshipConfigOptions a() {
            return new AirshipConfigOptions(this);
        }
    }
}
