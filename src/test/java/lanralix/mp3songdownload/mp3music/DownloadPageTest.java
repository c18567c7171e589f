/*
 * Robolectric tests of the downloads screen, run against real files in emulated external storage.
 * setUp writes two small files with different modification times, plus a subfolder, and registers
 * a duration for the newer file only. open starts the screen and pumps the main looper until its
 * load yields rows or a toast. The tests check row order and text, the chooser or internal player
 * for a tap, sharing, the confirm-before-delete flow, and the toast for a folder that does not
 * exist.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lanralix.mp3songdownload.mp3music.view.PlayerPage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloads list: DownloadPage lists the folder downloads are written to, and each
 * row plays, shares or deletes its file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPageTest {

    private Application app;
    private DownloadPage page;
    private File older;
    private File newer;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The folder MiddleActivity sends downloads to when no folder is set.
        File dir = new File(Environment.getExternalStorageDirectory(), "Mp3Downloader");
        // mkdirs also creates the download folder itself. The subfolder shows that directories are
        // not listed, since only the two files become rows.
        assertTrue(new File(dir, "sub").mkdirs());
        // The millisecond times differ so that newest-first order is fixed: 1.7e12 sorts before
        // 1.6e12.
        older = write(dir, "Older Song.m4a", 1_600_000_000_000L);
        newer = write(dir, "Newer Song.mp3", 1_700_000_000_000L);
        // Only the newer file gets a duration, 185000 ms, which the row shows as 3:05 (185 s is 3
        // min 5 s). The older file has none and shows 0:00.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(newer)), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
    }

    private static File write(File dir, String name, long time) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        assertTrue(file.setLastModified(time));
        return file;
    }

    /** Opens the screen and waits (bounded) for its background load to end in a list or a toast. */
    private ListView open() throws InterruptedException {
        page = Robolectric.buildActivity(DownloadPage.class).setup().get();
        ListView list = page.findViewById(R.id.lv_downloaded);
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper so that work
        // posted to it runs.
        for (int i = 0; i < 500 && list.getChildCount() == 0 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFilesNewestFirst() throws InterruptedException {
        ListView list = open();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Newer Song", text(list.getChildAt(0), R.id.tv_studio_name));
        assertEquals("3:05", text(list.getChildAt(0), R.id.tv_studio_duration));
        assertEquals("Older Song", text(list.getChildAt(1), R.id.tv_studio_name));
        assertEquals("0:00", text(list.getChildAt(1), R.id.tv_studio_duration));
    }

    @Test
    public void tapPlaysInternallyOrThroughChooserBySetting() throws InterruptedException {
        ListView list = open();
        // With the internal-player setting unset, a tap on the thumbnail opens a chooser. The
        // wrapped ACTION_VIEW carries the file URI and audio/mpeg for the .mp3 file.
        list.getChildAt(0).findViewById(R.id.iv_studio_thumb).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("audio/mpeg", view.getType());

        // commit writes at once, so the next click already reads the new setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_open_with_internal_player), true).commit();
        // The row's info area is also a play target. With the setting on, it starts PlayerPage
        // with the older file's URI as data.
        list.getChildAt(1).findViewById(R.id.ll_studio_info).performClick();
        Intent internal = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerPage.class.getName(), internal.getComponent().getClassName());
        assertEquals(Uri.fromFile(older), internal.getData());
    }

    @Test
    public void shareSendsFile() throws InterruptedException {
        ListView list = open();
        list.getChildAt(1).findViewById(R.id.iv_studio_share).performClick();
        // Sharing also goes through a chooser; the ACTION_SEND inside it has the file as
        // EXTRA_STREAM.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private AlertDialog askDelete(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.iv_studio_settings).performClick();
        // Robolectric keeps the last dialog shown, which here is the delete question opened by the
        // settings icon.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void deleteAfterYesOnlyAndCannotDeleteKeepsRow() throws InterruptedException {
        ListView list = open();
        // Answering no leaves the file and both rows in place.
        askDelete(list, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(newer.exists());
        assertEquals(2, list.getAdapter().getCount());

        askDelete(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(newer.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Older Song", text(list.getChildAt(0), R.id.tv_studio_name));
        // On success the toast is the delete string, a space and the name without its extension.
        assertEquals(app.getString(R.string.delete) + " Newer Song", ShadowToast.getTextOfLatestToast());

        // A file gone meanwhile cannot be deleted: its row stays and the toast says so.
        assertTrue(older.delete());
        askDelete(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        // On failure the string and the name are joined with no space.
        assertEquals(app.getString(R.string.cannot_delete) + "Older Song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFolderShowsToast() throws InterruptedException {
        // Points the download folder at a path under the cache that is never created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_download_dir), new File(app.getCacheDir(), "none").getPath()).commit();
        ListView list = open();
        assertEquals("You do not have any video!", ShadowToast.getTextOfLatestToast());
        // No adapter is set when the folder is missing, so the list stays empty.
        assertEquals(null, list.getAdapter());
    }
}
