/*
 * Runs play and download of a search result end to end against a local VideoSiteServer serving one
 * video, vid1, with streams under itags 139, 140 and 251. setUp points the video-site and
 * download-directory preferences at that server and a temporary folder, and grants storage
 * permissions. launch restores MiddleActivity from a saved state holding one result, so its first
 * row exists without searching. download clicks that row's button and hands the started intent to
 * one Mp3DownloadService controller that is reused across calls. Results are checked through the
 * files in the folder and through notification texts, both polled by waitFor.
 */
package lanralix.mp3songdownload.mp3music.download;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.connect.AudioItem;
import lanralix.mp3songdownload.mp3music.connect.Mp3SearchConnector;
import lanralix.mp3songdownload.mp3music.data.MainDataMp3;
import lanralix.mp3songdownload.mp3music.stubs.VideoSiteServer;
import lanralix.mp3songdownload.mp3music.view.CancelDownloadMp3;
import lanralix.mp3songdownload.mp3music.view.ItemAdapter;
import lanralix.mp3songdownload.mp3music.view.MiddleActivity;
import lanralix.mp3songdownload.mp3music.view.PlayerPage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play and download of a listed search result, against the stand-in video site.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application is shared with the activities and the service, so the preferences and
     * started-service queue used here are the ones they use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private VideoSiteServer site;
    private File dir;
    private byte[] mp3;
    /**
     * Distinct bytes for itag 251, so the opus download can be matched byte for byte.
     */
    private final byte[] opus = "OggS-opus-stream-bytes".getBytes();
    /**
     * Created by the first download and reused afterwards, so later commands reach the same
     * running service.
     */
    private ServiceController<Mp3DownloadService> service;

    @Before
    public void setUp() throws Exception {
        mp3 = taggedMp3();
        site = new VideoSiteServer();
        Map<Integer, byte[]> streams = new LinkedHashMap<>();
        streams.put(139, "aac-low".getBytes());
        // Itag 140 serves the tagged MP3 bytes, which the MP3 and M4A downloads are expected to
        // take.
        streams.put(140, mp3);
        streams.put(251, opus);
        site.addVideo("vid1", "Song One", "Someone", 215, streams);
        dir = folder.newFolder("downloads");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit rather than apply, so the values are written before any activity reads them.
        prefs().edit()
                .putString(app.getString(R.string.pref_key_video_site), site.getUrl())
                .putString(app.getString(R.string.pref_key_download_dir), dir.getPath())
                .commit();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void mp3DownloadSavesTheFileWithoutTags() throws Exception {
        download(launch("MP3", "vid1"));
        File file = new File(dir, "Song One.mp3");
        // The file can exist before writing ends, so the success notification is what marks
        // completion.
        waitFor(() -> notified(R.string.download_success) && file.exists());
        Tag tag = AudioFileIO.read(file).getTag();
        // Either there is no tag, or title, album and artist are empty: the fields set in
        // taggedMp3 must not survive.
        assertTrue(tag == null || tag.getFirst(FieldKey.TITLE).isEmpty() && tag.getFirst(FieldKey.ALBUM).isEmpty()
                && tag.getFirst(FieldKey.ARTIST).isEmpty());
        // Only the finished file may remain, with no partial or extra file.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void opusTakesItag251AndM4aSavesAnM4aFile() throws Exception {
        MiddleActivity activity = launch("OPUS", "vid1");
        download(activity);
        File opusFile = new File(dir, "Song One.opus");
        waitFor(() -> notified(R.string.download_success) && opusFile.exists());
        assertArrayEquals(opus, Files.readAllBytes(opusFile.toPath()));

        // The same activity is reused, so the format preference must be read at each click for
        // this change to take effect.
        prefs().edit().putString(app.getString(R.string.pref_key_download_format), "M4A").commit();
        download(activity);
        File m4a = new File(dir, "Song One.m4a");
        waitFor(m4a::exists);
        // M4A is expected to copy the itag 140 bytes unchanged, which here are the tagged MP3
        // data.
        assertArrayEquals(mp3, Files.readAllBytes(m4a.toPath()));
    }

    @Test
    public void completedTaskHandsOnTheSavedFile() {
        prefs().edit().putString(app.getString(R.string.pref_key_download_format), "MP3").commit();
        // Built directly, without the service. The format comes from the preference committed just
        // above.
        Mp3DownloadTask task = new Mp3DownloadTask(app, "vid1", dir.getPath(), "Song One");
        AtomicReference<File> completed = new AtomicReference<>();
        task.setCallbacks(new Mp3DownloadTask.DownloadCallbacks() {
            public void onStart() {}
            public void onProgress(int progress, long downloaded, long total) {}
            public void onCompleted(File audio) { completed.set(audio); }
            public void onCancel() {}
            public void onError(Exception e) {}
        });
        task.start();
        waitFor(() -> completed.get() != null);
        assertEquals(new File(dir, "Song One.mp3"), completed.get());
        assertTrue(completed.get().exists());
    }

    @Test
    public void cancelFromTheProgressNotification() {
        // Holding keeps the transfer open until release, so the cancel arrives while bytes are
        // still being written.
        site.hold();
        download(launch("MP3", "vid1"));
        waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 0);

        Intent cancel = null;
        // The last notification with a content intent is taken as the progress notification, and
        // its tap should open CancelDownloadMp3.
        for (Notification n : notifications())
            if (n.contentIntent != null)
                cancel = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CancelDownloadMp3.class.getName(), cancel.getComponent().getClassName());
        CancelDownloadMp3 screen = Robolectric.buildActivity(CancelDownloadMp3.class, cancel).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // Passes the command that the cancel screen started to the same service, with startId 2.
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 2);
        // Released only after the cancel command has been delivered. The test then expects the
        // partial file to be removed and a cancel notification.
        site.release();

        waitFor(() -> notified(R.string.download_canceled) && dir.list().length == 0);
    }

    @Test
    public void unknownVideoFails() {
        download(launch("MP3", "unknown"));
        waitFor(() -> notified(R.string.download_failed));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void playOpensThePlayerWithTheResolvedStream() {
        MiddleActivity activity = launch("MP3", "vid1");
        row(activity).btnPlay.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerPage.class.getName(), intent.getComponent().getClassName());
        // The player must get the itag 140 stream address from the server.
        assertEquals(site.getUrl() + "/videoplayback/vid1/140", intent.getDataString());
        assertEquals("Song One", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the search screen with one listed result (restored from the saved state). */
    private MiddleActivity launch(String format, String id) {
        // One AudioItem, with the rest of MainDataMp3 set as an idle search state. It is stored as
        // JSON under the saved-state key, which the activity restores at start.
        MainDataMp3 state = new MainDataMp3(new ArrayList<>(Arrays.asList(new AudioItem(id, "Song One"))), 0, "",
                View.GONE, false, "", new Mp3SearchConnector.Data("song", null, 1, false));
        prefs().edit().putString(app.getString(R.string.pref_key_download_format), format)
                .putString(app.getString(R.string.pref_key_saved_state), new Gson().toJson(state)).commit();
        MiddleActivity activity = Robolectric.buildActivity(MiddleActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ItemAdapter.ViewHolder row(MiddleActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recView);
        // Position 0 exists only after setup and idling have laid out the list.
        return (ItemAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /** Clicks the first row's download button and hands the started intent to the service. */
    private void download(MiddleActivity activity) {
        row(activity).btnDownload.performClick();
        // The service start may come after background work, so the test waits until an intent is
        // queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(Mp3DownloadService.class, intent).create().startCommand(0, 1);
        else
            service.withIntent(intent).startCommand(0, 1);
    }

    private java.util.List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing text into "null", so equals is never called with null.
     */
    private boolean notified(int text) {
        for (Notification n : notifications())
            if (app.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return true;
        return false;
    }

    private static void waitFor(BooleanSupplier condition) {
        // A 10 second limit. Each round advances the main looper 100 ms and sleeps 10 ms of real
        // time, so background threads make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A short MPEG-1 Layer III stream (silent 128 kbps frames) with ID3v2 title, album and artist. */
    private byte[] taggedMp3() throws Exception {
        // 20 blocks of 417 bytes, 8340 bytes in all. Each block starts with the same four bytes
        // and is zero after them.
        byte[] data = new byte[417 * 20];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0x44;
        }
        File file = folder.newFile("tagged.mp3");
        Files.write(file.toPath(), data);
        // jaudiotagger parses the written stream, and commit writes the new tag into the file, so
        // the bytes read back hold both tag and frames.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Title");
        tag.setField(FieldKey.ALBUM, "Album");
        tag.setField(FieldKey.ARTIST, "Artist");
        audio.commit();
        return Files.readAllBytes(file.toPath());
    }
}
