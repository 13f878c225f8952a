// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose start
// command carries a data message as intent extras and hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
