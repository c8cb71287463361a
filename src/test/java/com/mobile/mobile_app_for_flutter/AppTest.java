/*
 * Checks that starting the app under Robolectric creates MyApp with its two notification channels,
 * and that MainActivity's three method channels all answer. It also checks one Android-side call:
 * backgroundActivity sends the task to the back.
 */
package com.mobile.mobile_app_for_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithItsNotificationChannelsAndThreeAnsweringChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message channel must be high importance and the ongoing one low importance with no
        // sound.
        NotificationChannel message = manager.getNotificationChannel(MyApp.MESSAGE_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, message.getImportance());
        NotificationChannel ongoing = manager.getNotificationChannel(MyApp.ONGOING_CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, ongoing.getImportance());
        assertNull(ongoing.getSound());

        DartSide dart = new DartSide();
        // An unknown method name must reach the handler's notImplemented on every channel; the
        // channel name doubles as the assertion message, so a failure says which channel.
        for (String channel : new String[] {DartSide.AUDIO_CHANNEL, DartSide.NOTIFICATION_CHANNEL, DartSide.ANDROID_CHANNEL}) {
            assertEquals(channel, BinaryMessenger.NOT_IMPLEMENTED, dart.call(channel, "noSuchMethod", "id", "x"));
        }
    }

    @Test
    public void backgroundActivityMovesTheTaskToTheBack() {
        DartSide dart = new DartSide();
        // The reply is the literal string with single quotes around success, not a bare success.
        assertEquals("'success'", dart.call(DartSide.ANDROID_CHANNEL, "backgroundActivity", "id", "a1"));
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack());
    }
}
