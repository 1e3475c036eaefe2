/*
 * Stand-in for Firebase Cloud Messaging's service (FCM needs Google's servers and Play services):
 * FCM starts the app's service with an intent; a "com.google.firebase.messaging.NEW_TOKEN" intent
 * (extra "token") reaches onNewToken, any other its extras as a RemoteMessage in
 * onMessageReceived, on the thread that starts the service. See README.md.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both callbacks run on the thread that started the service, unlike FCM, which calls them
        // on a background thread.
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
