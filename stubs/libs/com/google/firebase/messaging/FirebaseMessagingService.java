// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service the push messages
// and new tokens are handed to. The push server can't be reached, so they come from whoever calls
// these methods (a test, or a run that builds a RemoteMessage).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
