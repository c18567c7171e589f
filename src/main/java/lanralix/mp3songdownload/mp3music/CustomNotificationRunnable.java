/*
 * Holds the fields of one push message, so FireMsgService can post it to the main looper and build
 * that message's notification there.
 */
package lanralix.mp3songdownload.mp3music;

import android.os.Build;

/**
 * Runnable that carries one message's notification fields to FireMsgService.customNotification.
 */
final class CustomNotificationRunnable implements Runnable {

    final FireMsgService fireMsgService;
    final String iconURL;
    final String title;
    final String shortDesc;
    final String longDesc;
    final String feature;
    final String appURL;
    /**
     * Used as the notification id and as the PendingIntent request code, so each message keeps its
     * own tap action.
     */
    final int notificationID;

    CustomNotificationRunnable(FireMsgService service, String iconURL, String title, String shortDesc, String longDesc, String feature, String appURL, int notificationID) {
        this.fireMsgService = service;
        this.iconURL = iconURL;
        this.title = title;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        this.feature = feature;
        this.appURL = appURL;
        this.notificationID = notificationID;
    }

    public final void run() {
        // On API levels below 26, run does nothing and no notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.fireMsgService.customNotification(this.iconURL, this.title, this.shortDesc, this.longDesc, this.feature, this.appURL, this.notificationID);
        }

    }
}
