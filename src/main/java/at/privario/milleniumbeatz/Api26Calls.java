package at.privario.milleniumbeatz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Each method only forwards to a platform constructor or to startForegroundService. These
 * exist only on platform versions with notification channels, so calling them on older versions
 * fails at run time.
 */
public final class Api26Calls {
  public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
    return mainActivity.startForegroundService(intent);
  }
}
