package lanralix.mp3songdownload.mp3music;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    /**
     * Replaces the characters a file name may not hold (/ \ : * ? " < > | and control characters)
     * with "_", and trims the ends.
     */
    public static String parseToFilename(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * The file itself when it does not exist, else the first free "name (n).ext" beside it.
     */
    public static File getNotExistFile(File file) {
        if (!file.exists())
            return file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int n = 1;
        do {
            candidate = new File(file.getParentFile(), base + " (" + n++ + ")" + ext);
        } while (candidate.exists());
        return candidate;
    }

    public static String getMimeTypeFromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * The part of the name after its last dot, or "" when there is none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The last segment of the URI's path.
     */
    public static String getFileNameFromUri(Uri uri) {
        return uri.getLastPathSegment();
    }
}
