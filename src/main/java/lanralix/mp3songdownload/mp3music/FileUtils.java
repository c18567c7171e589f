package lanralix.mp3songdownload.mp3music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The download folder and the file name helpers the downloads list uses. The folder is the one
 * downloads are written to: the download folder setting, or "Mp3Downloader" under the external
 * storage root when none is set.
 */
public class FileUtils {

    private Context context;

    private FileUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Made for the given context each time, so the setting is read from the current application.
     */
    public static FileUtils getInstance(Context context) {
        return new FileUtils(context);
    }

    /**
     * The entries of the download folder, in no set order; empty when the folder does not exist.
     */
    public File[] getListVideo() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String dir = preferences.getString(context.getString(R.string.pref_key_download_dir), Environment.getExternalStorageDirectory() + File.separator + Mp3App.DOWNLOAD_DIR);
        File[] files = new File(dir).listFiles();
        return files != null ? files : new File[0];
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * The extension after the last dot, e.g. "mp3" for "song.mp3"; empty when there is none.
     */
    public static String getFileType(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The name without its extension, e.g. "song" for "song.mp3".
     */
    public static String getFileName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static long getFileLastModified(String path) {
        return new File(path).lastModified();
    }
}
