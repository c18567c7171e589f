/*
 * Tests PlayerPage and AudioPlayerServiceMp3 together on Robolectric's media player. setUp creates
 * the service once and registers its binder, so PlayerPage's bindService connects to that same
 * instance. The dialog's buttons send startService intents, which Robolectric only records.
 * deliver passes the ones that carry a COMMAND extra to onStartCommand and then advances the main
 * looper. Before each page opens, ShadowMediaPlayer is told the song's duration and preparation
 * delay, or an exception, for the file URI. The tests cover play, pause and resume with the
 * foreground notification, seeking, closing, a missing source and an unreadable source.
 */
package lanralix.mp3songdownload.mp3music.audioplayer;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import lanralix.mp3songdownload.mp3music.R;
import lanralix.mp3songdownload.mp3music.view.PlayerPage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player: PlayerPage binds AudioPlayerServiceMp3, and the dialog drives it through
 * started intents, which are handed to the service as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Used only as a key for ShadowMediaPlayer; no file at this path is read.
     */
    private static final Uri SONG = Uri.parse("file:///sdcard/Mp3Downloader/song.mp3");

    private Application app;
    private AudioPlayerServiceMp3 service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A single instance per test receives both the binding and every delivered command, so
        // getAudioPlayer shows what the dialog did.
        service = Robolectric.buildService(AudioPlayerServiceMp3.class).create().get();
        // Makes bindService for this component hand PlayerPage the binder of the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerServiceMp3.class), service.onBind(null));
    }

    private PlayerPage open(Intent intent) {
        PlayerPage page = Robolectric.buildActivity(PlayerPage.class, intent).setup().get();
        // Runs posted work, such as the connection callback, before the test inspects the dialog.
        shadowOf(getMainLooper()).idle();
        return page;
    }

    /**
     * Hands every started intent to the service, then lets the main thread run for ms. Robolectric
     * lists bindService's intent (no command) with them; the platform starts nothing with it.
     */
    private void deliver(long ms) {
        Intent started;
        // Drains every queued start, including those queued before this call.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.hasExtra(AudioPlayerServiceMp3.COMMAND)) {
                // Every command gets startId 1, and flags 0 means an ordinary start.
                service.onStartCommand(started, 0, 1);
            }
        }
        // Advancing the clock lets scheduled work run, such as preparation and elapsed-time
        // updates. A value of 0 runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Dialog playSong() {
        // 200000 ms duration and 100 ms preparation delay. 200000 ms is 200 s, which shows as
        // 03:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SONG), new ShadowMediaPlayer.MediaInfo(200000, 100));
        open(new Intent(app, PlayerPage.class).setData(SONG).putExtra(Intent.EXTRA_TEXT, "My Song"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 1000 ms covers the 100 ms preparation, so playback has started by the time this returns.
        deliver(1000);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playsWithNotificationThenPausesAndPlaysAgain() {
        Dialog dialog = playSong();
        AudioPlayer player = service.getAudioPlayer();
        assertTrue(player.isPlaying());
        assertEquals("My Song", text(dialog, R.id.txtFileName));
        assertEquals("03:20", text(dialog, R.id.txtTimeTotal));
        assertTrue(shown(dialog, R.id.btnPause) && !shown(dialog, R.id.btnPlay) && !shown(dialog, R.id.pbLoad));
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("My Song", playing.extras.getString(Notification.EXTRA_TITLE));
        // Only the end is fixed, because the part before the slash is the elapsed time.
        assertTrue(playing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().endsWith("/03:20"));

        dialog.findViewById(R.id.btnPause).performClick();
        deliver(0);
        assertFalse(player.isPlaying());
        assertTrue(shown(dialog, R.id.btnPlay) && !shown(dialog, R.id.btnPause));

        dialog.findViewById(R.id.btnPlay).performClick();
        deliver(0);
        assertTrue(player.isPlaying());
        assertTrue(shown(dialog, R.id.btnPause));
    }

    @Test
    public void seekSendsTargetAndElapsedFollows() {
        Dialog dialog = playSong();
        SeekBar bar = dialog.findViewById(R.id.skbAudioProgress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Mimics a user drag: start tracking, move to 95000 ms, report the change as from the
        // user, then stop. The label follows during the drag (95 s is 01:35), and the seek is sent
        // on release.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(95000);
        drag.onProgressChanged(bar, 95000, true);
        assertEquals("01:35", text(dialog, R.id.txtTimeElap));
        drag.onStopTrackingTouch(bar);

        // peek leaves the intent queued, so deliver still hands it to the service.
        Intent seek = shadowOf(app).peekNextStartedService();
        assertEquals(AudioPlayerServiceMp3.COMMAND_SEEK, seek.getStringExtra(AudioPlayerServiceMp3.COMMAND));
        assertEquals(95000, seek.getLongExtra(AudioPlayerServiceMp3.PARAM_SEEK_TARGET, 0));
        deliver(1000);
        // After 1000 ms of playing from 95000, progress is at least the target. The label then
        // reads 01:35 or a little later, hence the check on 01:3 only.
        assertTrue(service.getAudioPlayer().getProgress() >= 95000);
        assertTrue(text(dialog, R.id.txtTimeElap).startsWith("01:3"));
    }

    @Test
    public void closeReleasesPlayerAndStopsService() {
        Dialog dialog = playSong();
        dialog.findViewById(R.id.btnClose).performClick();
        // The dialog closes at once, while the release waits for the queued command to be
        // delivered.
        assertFalse(dialog.isShowing());
        deliver(0);
        AudioPlayer player = service.getAudioPlayer();
        assertFalse(player.isPlaying());
        // Released back to STATUS_INIT with no current source.
        assertEquals(AudioPlayer.STATUS_INIT, player.getStatus());
        assertEquals(null, player.getCurrentSource());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutSourceShowsToastAndFinishes() {
        // No data URI, so the page must show a toast and finish without showing the dialog.
        PlayerPage page = open(new Intent(app, PlayerPage.class));
        assertEquals(app.getString(R.string.no_source_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadableSourceEndsInPlaybackErrorAndClosedDialog() {
        // Setting SONG as the data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, SONG), new IOException("unreadable"));
        PlayerPage page = open(new Intent(app, PlayerPage.class).setData(SONG));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Delivers the play command so the failure reaches the service and its error reaches the
        // page.
        deliver(1000);
        assertEquals(app.getString(R.string.playback_error), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());
        // A second delivery passes on any command the page sent as it closed.
        deliver(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
