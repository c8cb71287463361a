// Stand-in for Firebase Cloud Messaging (FirebaseMessagingService): a service whose onNewToken does
// nothing, as Firebase's own base does; subclasses keep the token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
