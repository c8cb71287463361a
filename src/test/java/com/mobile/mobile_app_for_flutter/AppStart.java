package com.mobile.mobile_app_for_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does (MyApp from the manifest, then MainActivity) and
 * plays the Dart side's first calls, printing what comes back. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        DartSide dart = new DartSide();
        System.out.println("activity: " + dart.activity.getClass().getName());
        // Arguments go as key, value pairs, so "id", "start" is one entry and "maxRecordDuration",
        // 60 another.
        print(dart, DartSide.AUDIO_CHANNEL, "init", "id", "start", "maxRecordDuration", 60);
        print(dart, DartSide.NOTIFICATION_CHANNEL, "isBatteryPermissionGrant");
        print(dart, DartSide.NOTIFICATION_CHANNEL, "getRegId", "id", "start");
        print(dart, DartSide.ANDROID_CHANNEL, "backgroundActivity");
        // Runs what was posted to the main thread, such as the getRegId reply, so the loop below
        // can print it.
        shadowOf(Looper.getMainLooper()).idle();
        for (BinaryMessenger.Message message : dart.messenger.received) {
            System.out.println("Dart received: " + message);
        }
    }

    private static void print(DartSide dart, String channel, String method, Object... keysAndValues) {
        System.out.println(channel + " " + method + " -> " + dart.call(channel, method, keysAndValues));
    }
}
