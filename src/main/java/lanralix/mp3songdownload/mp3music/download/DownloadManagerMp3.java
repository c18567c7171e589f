/*
 * Starts Mp3DownloadTask downloads and keeps each live task in a SparseArray keyed by the task's
 * id. It reduces their state to one downloading flag: a task's onStart turns the flag on, and
 * completion, failure or cancel of the last tracked task turns it off. setDownloading reports only
 * real changes to a single listener, which the service uses to enter and leave the foreground.
 */
package lanralix.mp3songdownload.mp3music.download;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;

public class DownloadManagerMp3 {
    private boolean downloading;
    private Context context;
    /**
     * Holds each task from download() until its completion, error or cancel callback;
     * cancelDownload looks ids up here, so an unknown id is ignored.
     */
    private SparseArray<Mp3DownloadTask> downloads = new SparseArray<>();
    private OnDownloadingStatusChangeListener onDownloadingStatusChangeListener;

    interface OnDownloadingStatusChangeListener {
        void onDownloadingStatusChange(boolean isDownloading);
    }

    DownloadManagerMp3(Context context) {
        this.context = context;
    }

    public void download(final String url, String dirDest, String filename) {
        Mp3DownloadTask downloadTask = new Mp3DownloadTask(context, url, dirDest, filename);
        downloadTask.setCallbacks(new Mp3DownloadTask.DownloadCallbacks() {
            @Override
            public void onStart() {
                setDownloading(true);
            }

            @Override
            public void onProgress(int progress, long total, long current) {
            }

            @Override
            public void onCompleted(File file) {
                // The task is removed first and the size checked after, so the flag drops only
                // when no task remains. For example, with two tasks running and one finishing, the
                // size is 1 and the flag stays true.
                downloads.remove(downloadTask.getId());
                if (downloads.size() == 0) {
                    setDownloading(false);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(DownloadManagerMp3.class.getName(), Log.getStackTraceString(e));
                downloads.remove(downloadTask.getId());
                if (downloads.size() == 0) {
                    setDownloading(false);
                }
            }

            @Override
            public void onCancel() {
                downloads.remove(downloadTask.getId());
                if (downloads.size() == 0) {
                    setDownloading(false);
                }
            }
        });
        // The task is registered before start(), so a callback that fires at once still finds it
        // to remove.
        downloads.append(downloadTask.getId(), downloadTask);
        downloadTask.start();
    }

    public void cancelDownload(int id) {
        Mp3DownloadTask downloadTask = downloads.get(id);
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    /**
     * Stores the value and notifies only on a change, so onStart calls from parallel tasks produce
     * a single listener call with true.
     */
    public void setDownloading(boolean downloading) {
        if (downloading != this.downloading) {
            this.downloading = downloading;
            if (onDownloadingStatusChangeListener != null) {
                onDownloadingStatusChangeListener.onDownloadingStatusChange(downloading);
            }
        }
    }

    public void setOnDownloadingStatusChangeListener(OnDownloadingStatusChangeListener onDownloadingStatusChangeListener) {
        this.onDownloadingStatusChangeListener = onDownloadingStatusChangeListener;
    }

    public boolean isDownloading() {
        return downloading;
    }

}
