/*
 * Drives the notification channel as the Dart side would and checks the Android effects. It checks
 * which notifications are posted and where tapping them leads. It also checks the log written to
 * the cache, the battery-optimization request and how the FCM token is fetched, kept and
 * forgotten. Each test gets a fresh Robolectric application, so the notification list, the
 * native_sp preferences and the cache directory start empty. Permissions and Play services are set
 * up on the shadows before the DartSide is built, which creates MainActivity.
 */
package com.mobile.mobile_app_for_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushPlugTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lists every notification the plug-in posted and can look one up by its id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * The same preferences the plug-in uses to keep the FCM token under the key fcm_token.
     */
    private final SharedPreferences nativeSp = app.getSharedPreferences("native_sp", Context.MODE_PRIVATE);

    private DartSide startWithNotificationPermission() {
        // Without this grant the plug-in posts nothing and asks for the permission instead, as the
        // second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return new DartSide();
    }

    @Test
    public void showNotificationPostsItAndLogsTheContent() throws Exception {
        DartSide dart = startWithNotificationPermission();
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showNotification", "id", "n1", "title", "Hello", "content", "a message");

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(MyApp.MESSAGE_CHANNEL_ID, notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and the month is not zero-padded, so the
        // fourth month gives a name ending in 4log.txt.
        File log = new File(app.getCacheDir(), now.get(Calendar.YEAR) + "" + (now.get(Calendar.MONTH) + 1) + "log.txt");
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // matches needs the whole file to be this one line, so the call must log exactly once: the
        // content, then a yyyy-MM-dd HH:mm:ss timestamp and a newline.
        assertTrue(logged, logged.matches("from native a message \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"));
    }

    @Test
    public void withoutPermissionShowNotificationRequestsItAndPostsNothing() {
        DartSide dart = new DartSide();
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showNotification", "id", "n2", "title", "Hello", "content", "dropped");
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showOngoingNotification", "id", "n2");

        // Both calls ran without the grant, and the last permission requested from the activity
        // must be POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, notifications.size());
    }

    @Test
    public void tappingANotificationOpensMainActivity() throws Exception {
        DartSide dart = startWithNotificationPermission();
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showNotification", "id", "n3", "title", "Hello", "content", "tap me");
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showOngoingNotification", "id", "n3");

        assertEquals(2, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
            // Fires the tap's PendingIntent; idling the main looper runs any posted work before
            // the next started activity is read.
            notification.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // The intent must carry FLAG_ACTIVITY_NEW_TASK as well as naming MainActivity.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void cancelAllNotificationKeepsTheOngoingOne() {
        DartSide dart = startWithNotificationPermission();
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showNotification", "id", "n4", "title", "One", "content", "1");
        // Same id and a second message: the count of 3 shows each message gets its own
        // notification, not a replacement.
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showNotification", "id", "n4", "title", "Two", "content", "2");
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showOngoingNotification", "id", "n4");
        assertEquals(3, notifications.size());

        dart.call(DartSide.NOTIFICATION_CHANNEL, "cancelAllNotification", "id", "n4");
        assertEquals(1, notifications.size());
        // Id 101 is the ongoing notification, which cancelAllNotification leaves in place.
        assertNotNull(notifications.getNotification(101));
    }

    @Test
    public void ongoingNotificationShowsAndCancels() {
        DartSide dart = startWithNotificationPermission();
        dart.call(DartSide.NOTIFICATION_CHANNEL, "showOngoingNotification", "id", "n5");
        Notification ongoing = notifications.getNotification(101);
        assertEquals(MyApp.ONGOING_CHANNEL_ID, ongoing.getChannelId());
        // The ongoing notification must carry FLAG_ONGOING_EVENT and its fixed text.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("服务运行中", ongoing.extras.getString(Notification.EXTRA_TEXT));

        dart.call(DartSide.NOTIFICATION_CHANNEL, "cancelOngoingNotification", "id", "n5");
        assertNull(notifications.getNotification(101));
    }

    @Test
    public void batteryPermissionIsReportedAndRequestedOnlyWhenMissing() {
        DartSide dart = startWithNotificationPermission();
        // A fresh Robolectric PowerManager does not ignore optimizations for the app, so the first
        // answer is false.
        assertEquals(false, dart.call(DartSide.NOTIFICATION_CHANNEL, "isBatteryPermissionGrant", "id", "b1"));
        dart.call(DartSide.NOTIFICATION_CHANNEL, "requestBatteryPermission", "id", "b1");
        Intent request = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The settings intent names the package in a package: data URI.
        assertEquals("package:io.qiake.agent", request.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, dart.call(DartSide.NOTIFICATION_CHANNEL, "isBatteryPermissionGrant", "id", "b1"));
        dart.call(DartSide.NOTIFICATION_CHANNEL, "requestBatteryPermission", "id", "b1");
        // Once optimizations are ignored, the request starts no activity at all.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }

    @Test
    public void getRegIdDeliversTheFcmTokenAndKeepsIt() {
        // An installed, enabled com.google.android.gms package is what makes Play services count
        // as available; the test without it gets the failure reply.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        DartSide dart = new DartSide();

        // null rather than NO_REPLY shows the handler answered success(null) at once. The token
        // arrives later as an onGetRegId message, because the Task stub posts its listener to the
        // main looper and received idles that looper.
        assertNull(dart.call(DartSide.NOTIFICATION_CHANNEL, "getRegId", "id", "g1"));
        Map<String, Object> reply = dart.received("onGetRegId").get(0);
        assertEquals("g1", reply.get("id"));
        assertEquals("success", reply.get("result"));
        assertEquals("fcm", reply.get("platformName"));
        String token = (String) reply.get("regId");
        assertFalse(token.isEmpty());
        // The token delivered to Dart is also the one saved in native_sp.
        assertEquals(token, nativeSp.getString("fcm_token", null));
    }

    @Test
    public void resetPushPlatformForgetsTheToken() {
        nativeSp.edit().putString("fcm_token", "kept-token").apply();
        new DartSide().call(DartSide.NOTIFICATION_CHANNEL, "resetPushPlatform", "id", "g3");
        // The token is removed, not just set to an empty value.
        assertFalse(nativeSp.contains("fcm_token"));
    }

    @Test
    public void getRegIdWithoutPlayServicesFails() {
        DartSide dart = new DartSide();
        assertNull(dart.call(DartSide.NOTIFICATION_CHANNEL, "getRegId", "id", "g2"));
        Map<String, Object> reply = dart.received("onGetRegId").get(0);
        assertEquals("fail", reply.get("result"));
        // On failure regId is an empty string, and the reason names the missing Play services.
        assertEquals("", reply.get("regId"));
        assertEquals("google_play_services_unavailable", reply.get("reason"));
        assertFalse(nativeSp.contains("fcm_token"));
    }

    @Test
    public void messagingServiceKeepsARefreshedToken() {
        // setupService creates the service; a refreshed token goes straight into native_sp, with
        // no Dart side involved.
        Robolectric.setupService(QiakeFirebaseMessagingService.class).onNewToken("refreshed-token");
        assertEquals("refreshed-token", nativeSp.getString("fcm_token", null));
    }
}
