/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose subclass
 * handles a message in onMessageReceived. No messages arrive by themselves; the host builds a
 * RemoteMessage and calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
