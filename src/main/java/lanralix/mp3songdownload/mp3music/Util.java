package lanralix.mp3songdownload.mp3music;

import java.util.Locale;

public class Util {

    /**
     * A byte count for display, e.g. 1536 gives "1.5 KiB", or "1.5 kB" with si (units of 1000).
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Minutes and seconds, e.g. 75 gives "01:15".
     */
    public static String secondsToTimeString(long seconds) {
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }
}
