package at.privario.milleniumbeatz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Each m overload only forwards to a platform constructor or to startForegroundService. These
 * exist only on platform versions with notification channels, so calling them on older versions
 * fails at run time.
 */
public final class Api26Calls {
  public static /* synthetic */ Notification.Builder m(Context context, String str) {
    return new Notification.Builder(context, str);
  }

  public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
    return new NotificationChannel(str, charSequence, i);
  }

  public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
    return mainActivity.startForegroundService(intent);
  }
}
