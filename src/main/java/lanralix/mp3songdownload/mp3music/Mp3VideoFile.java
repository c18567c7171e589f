package lanralix.mp3songdownload.mp3music;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One downloaded file as the downloads list shows it: name without extension, type (the
 * extension), path, duration in ms and last-modified time in ms.
 */
public class Mp3VideoFile {

    private String name;
    private String type;
    private String path;
    private long duration;
    private long lastModified;

    public Mp3VideoFile(String name, String type, String path, long duration, long lastModified) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.duration = duration;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The name cut to at most length characters, ending in "..." when cut.
     */
    public String getNameByLength(int length) {
        if (name == null || name.length() <= length) {
            return name;
        }
        return name.substring(0, length) + "...";
    }

    public String getLastModifiedString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModified));
    }
}
