/*
 * Builds status bar notifications for playback on a single reusable NotificationCompat.Builder
 * tied to one channel and one id. The constructor also creates the channel with low importance.
 * notificationProgress and notification return a built Notification without posting it, and cancel
 * removes whatever is posted under the id. The builder is shared, so each method resets the fields
 * the other one sets: progress, sub text and alert-once.
 */
package lanralix.mp3songdownload.mp3music.audioplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import lanralix.mp3songdownload.mp3music.NotificationUtil;

public class Mp3Notification {

    private static final String NOTIFICATION_GROUP_ID = "MusicDownloader:Playing";
    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Used as the id for cancel and as the request code of the content PendingIntent.
     */
    private int notificationId;

    public Mp3Notification(Context context, String channelId, int notificationId, int iconId){
        this.context = context;
        this.notificationId = notificationId;
        mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconId)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManagerCompat = NotificationManagerCompat.from(context);

        NotificationUtil.createNotificationChannel(context, channelId, NotificationManagerCompat.IMPORTANCE_LOW);
    }

    /**
     * Progress is out of 100 and is ignored when indeterminate is set. Alert-once keeps repeated
     * updates from alerting again. On API 24 and up the text goes into the sub text and the
     * content text is cleared; below that it is the content text.
     */
    public Notification notificationProgress(String title, String text, int progress, boolean indeterminate, Intent intent){

        mBuilder.setContentTitle(title) // title for notification
                .setContentIntent(getPendingIntent(intent)) // set intent
                .setOnlyAlertOnce(true) // only alert once
                .setOngoing(false)
                .setProgress(100, progress, indeterminate);// progress bar

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
            mBuilder.setSubText(text);
            mBuilder.setContentText(null);
        }else{
            mBuilder.setContentText(text);
            mBuilder.setSubText(null);
        }
        return mBuilder.build();
    }

    /**
     * setProgress(0, 0, false) removes a bar left by notificationProgress. Alert-once is turned
     * off, so this notification may alert again.
     */
    public Notification notification(String title, String text, String subText, Intent intent){
        mBuilder.setContentTitle(title) // title for notification
                .setOngoing(false)
                .setContentText(text) // message for notification
                .setSubText(subText)
                .setContentIntent(getPendingIntent(intent)) // set intent
                .setProgress(0, 0, false)
                .setOnlyAlertOnce(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mBuilder.setGroup(NOTIFICATION_GROUP_ID);
        }
        return mBuilder.build();
    }

    /**
     * A null intent gives no content intent, so a tap does nothing. With the same request code
     * each time, FLAG_UPDATE_CURRENT puts the newest intent's extras into the existing
     * PendingIntent.
     */
    private PendingIntent getPendingIntent(Intent intent){
        PendingIntent pendingIntent = null;
        if(intent != null){
            pendingIntent = PendingIntent.getActivity(context,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    public void cancel(){
        // Removes only what is posted under this id; built Notification objects are not affected.
        notificationManagerCompat.cancel(notificationId);
    }

}
