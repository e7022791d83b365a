// Stand-in for Firebase Cloud Messaging's message, which can't be had here: a data map, with a notification when it carries one.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    /** Key of the notification's text in the map given; it is not part of the data. */
    public static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
        String body = this.data.remove(NOTIFICATION_BODY);
        notification = body != null ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
