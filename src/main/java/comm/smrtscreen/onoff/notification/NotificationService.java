/*
 * A start-only service that keeps the app in the foreground with the notification built by
 * Notifications; binding returns null.
 */
package comm.smrtscreen.onoff.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import comm.smrtscreen.onoff.LogUtil;

public class NotificationService extends Service {
    private static final String Tag = NotificationService.class.getName();
    private Notifications notifications;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e(Tag, "onStartCommand");
        // Relies on onCreate having built notifications; repeated starts post the same id again,
        // so only one notification shows.
        startForeground(notifications.getNotificationId(), notifications.getNotification());

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = new Notifications(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
