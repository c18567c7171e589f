/*
 * onMessageReceived reads six data keys, makes an id from the clock and posts a
 * CustomNotificationRunnable to the main thread. That runnable calls customNotification on API 26
 * and later. customNotification makes sure the channel exists, then starts a thread that fetches
 * both images one after the other. The thread then builds the notification and posts it. Any key
 * missing from the message becomes a null field, and the code below handles that null.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Turns a push message's data into a notification: title, short text, long text when expanded,
 * icon and feature images from their addresses, and the app address opened on a tap.
 */
public class FireMsgService extends FirebaseMessagingService {

    /**
     * Also used as the channel's visible name, since NotificationUtil passes the id as the name.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Messages";

    /**
     * Applies to both connect and read, so each image can take up to about 20 s. The two images
     * are fetched one after the other.
     */
    private static final int IMAGE_TIMEOUT = 10000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A key that is absent returns null, e.g. a message without "feature" gets no big picture.
        Map<String, String> data = remoteMessage.getData();
        // Each message gets its own id, so a new one does not replace the last.
        int notificationID = (int) System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(new CustomNotificationRunnable(this,
                data.get("icon"), data.get("title"), data.get("short_desc"), data.get("long_desc"),
                data.get("feature"), data.get("app_url"), notificationID));
    }

    /**
     * The images are fetched on a thread of their own; the notification is posted without the
     * ones that cannot be fetched.
     */
    public void customNotification(final String iconURL, final String title, final String shortDesc, final String longDesc, final String feature, final String appURL, final int notificationID) {
        final Context context = getApplicationContext();
        // Created before the worker thread starts, so the channel exists before notify is called.
        NotificationUtil.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetches run here because network access on the main thread throws
                // NetworkOnMainThreadException.
                Bitmap icon = fetchImage(iconURL);
                Bitmap featureImage = fetchImage(feature);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_push_message)
                        .setContentTitle(title)
                        .setContentText(shortDesc)
                        .setAutoCancel(true);
                if (icon != null) {
                    builder.setLargeIcon(icon);
                }
                // With a feature image, the long text becomes the picture's summary; without one,
                // it is shown as expanded text.
                if (featureImage != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(featureImage).setSummaryText(longDesc));
                } else {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longDesc));
                }
                // With no app address, the notification gets no content intent, so a tap only
                // dismisses it.
                if (appURL != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURL));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_UPDATE_CURRENT with a distinct request code per message keeps one
                    // notification's address from overwriting another's.
                    builder.setContentIntent(PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                NotificationManagerCompat.from(context).notify(notificationID, builder.build());
            }
        }).start();
    }

    /**
     * Returns null for a null or empty address and for any exception. It also returns null when
     * decodeStream cannot decode the data.
     */
    private static Bitmap fetchImage(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT);
            connection.setReadTimeout(IMAGE_TIMEOUT);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even when decoding throws; disconnect in the outer finally
                // then frees the connection.
                in.close();
            }
        } catch (Exception e) {
            Log.w(FireMsgService.class.getName(), "Cannot fetch " + address + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
