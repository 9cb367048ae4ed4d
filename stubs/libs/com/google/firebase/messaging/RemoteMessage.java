// Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, its data map and, when it
// carries one, the notification text.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data             the data payload (none: an empty map)
     * @param notificationBody the notification text, or null for a data-only message
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data != null ? data : new HashMap<String, String>();
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
