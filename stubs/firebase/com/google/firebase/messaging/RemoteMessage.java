// Stand-in for the Firebase Cloud Messaging library (not served here), written from the app's
// calls in push/: getData() and getNotification() with getTitle()/getBody().
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * A message with a data payload and, when title or body is non-null, a notification payload.
     * A null data map gives an empty one.
     */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    /** A data-only message (no notification payload). */
    public RemoteMessage(Map<String, String> data) {
        this(data, null, null);
    }

    /** The data payload; never null, possibly empty. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
