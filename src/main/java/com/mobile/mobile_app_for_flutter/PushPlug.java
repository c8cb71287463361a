/*
 * Bridges a Flutter method channel to Android notifications, battery-optimization settings and
 * Firebase Cloud Messaging tokens. register must run first: it stores the activity, asks for
 * notification permission on Android 13+, registers a broadcast receiver and installs a handler
 * that dispatches each channel call by method name. The handler seeds a reply map with the
 * caller's id, and the token request fills in that map and sends it back later through
 * "onGetRegId". Message notifications get random IDs kept in a set so they can be cancelled
 * together, while the ongoing notification always uses ID 101.
 */
package com.mobile.mobile_app_for_flutter;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PushPlug {

    private static final String CHANNEL = "flutter_notification_tool_channel";
    private static final String FCM_TOKEN_PREF_KEY = "fcm_token";
    private static final String FCM_PLATFORM = "fcm";
    private static final int REQUEST_POST_NOTIFICATIONS = 1001;
    /**
     * Set by register and read by every channel branch and by the token lookup, which reports
     * activity_not_ready while it is still null.
     */
    private Activity activity;
    private MethodChannel methodChannel;
    public static final String ACTION_ONGOING_CLICK = "ACTION_ONGOING_CLICK";
    public static final String ACTION_NOTIFICATION_CLICK = "ACTION_NOTIFICATION_CLICK";
    /**
     * IDs of the message notifications posted by showNotification, read back by
     * cancelAllNotification; the ongoing notification's ID 101 is not stored here.
     */
    private Set<Integer> notificationIdSet = new ArraySet<>();

    public void register(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        // Asks for the Android 13+ notification permission at registration so that later show
        // calls are more likely to find it granted; the return value is ignored here.
        ensureNotificationPermission();
        NotificationReceiver notificationReceiver  = new NotificationReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(ACTION_ONGOING_CLICK);
        filter.addAction(ACTION_NOTIFICATION_CLICK);
        // Registered on the Application context rather than on the activity itself, so the
        // registration belongs to the application, not to this activity.
        activity.getApplication().registerReceiver(notificationReceiver, filter);

        methodChannel = new MethodChannel(messenger, CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {
            // Every call gets a map seeded with the caller's id and a success result; only the
            // getRegId path sends it, and the token callbacks overwrite result and add regId.
            String id = call.argument("id");
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("result", "success");
            switch (call.method) {
                case "cancelAllNotification":
                    cancelAllNotification(activity.getApplicationContext());
                    break;
                case "getRegId":
                    // The token is delivered asynchronously via "onGetRegId"
                    getFirebaseRegistrationToken(map);
                    result.success(null);
                    break;
                case "isBatteryPermissionGrant":
                    // Starts as true, so devices below Android 6, which have no battery
                    // optimization, and lookups that throw both report as granted.
                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            granted = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                        } catch (Exception e) {
                            Toast.makeText(activity, "电池白名单开启失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    result.success(granted);
                    break;
                case "requestBatteryPermission":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            // The system exemption prompt opens only when the app is not already
                            // exempt, so repeating this call does nothing once it is granted.
                            if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                                Intent intent  = new Intent(
                                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:"+activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            Toast.makeText(activity, "电池白名单开启失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "showNotification":
                    // When the permission is missing, the request is started and this notification
                    // is dropped, not queued; the caller has to show it again after the user
                    // grants permission.
                    if (!ensureNotificationPermission()) {
                        break;
                    }
                    String title = call.argument("title");
                    String content = call.argument("content");
                    LogUtils.w(activity, "from native " + content);
                    showNotification(activity.getApplicationContext(), title, content);
                    break;
                case "showOngoingNotification":
                    if (!ensureNotificationPermission()) {
                        break;
                    }
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelID = MyApp.ONGOING_CHANNEL_ID;
                    // Only read on Android 8+, where the channel is created; below that the
                    // channel stays null and is never registered.
                    int channelImportance = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        channelImportance = NotificationManager.IMPORTANCE_LOW;
                    }
                    NotificationChannel notificationChannel = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationChannel = new NotificationChannel(
                                channelID, "通知服务", channelImportance);
                        notificationChannel.setDescription("通知服务，保证后台的时候能够收到消息");
                        notificationChannel.setSound(null, null);
                    }
                    // A tap starts MainActivity itself: Android 12+ blocks activity starts from a
                    // receiver that a notification tap reached.
                    Intent notificationIntent = new Intent(ACTION_ONGOING_CLICK, null, activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 is also used for message notifications; the two
                    // PendingIntents stay distinct because their intents carry different actions.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            activity.getApplicationContext(),
                            0,
                            notificationIntent,
                            this.notificationPendingIntentFlags());
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                            activity.getApplicationContext(), channelID);
                    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("")
                            .setContentText("服务运行中")
                            .setAutoCancel(false)
                            .setSound(null)
                            .setLocalOnly(true)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        manager.createNotificationChannel(notificationChannel);
                    }
                    // The fixed ID 101 means showing again replaces the existing ongoing
                    // notification, and cancelOngoingNotification removes it by the same ID.
                    manager.notify(101, notificationBuilder.build());
                    break;
                case "cancelOngoingNotification":
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(101);
                    break;
                default:
                    // resetPushPlatform removes the token cached by getRegId and by the messaging
                    // service, so no stored token remains until a new one is written.
                    if (TextUtils.equals(call.method, "resetPushPlatform")) {
                        activity.getSharedPreferences("native_sp", Context.MODE_PRIVATE).edit().remove(FCM_TOKEN_PREF_KEY).apply();
                    } else {
                        result.notImplemented();
                    }

            }
        });
    }

    /**
     * Runs its checks in order: activity present, Google Play Services package enabled, a
     * FirebaseApp initialized. The first failure reports through onGetRegId and stops. Only then
     * is the token requested; the listener runs later, caches the token in native_sp and sends it
     * with a success result.
     */
    private void getFirebaseRegistrationToken(Map<String, Object> map) {
        map.put("platformName", FCM_PLATFORM);
        if (activity == null) {
            notifyRegistrationFailure(map, "activity_not_ready");
            return;
        }
        Context context = activity.getApplicationContext();
        if (!isGooglePlayServicesPackageAvailable(context)) {
            notifyRegistrationFailure(map, "google_play_services_unavailable");
            return;
        }
        try {
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
            if (firebaseApps.isEmpty()) {
                notifyRegistrationFailure(map, "firebase_not_configured");
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            notifyRegistrationFailure(map, firebaseFailureReason("firebase_init_failed", e));
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    notifyRegistrationFailure(
                            map,
                            firebaseFailureReason("token_request_failed", task.getException()));
                    return;
                }
                String token = task.getResult();
                // A null or blank token, such as one made only of spaces, is reported as
                // empty_token and is not cached.
                if (token == null || token.trim().isEmpty()) {
                    notifyRegistrationFailure(map, "empty_token");
                    return;
                }
                // The token is cached before the Dart side is told, under the same key that
                // QiakeFirebaseMessagingService updates when the token is refreshed.
                context.getSharedPreferences("native_sp", Context.MODE_PRIVATE)
                        .edit()
                        .putString(FCM_TOKEN_PREF_KEY, token)
                        .apply();
                map.put("result", "success");
                map.put("regId", token);
                methodChannel.invokeMethod("onGetRegId", map);
            });
        } catch (RuntimeException | LinkageError e) {
            notifyRegistrationFailure(
                    map,
                    firebaseFailureReason("token_request_start_failed", e));
        }
    }

    /**
     * Checks only that the Google Play Services package is installed and enabled, not its version;
     * a missing package or any runtime error from the lookup counts as unavailable.
     */
    private boolean isGooglePlayServicesPackageAvailable(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Android 13 adds the ApplicationInfoFlags overload; older versions use the int-flags
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return packageManager.getApplicationInfo(
                        "com.google.android.gms",
                        PackageManager.ApplicationInfoFlags.of(0)).enabled;
            }
            return packageManager.getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            Log.w("PushPlug", "Unable to check Google Play Services package", e);
            return false;
        }
    }

    /**
     * Returns the fallback when there is no throwable, otherwise its non-blank message, otherwise
     * its simple class name. For example, an IllegalStateException with a null message yields
     * "IllegalStateException", and a failed task with no exception yields token_request_failed.
     */
    private String firebaseFailureReason(String fallback, Throwable throwable) {
        if (throwable == null) {
            return fallback;
        }
        String message = throwable.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message;
        }
        return throwable.getClass().getSimpleName();
    }

    /**
     * Marks the map as failed with an empty regId, so the Dart side always finds the regId and
     * reason keys; a null reason becomes an empty string. The send is skipped while the channel
     * does not exist yet, but the warning is still logged.
     */
    private void notifyRegistrationFailure(Map<String, Object> map, String reason) {
        map.put("result", "fail");
        map.put("regId", "");
        map.put("reason", reason == null ? "" : reason);
        if (methodChannel != null) {
            methodChannel.invokeMethod("onGetRegId", map);
        }
        Log.w("PushPlug", "FCM registration token unavailable: " + reason);
    }

    /**
     * Returns true when no activity is set, on Android below 13 where posting needs no runtime
     * permission, or when the permission is already granted. Otherwise it starts the system
     * request with code 1001 and returns false at once, without waiting for the user's answer.
     */
    private boolean ensureNotificationPermission() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(
                activity,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_POST_NOTIFICATIONS);
        return false;
    }

    /**
     * FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras;
     * FLAG_IMMUTABLE, added from Android 6, is mandatory for PendingIntents on Android 12 and
     * later.
     */
    private int notificationPendingIntentFlags() {
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return pendingIntentFlags;
    }

    /**
     * 展示推送消息的通知栏
     */
    private void showNotification(Context context, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelID = MyApp.MESSAGE_CHANNEL_ID;
        int channelImportance = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The importance only takes effect on Android 8+, where it becomes the importance of
            // the message channel.
            channelImportance = NotificationManager.IMPORTANCE_MAX;
        }
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(channelID, "消息通知", channelImportance);
            notificationChannel.setDescription("消息通知，请开启所有提醒，避免漏掉重要消息");
        }
        Intent notificationIntent = new Intent(ACTION_NOTIFICATION_CLICK, null, context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                this.notificationPendingIntentFlags());
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not change its importance or sound,
            // so new values for these settings only apply where the channel does not exist yet.
            manager.createNotificationChannel(notificationChannel);
        }
        // nextInt(Integer.MAX_VALUE - 200) returns 0 to 2147483446, so adding 200 gives IDs 200 to
        // 2147483646, always above the ongoing ID 101. If an ID repeats, the new message replaces
        // the earlier one and the set keeps a single entry.
        int id = new Random().nextInt(Integer.MAX_VALUE - 200) + 200;
        notificationIdSet.add(id);
        manager.notify(id, notificationBuilder.build());
    }

    /**
     * 取消所有通知栏
     */
    private void cancelAllNotification(Context context) {
        // Cancels only the IDs recorded by this instance's showNotification; the ongoing
        // notification 101 stays, and so do notifications posted elsewhere.
        Iterator<Integer> iterator = notificationIdSet.iterator();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        while (iterator.hasNext()) {
            manager.cancel(iterator.next());
        }
    }

    /**
     * Both click actions just bring MainActivity forward. NEW_TASK is required because the start
     * comes from a non-activity context. ACTION_CLOSE_SYSTEM_DIALOGS is received but ignored.
     * Notification taps do not come here: their PendingIntents start MainActivity directly.
     */
    class NotificationReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, PushPlug.ACTION_ONGOING_CLICK) || TextUtils.equals(action, PushPlug.ACTION_NOTIFICATION_CLICK)) {
                Intent activityIntent = new Intent(context, MainActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }
    }
}
