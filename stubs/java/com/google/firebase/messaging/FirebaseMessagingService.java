/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service Android calls with
 * each push (onMessageReceived) and with a new instance id token (onNewToken). A push is delivered
 * by calling them on the service, as the platform does. */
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
