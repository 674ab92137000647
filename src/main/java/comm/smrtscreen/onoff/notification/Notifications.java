/*
 * Creates the notification channel on API 26 and later, then builds the custom-layout notification
 * used for the foreground service. Tapping the body opens MainActivity; tapping the Disable text
 * opens it with the NotiClick extra set. The NotificationManager is fetched lazily and cached.
 */
package comm.smrtscreen.onoff.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.activitiesonoff.MainActivity;

public class Notifications extends ContextWrapper {

    private static final String CHANNEL_ID = "Screen On/Off";
    private static final String CHANNEL_NAME = "Screen On & Off Notifications";
    /**
     * Shared with startForeground through getNotificationId, so posting again replaces the
     * notification rather than adding one.
     */
    private static final int NOTIFICATION_ID = 1094;


    private NotificationManager mManager;

    public Notifications(Context base) {
        super(base);
        // On API 26 and later a notification shows only if its channel exists, so the channel is
        // created before getNotification can be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    public Notification getNotification() {


        Intent button = new Intent(this, MainActivity.class);
        button.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only this intent carries the extra, which lets MainActivity tell a Disable tap from a
        // body tap.
        button.putExtra("NotiClick", true);

        PendingIntent clickPendingIntent = PendingIntent.getActivity(this, 0, button, PendingIntent.FLAG_ONE_SHOT);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_view);

        notificationView.setTextViewText(R.id.txt_start_recording, "Disable Screen On Off Lock");
        notificationView.setTextViewText(R.id.txt_setting, "Disable");
        notificationView.setTextViewText(R.id.textView1, getResources().getString(R.string.app_name));

        // Only the Disable text gets its own PendingIntent; taps elsewhere fall through to
        // contentIntent.
        notificationView.setOnClickPendingIntent(R.id.txt_setting, clickPendingIntent);


        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setCustomContentView(notificationView)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .build();


    }


    private void createNotificationChannel() {
        NotificationChannel nChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        nChannel.setShowBadge(false);
        getNotificationManager().createNotificationChannel(nChannel);
    }


    public void clear() {
        // Cancels every notification this app posted, not just NOTIFICATION_ID.
        getNotificationManager().cancelAll();
    }


    public NotificationManager getNotificationManager() {
        // Looked up on first use and reused afterwards.
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

}
