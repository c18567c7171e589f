/*
 * Builds and posts download notifications on one channel. Each object owns one notification id and
 * reuses one NotificationCompat.Builder, so notifyProgress and notify overwrite the same
 * notification as a download moves from progress to its end. Static helpers create the channel,
 * build the foreground service notification, and cancel all of the app's notifications. init must
 * run before posting, since on Android 8 and later a notification on a missing channel is not
 * shown.
 */
package lanralix.mp3songdownload.mp3music.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import lanralix.mp3songdownload.mp3music.NotificationUtil;
import lanralix.mp3songdownload.mp3music.R;

public class MP3DownloadNotification {
    /**
     * FLAG_UPDATE_CURRENT makes a repeated getActivity call with the same request code replace the
     * extras of the existing PendingIntent instead of keeping the old ones.
     */
    int pendingIntentFlags;
    public static final String NOTIFICATION_CHANNEL_ID = "Downloading";
    public static final String NOTIFICATION_GROUP_ID = "DownloadingGroup";
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManagerCompat;
    private Context context;
    private int notificationId;

    public MP3DownloadNotification(Context context, int notificationId) {
        this.pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        this.builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        this.notificationManagerCompat = NotificationManagerCompat.from(context);
        this.context = context;
        this.notificationId = notificationId;
    }

    /**
     * progress is read on a fixed scale of 100, so 42 draws the bar 42% full; with indeterminate
     * set to true, an animated bar is shown instead. Alerting only once keeps repeated updates
     * silent, and ongoing keeps the user from swiping the notification away.
     */
    public void notifyProgress(String title, String description, int progress, boolean indeterminate, final Intent intent) {
        builder.setContentTitle(title)
                .setContentIntent(getPendingIntent(intent, notificationId))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, progress, indeterminate);
        // From Android 7 the description goes into the header subtext; earlier versions show it as
        // body text. Each branch nulls the other field because the reused builder keeps values
        // from earlier calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(NOTIFICATION_GROUP_ID);
            builder.setSubText(description);
            builder.setContentText(null);
        } else {
            builder.setContentText(description);
            builder.setSubText(null);
        }
        notificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * Turns the same notification into a finished one: setProgress(0, 0, false) removes the bar
     * left by notifyProgress, and ongoing is turned off so the notification can be dismissed.
     */
    public void notify(String title, String description, String subText, Intent intent) {
        builder.setContentTitle(title)
                .setContentText(description)
                .setSubText(subText)
                .setOngoing(false)
                .setContentIntent(getPendingIntent(intent, notificationId))
                .setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup(NOTIFICATION_GROUP_ID);
        }
        notificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * The notification id doubles as the request code, so each notification gets its own
     * PendingIntent; a null intent leaves the notification with no tap action.
     */
    @Nullable
    private PendingIntent getPendingIntent(Intent intent, int rc) {
        if (intent != null) {
            return PendingIntent.getActivity(context, rc, intent, pendingIntentFlags);
        }
        return null;
    }

    public void cancel() {
        notificationManagerCompat.cancel(notificationId);
    }

    public static void cancelAll(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static Notification getForegroundNotification(Context context, String message) {
        String title = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MP3DownloadNotification.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(message);
            builder.setContentText(null);
        } else {
            builder.setContentTitle(title);
            builder.setContentText(message);
        }
        return builder.build();
    }

    public static void init(Context context) {
        NotificationUtil.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    /**
     * Every startForeground call uses this fixed id, so each call replaces the one foreground
     * notification instead of adding another.
     */
    public static int getForegroundNotificationId() {
        return -11;
    }
}
