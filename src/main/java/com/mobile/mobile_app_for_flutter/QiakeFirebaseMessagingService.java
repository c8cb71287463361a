/*
 * Keeps the cached FCM registration token current: each token that Firebase issues is written to
 * the native_sp preferences under the key that PushPlug writes and clears.
 */
package com.mobile.mobile_app_for_flutter;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

public class QiakeFirebaseMessagingService extends FirebaseMessagingService {

    private static final String FCM_TOKEN_PREF_KEY = "fcm_token";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        getSharedPreferences("native_sp", MODE_PRIVATE).edit().putString(FCM_TOKEN_PREF_KEY, token).apply();
        Log.i("QiakeFCM", "FCM registration token refreshed");
    }
}
