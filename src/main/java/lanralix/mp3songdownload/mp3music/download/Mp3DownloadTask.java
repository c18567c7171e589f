/*
 * Downloads one audio track into a file under a given folder, reporting progress through optional
 * callbacks and a notification. The constructor reads the format preference, picks the extension
 * and target file, derives a temporary file next to it and reserves a numeric id. start() marks
 * the task ongoing and asks a connector for the stream URL; on success tryDownload() streams the
 * body on a new thread into the temporary file and onComplete() renames it to the target. The
 * volatile status is shared between that thread, the connector listener and cancel(), and each of
 * onComplete, onCancel and onError stops the progress updater and replaces the progress
 * notification. Callbacks must be set before start() to receive onStart.
 */
package lanralix.mp3songdownload.mp3music.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import lanralix.mp3songdownload.mp3music.DelayTask;
import lanralix.mp3songdownload.mp3music.FileUtil;
import lanralix.mp3songdownload.mp3music.IntentUtil;
import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.RepeatTask;
import lanralix.mp3songdownload.mp3music.ToastCompat;
import lanralix.mp3songdownload.mp3music.Util;
import lanralix.mp3songdownload.mp3music.connect.AudioConnector;
import lanralix.mp3songdownload.mp3music.connect.MP3AudioConnector;
import lanralix.mp3songdownload.mp3music.connect.OPUSAudioConnector;
import lanralix.mp3songdownload.mp3music.view.CancelDownloadMp3;
import lanralix.mp3songdownload.mp3music.view.PlayerPage;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class Mp3DownloadTask {

    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_CREATED = 4;
    public static final int STATUS_COMPLETED = 5;

    /**
     * Read by the download thread and the progress runnable while cancel() writes it from another
     * thread, so it is volatile; the loop in inputStreamToFile polls it to abort.
     */
    private volatile int status;
    private int id;

    private Context context;
    private SharedPreferences preferences;

    private String audioId;
    private File finalFile;
    private File tempFile;

    private String ext;
    private int progress;
    /**
     * Counters written by the download thread and read by the progress runnable; reset to zero at
     * the start of each tryDownload().
     */
    private long downloaded;
    private long total;
    private String url;

    private RepeatTask progressUpdater;
    private DownloadCallbacks callbacks;

    private MP3DownloadNotification downloadNotification;

    private String downloadFormat;

    interface DownloadCallbacks {

        void onStart();

        void onProgress(int progress, long downloaded, long total);

        void onCompleted(File audio);

        void onCancel();

        void onError(Exception e);

    }

    public Mp3DownloadTask(Context context, String audioId, String downloadPath, String audioTitle) {
        this.context = context;
        this.audioId = audioId;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        downloadFormat = preferences.getString(context.getString(R.string.pref_key_download_format), "MP3");

        // Any format value other than the three listed leaves ext null, which then becomes part of
        // the file name below.
        if(downloadFormat.equals("M4A"))
          ext = "m4a";
        else if(downloadFormat.equals("MP3"))
          ext = "mp3";
        else if(downloadFormat.equals("OPUS"))
          ext = "opus";

        String fileName = FileUtil.parseToFilename(audioTitle);

        this.finalFile = FileUtil.getNotExistFile(new File(downloadPath, fileName + "." + ext));

        String parent = this.finalFile.getParent();
        String filename = this.finalFile.getName();
        // The temporary file is the final name plus ".temp", e.g. "song.mp3" gives
        // "song.mp3.temp"; any leftover from an earlier run is deleted first.
        this.tempFile = new File(parent, filename + ".temp");
        this.tempFile.delete();

        this.progressUpdater = new RepeatTask(new Runnable() {
            @Override
            public void run() {
                // Reports only while ongoing, so a tick that arrives after a cancel, error or
                // completion does not redraw the progress notification.
                if (Mp3DownloadTask.this.status == STATUS_ONGOING)
                    onProgress(progress, downloaded, total);
                }
        }, 0, 1000);

        // Drawn from a persisted counter so each task gets a distinct notification id, which the
        // cancel intent also carries.
        this.id = generateDownloadId(context);

        this.status = STATUS_CREATED;
    }

    public void start() {
        // Sets status to ongoing before the connector runs; the listener below drops its result if
        // status has changed by then, which is how a cancel during URL lookup is honoured.
        onStart();

        AudioConnector.OnConnectionCompleteListener audioConnectionListener = new AudioConnector.OnConnectionCompleteListener() {

            @Override
            public void onConnectionSuccess(String audioUrl) {
                if (status != STATUS_ONGOING)
                    return;

                url = audioUrl;

                tryDownload();

                }

            @Override
            public void onConnectionError(Exception e) {
                if (status != STATUS_ONGOING)
                    return;

                onError(e);

                // A connector error whose message mentions WebView additionally shows a toast and
                // opens a store page for the package named in resources.
                if (e.getMessage() != null && e.getMessage().contains("WebView")) {
                    ToastCompat.showText(context.getApplicationContext(), context.getString(R.string.webview_not_found_error), Toast.LENGTH_LONG);
                    IntentUtil.intentGooglePlay(context.getApplicationContext(), context.getString(R.string.webview_package_name));
                    }
                }

        };
        // M4A and MP3 both go through MP3AudioConnector; only OPUS uses a different connector.
        if(downloadFormat.equals("M4A"))
           MP3AudioConnector.tryConnectAudio(context, audioId, audioConnectionListener);
        else if(downloadFormat.equals("MP3"))
          MP3AudioConnector.tryConnectAudio(context, audioId, audioConnectionListener);
        else if(downloadFormat.equals("OPUS"))
          OPUSAudioConnector.tryConnectAudio(context, audioId, audioConnectionListener);

    }

    private void tryDownload() {
        final File outputFolder = finalFile.getParentFile();
        if (!outputFolder.exists())
            outputFolder.mkdirs();

        downloaded = 0;
        total = 0;
        progress = 0;

        // Request and client are built on the calling thread; the blocking execute() runs on the
        // new thread so the caller is not held up.
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Connection", "close")
                .build();

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null)
                .retryOnConnectionFailure(true)
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = client.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        throw new Exception("unexpected_code_" + response);
                    } else if (response.body() == null) {
                        throw new Exception("response_error");
                    }

                    // OkHttp returns -1 when the length is unknown, which makes onProgress fall
                    // back to an indeterminate notification.
                    total = response.body().contentLength();

                    try {
                        inputStreamToFile(response.body().byteStream(), tempFile);
                        response.close();
                        onComplete();
                    } catch (Exception e) {
                        response.close();
                        tempFile.delete();

                        // After cancel() the thrown "download_task_canceled" exception lands here,
                        // and the status check keeps it from being reported as an error; the
                        // temporary file is still deleted.
                        if (status != STATUS_CANCEL) {
                            if(e instanceof IOException)
                                ToastCompat.showText(context.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                            onError(e);
                        }

                        return;
                    }
                } catch (Exception e) {
                    if (response != null)
                      response.close();

                    if (status != STATUS_CANCEL) {
                        if(e instanceof IOException)
                          ToastCompat.showText(context.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                        onError(e);
                       }
                    }
            }
        }).start();
    }

    private void inputStreamToFile(InputStream inputStream, File file) throws Exception {
        inputStream = new BufferedInputStream(inputStream);
        OutputStream outputStream = new FileOutputStream(file);
        // Closed in finally, so a failed or cancelled transfer does not leave the file open.
        try {
            byte data[] = new byte[1024];
            int count;

            progressUpdater.start();

            // Reads in 1 KB chunks until end of stream; read() returns -1 only at the end, so a 0
            // count just writes nothing and continues.
            while ((count = inputStream.read(data, 0, data.length)) >= 0) {
                // Deleting the temporary file from outside aborts the transfer on the next chunk.
                if (!file.exists())
                    throw new Exception("file_has_been_deleted");

                if (status == STATUS_CANCEL)
                    throw new Exception("download_task_canceled");

                outputStream.write(data, 0, count);

                downloaded += count;

                // Example: 512000 of 2048000 bytes gives 25. With total -1 the value goes
                // negative, but onProgress then ignores it.
                progress = (int) ((downloaded / (float) total) * 100);
            }

            // An empty body is treated as a failure, so the caller deletes the temporary file and
            // reports an error instead of completing.
            if (downloaded == 0)
                throw new Exception("0_bytes_written_in_the_file");

            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    private void onStart() {
        status = STATUS_ONGOING;

        // The notification object is created here, so onProgress and the terminal handlers rely on
        // start() having run first.
        this.downloadNotification = new MP3DownloadNotification(context, id);

        if (callbacks != null)
            callbacks.onStart();

        downloadNotification.notifyProgress(finalFile.getName(), context.getString(R.string.starting_download), 0, true, progressIntent(finalFile.getName(), id));
    }

    private void onProgress(int progress, long downloaded, long total) {
        if (callbacks != null)
          callbacks.onProgress(progress, downloaded, total);

        // With a known length, shows "downloaded/total" and a determinate bar; otherwise only the
        // byte count with an indeterminate bar.
        if (total > 0) {
            String downloadedString = Util.bytesToString(downloaded, false);
            String totalString = Util.bytesToString(total, false);
            downloadNotification.notifyProgress(finalFile.getName(), downloadedString + "/" + totalString, progress, false, progressIntent(finalFile.getName(), id));
          } else {
            downloadNotification.notifyProgress(finalFile.getName(), Util.bytesToString(downloaded, false), 0, true, progressIntent(finalFile.getName(), id));
                }
    }

    private void onComplete() {
        progressUpdater.cancel();

        // The rename result is not checked, so the completion path continues whether or not it
        // succeeded.
        tempFile.renameTo(finalFile);

        // Tags are stripped only for MP3 output; failures inside removeMP3Tags are logged and do
        // not stop completion.
        if(downloadFormat.equals("MP3"))
            removeMP3Tags(finalFile);

        status = STATUS_COMPLETED;

        if (callbacks != null)
            callbacks.onCompleted(finalFile);

        // The progress notification is removed first, and the final one is posted after a 500 ms
        // DelayTask, with the same id.
        downloadNotification.cancel();

        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_success), null, completeIntent(finalFile));
            }
        }, 500).start();
    }

    private void onCancel() {
        // Setting STATUS_CANCEL is what stops the download loop and silences the error path in
        // tryDownload; the temporary file is removed there, not here.
        progressUpdater.cancel();

        status = STATUS_CANCEL;

        if (callbacks != null)
          callbacks.onCancel();

        downloadNotification.cancel();

        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_canceled), null, null);
            }
        }, 500).start();
    }

    private void onError(Exception e) {
        progressUpdater.cancel();

        // Status becomes error before callbacks run, so a later cancel check or progress tick sees
        // a finished task.
        status = STATUS_ERROR;

        if (callbacks != null)
            callbacks.onError(e);

        downloadNotification.cancel();

        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_failed), null, null);
            }
        }, 500).start();
    }

    /**
     * Safe to call at any stage: before the URL arrives the listener discards it, during streaming
     * the loop aborts on its next chunk.
     */
    public void cancel() {
        onCancel();
    }

    public int getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public File getTempFile() {
        return tempFile;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setCallbacks(DownloadCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void removeMP3Tags(File file) {
        // Tells jaudiotagger it runs on Android before the file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audioFile;

        try {
            audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTag();
            // Removes artwork, title, album and artist, then writes the change back into the same
            // file with commit().
            tag.deleteArtworkField();
            tag.deleteField(FieldKey.TITLE);
            tag.deleteField(FieldKey.ALBUM);
            tag.deleteField(FieldKey.ARTIST);
            audioFile.commit();
            } catch (Exception e) {
                Log.e("removeMP3Tags", Log.getStackTraceString(e));
                }
    }

    private int generateDownloadId(Context context) {
        // The counter starts at 1 when unset; each call returns the stored value and saves the
        // next, e.g. 1 then 2. commit() writes synchronously, so the next task reads the
        // increment.
        int id = preferences.getInt(context.getString(R.string.pref_key_download_id), 1);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.pref_key_download_id), id + 1);
        editor.commit();

        return id;
    }

    private Intent progressIntent(String filename, int id) {
        // Tapping the progress notification opens CancelDownloadMp3 with the file name and task id
        // as extras.
        Intent intent = new Intent(context, CancelDownloadMp3.class);
        intent.putExtra("cd_filename", filename);
        intent.putExtra("cd_download_key", id);
        // Needed because the activity is started from a notification rather than from an activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
        }

    private Intent completeIntent(File file) {
        IntentUtil.disableDeathOnFileExposure();

        boolean openWithInternalPlayer = preferences.getBoolean(context.getString(R.string.pref_key_open_with_internal_player), false);

        // The preference chooses the app's own player page; otherwise a system chooser opens the
        // file with a MIME type taken from its extension.
        if (openWithInternalPlayer) {
            Intent intent = new Intent(context, PlayerPage.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.fromFile(file));

            return intent;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), FileUtil.getMimeTypeFromExtension(FileUtil.getFileExtension(file)));

                return Intent.createChooser(intent, context.getString(R.string.open_file));
                }
        }
}
