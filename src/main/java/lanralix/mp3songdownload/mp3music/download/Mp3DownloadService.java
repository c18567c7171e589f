/*
 * Runs downloads in a started Service driven by intents. onStartCommand reads an action extra and
 * either starts a download or cancels one by id through DownloadManagerMp3. The manager's status
 * listener moves the service into the foreground with a partial wake lock while any download runs.
 * When none remain, it changes the notification text and starts a 5000 ms timer that releases the
 * lock, leaves the foreground and stops the service. Binding is not supported.
 */
package lanralix.mp3songdownload.mp3music.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import lanralix.mp3songdownload.mp3music.DelayTask;
import lanralix.mp3songdownload.mp3music.R;

public class Mp3DownloadService extends Service {

    public static final String
            DS_ACTION = "ds_action",
            DS_AUDIO_ID = "ds_url",
            DS_TITLE = "ds_filename",
            DS_DEST_DIR = "ds_dest_dir",
            DS_DOWNLOAD_ID = "ds_download_id";

    private static final String WAKELOCK_TAG = "MusicDownloader:Mp3DownloadService";

    private DownloadManagerMp3 downloadManagerMp3;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private DelayTask stopTimer;

    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "action_cancel_download";

    @Override
    public void onCreate() {
        super.onCreate();
        MP3DownloadNotification.init(this);
        downloadManagerMp3 = new DownloadManagerMp3(this);
        stopTimer = stopTimer();

        downloadManagerMp3.setOnDownloadingStatusChangeListener(new DownloadManagerMp3.OnDownloadingStatusChangeListener() {
            @Override
            public void onDownloadingStatusChange(boolean isDownloading) {
                if (isDownloading) {
                    // A download that starts during the stop delay cancels the pending shutdown
                    // before the lock and foreground state are taken again.
                    stopTimer.cancel();

                    acquireWakeLock();

                    startForeground(
                            MP3DownloadNotification.getForegroundNotificationId(),
                            MP3DownloadNotification.getForegroundNotification(
                                    Mp3DownloadService.this,
                                    getString(R.string.downloading)));

                } else {
                    // startForeground is called again with the same id, which changes the
                    // notification text in place while the service waits out the delay.
                    startForeground(
                            MP3DownloadNotification.getForegroundNotificationId(),
                            MP3DownloadNotification.getForegroundNotification(
                                    Mp3DownloadService.this,
                                    getString(R.string.end_of_download)));
                    stopTimer.start();
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or with any other action, does nothing; a missing download
        // id defaults to 0.
        if (intent != null) {
            String
                    action = intent.getStringExtra(DS_ACTION),
                    url = intent.getStringExtra(DS_AUDIO_ID),
                    filename = intent.getStringExtra(DS_TITLE),
                    dirDest = intent.getStringExtra(DS_DEST_DIR);
            int downloadId = intent.getIntExtra(DS_DOWNLOAD_ID, 0);
            if (action != null) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    downloadManagerMp3.download(url, dirDest, filename);
                } else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                    downloadManagerMp3.cancelDownload(downloadId);
                }
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // When no download is running, the timer has already released the lock and left the
        // foreground, so this cleanup is needed only when the service is destroyed mid-download.
        if (downloadManagerMp3.isDownloading()) {
            releaseWakelock();
            MP3DownloadNotification.cancelAll(this);
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * The lock is created once and acquired only if it is not held, because wake locks are
     * reference-counted by default and a second acquire would need a second release.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Creating the lock when it is null lets isHeld be called without a null check; a fresh lock
     * is not held, so nothing is released.
     */
    private void releaseWakelock() {
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The runnable drops the wake lock, then removes the foreground notification, then stops the
     * service.
     */
    private DelayTask stopTimer() {
        return new DelayTask(new Runnable() {
            @Override
            public void run() {
                releaseWakelock();
                stopForeground(true);
                stopSelf();
            }
        }, 5000L);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
