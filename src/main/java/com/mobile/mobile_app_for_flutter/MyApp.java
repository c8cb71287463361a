/*
 * Registers the app's two notification channels when the process starts, so notifications posted
 * with these IDs have a channel on Android 8 and later.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class MyApp extends Application{

  /**
   * Notifications must be posted with these same IDs to land in the channels made below.
   */
  public static final String ONGOING_CHANNEL_ID = "qiake_notification_chanel";
  public static final String MESSAGE_CHANNEL_ID = "qiake_message_chanel";

  @Override
  public void onCreate() {
      super.onCreate();
      createNotificationChannels();
  }

  @Override
  protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
  }


  private void createNotificationChannels() {
      // Notification channels exist only from API 26, so older versions skip this method.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          return;
      }
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (notificationManager == null) {
          return;
      }
      // High importance allows message notifications to make a sound and appear as pop-ups.
      NotificationChannel messageChannel = new NotificationChannel(MESSAGE_CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH);
      messageChannel.setDescription("消息通知，请开启所有提醒，避免漏掉重要消息");
      // Creating a channel that already exists does not reset settings the user has changed.
      notificationManager.createNotificationChannel(messageChannel);

      NotificationChannel channel = new NotificationChannel(ONGOING_CHANNEL_ID, "通知服务", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("通知服务，保证后台的时候能够收到消息");
      // Clearing the sound, together with low importance, keeps the ongoing service notification
      // silent.
      channel.setSound(null, null);
      notificationManager.createNotificationChannel(channel);
  }
}
