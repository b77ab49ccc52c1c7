// Stand-in for the Firebase Cloud Messaging library (not served here), written from the app's
// calls in push/: only the members FiniteQaMessagingService overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with a new registration token; the app overrides it (non-null String). */
    public void onNewToken(String token) {
    }

    /** Called for each message delivered; the app overrides it (non-null RemoteMessage). */
    public void onMessageReceived(RemoteMessage message) {
    }
}
