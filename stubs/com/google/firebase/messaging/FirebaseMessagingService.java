// Stand-in for Firebase Cloud Messaging's service, which no registry here serves. Each intent that
// starts the service is one push: its extras become the message's data, handed to
// onMessageReceived on one worker thread, one push after another, as Firebase does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final ExecutorService sDelivery = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent that starts the service is a push here; Firebase's service acts only on its
        // own intents.
        final RemoteMessage remoteMessage = new RemoteMessage(intent == null ? null : intent.getExtras());
        sDelivery.execute(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(remoteMessage);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
